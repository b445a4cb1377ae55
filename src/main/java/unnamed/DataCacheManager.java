/*
 * Stores each JSON value as a string in the private "data_cache" preferences, with a second key,
 * key + ".expiry", holding its expiry time in epoch milliseconds. A read treats a missing or
 * passed expiry as a miss.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** Key to JSON cache; each entry expires after its lifetime in seconds. */
public class DataCacheManager {
    private final SharedPreferences prefs;

    public DataCacheManager(Context ctx) {
        prefs = ctx.getSharedPreferences("data_cache", Context.MODE_PRIVATE);
    }

    public JSONObject getJson(String key) {
        // A key that was never stored has expiry 0, so it is a miss before its text is read.
        if (System.currentTimeMillis() >= prefs.getLong(key + ".expiry", 0)) {
            return null;
        }
        try {
            // Text that does not parse returns null but stays stored until remove or a new put.
            return new JSONObject(prefs.getString(key, ""));
        } catch (JSONException e) {
            return null;
        }
    }

    public void remove(String key) {
        prefs.edit().remove(key).remove(key + ".expiry").apply();
    }

    public void putJson(String key, JSONObject value, int lifetime) {
        // lifetime * 1000L is long arithmetic, so large lifetimes do not overflow; a lifetime of 0
        // makes the entry expire at once.
        prefs.edit().putString(key, value.toString())
                .putLong(key + ".expiry", System.currentTimeMillis() + lifetime * 1000L).apply();
    }
}
