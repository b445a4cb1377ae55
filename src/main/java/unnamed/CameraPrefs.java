/*
 * Static typed get and put helpers over one private SharedPreferences file, "camera_prefs", with
 * keys taken from the constants here. Each call looks the file up again through the given context.
 * Writes use apply, so they reach disk asynchronously, while later reads in the same process see
 * the new value at once. Reading a key as a type other than the one it was written as throws
 * ClassCastException.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class CameraPrefs {
    public static final String KEY_SOUND_ON = "sound_on";
    public static final String KEY_TAP_SCREEN_CAPTURE = "tap_screen_capture";
    public static final String KEY_FRONT_CAMERA_ROTATION = "front_camera_rotation";
    public static final String KEY_BACK_CAMERA_ROTATION = "back_camera_rotation";
    public static final String KEY_DELAY_CAPTURE = "delay_capture";
    public static final String KEY_INTELLIGENT_BEAUTY = "intelligent_beauty";
    public static final String KEY_AUTO_BLEMISH = "auto_blemish";
    public static final String KEY_AUTO_BEAUTY = "auto_beauty";
    public static final String KEY_AUTO_EYEBAG = "auto_eyebag";
    public static final String KEY_FILTER_NAME = "filter_name";
    public static final String KEY_TAB_GROUP = "tab_group";
    public static final String KEY_FUNC_TIP_HIDDEN = "func_tip_hidden";
    public static final String KEY_CAM_ENTER_TIME = "cam_enter_time";
    public static final String KEY_SHOW_CORRECT_FACE_TIP = "show_correct_face_tip";

    /**
     * getSharedPreferences returns the same cached instance for a file name within a process, so
     * repeating the lookup on every call is cheap.
     */
    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("camera_prefs", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, Context ctx, boolean def) { return prefs(ctx).getBoolean(key, def); }

    public static int getInt(String key, Context ctx, int def) { return prefs(ctx).getInt(key, def); }

    public static String getString(String key, Context ctx, String def) { return prefs(ctx).getString(key, def); }

    public static void putBoolean(String key, Context ctx, boolean value) { prefs(ctx).edit().putBoolean(key, value).apply(); }

    public static void putInt(String key, Context ctx, int value) { prefs(ctx).edit().putInt(key, value).apply(); }

    public static void putString(String key, Context ctx, String value) { prefs(ctx).edit().putString(key, value).apply(); }
}
