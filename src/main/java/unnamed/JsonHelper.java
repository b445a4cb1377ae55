/*
 * Lookups that return null: the org.json opt methods give null for a missing key, a bad index or a
 * wrong type instead of throwing.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonHelper {
    public static JSONArray getJSONArray(JSONObject obj, String key) {
        return obj.optJSONArray(key);
    }

    public static JSONObject getJSONObject(JSONArray arr, int index) {
        return arr.optJSONObject(index);
    }
}
