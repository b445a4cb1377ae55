/*
 * Turns one category object into a ZiMuTypeInfo, keeping only items with a positive id and filling
 * any missing item fields with defaults.
 */
package unnamed;

import android.graphics.Color;

import com.brinedor.fotoproedit.activity.zimu.TZiMuResInfo;

import java.net.URI;

import org.json.JSONArray;
import org.json.JSONObject;

/** Builds a caption type from one element of the library's "data" array. */
public class ZiMuTypeParser {
    /** Null when the type has no name or no valid caption. Icon paths are relative to the library URL. */
    public static ZiMuTypeInfo parse(JSONObject json) {
        JSONArray items = json.optJSONArray("items");
        // optString gives "" for a missing name, so a missing or empty name, like a missing
        // "items" array, ends the parse with null.
        if (items == null || json.optString("name").isEmpty()) {
            return null;
        }
        ZiMuTypeInfo type = new ZiMuTypeInfo();
        type.name = json.optString("name");
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // optInt gives 0 for a missing or non-numeric id, so such items are skipped, along
            // with entries that are not objects.
            if (o == null || o.optInt("id") <= 0) {
                continue;
            }
            TZiMuResInfo info = new TZiMuResInfo();
            info.resId = o.optInt("id");
            info.name = o.optString("name");
            info.text = o.optString("text", info.name);
            info.maxChars = o.optInt("maxChars", 10);
            // Color.parseColor throws on a colour string it cannot read, which ends the whole
            // parse, not just this item.
            info.textColor = Color.parseColor(o.optString("textColor", "#FFFFFF"));
            info.bgColor = Color.parseColor(o.optString("bgColor", "#000000"));
            info.shareLock = o.optBoolean("shareLock");
            if (o.has("icon")) {
                // A relative icon path replaces the last path segment of the library URL; an
                // absolute icon URL is kept as it is.
                info.iconUrl = URI.create(AppConfig.getZiMuLibraryUrl()).resolve(o.optString("icon")).toString();
            }
            JSONObject font = o.optJSONObject("font");
            if (font != null) {
                info.fontInfo = new FontInfo(font.optString("displayName"), font.optString("fileName"),
                        font.optString("size"), font.optBoolean("remote"), false);
            }
            type.resList.add(info);
        }
        return type.resList.isEmpty() ? null : type;
    }
}
