/*
 * Keeps the ids of shared styles as a string set in private preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.util.HashSet;
import java.util.Set;

/** Remembers the styles the user has shared; a shared style is unlocked. */
public class StickerShareHelper {
    private static SharedPreferences prefs() {
        return VideoStickerCamApplication.appContext.getSharedPreferences("shared_styles", Context.MODE_PRIVATE);
    }

    public static void onStyleShared(String styleId) {
        // The stored set is copied before adding to it, because the instance that the preferences
        // return must not be modified.
        Set<String> ids = new HashSet<String>(prefs().getStringSet("ids", new HashSet<String>()));
        ids.add(styleId);
        prefs().edit().putStringSet("ids", ids).apply();
    }

    public static boolean isStyleShared(int styleId) {
        // The int id is compared as its decimal string, so ids saved by onStyleShared must be in
        // that form to match.
        return prefs().getStringSet("ids", new HashSet<String>()).contains(String.valueOf(styleId));
    }
}
