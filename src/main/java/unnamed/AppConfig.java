/*
 * Static app settings read from resources and shared preferences: whether ads show, the decode
 * size limit, content server URLs, and a selected index kept in a static field. A URL is formed by
 * appending a relative path to the configured base URL, so that base must end with a path
 * separator.
 */
package unnamed;

import android.content.Context;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import camera.video.msqrd.face.swap.stickers.R;

public class AppConfig {
    /**
     * Stays -1 until setSelectedIndex is called; the field is package-private, so classes in this
     * package read it directly.
     */
    static int selectedIndex = -1;

    /** Ads are off unless the bool resource core_show_ads says otherwise. */
    public static boolean shouldShowAd(Context ctx) {
        return ctx.getResources().getBoolean(R.bool.core_show_ads);
    }

    /**
     * The longest side allowed for a decoded image: image quality setting 0 (the default) allows
     * 1280 px, or 960 on low-end devices; any other setting 960, or 640. A positive argument is
     * capped at that limit; -1 asks for the limit itself.
     */
    public static int getMaxResolution(int size) {
        // Read on every call, so a changed quality setting applies to the next decode without a
        // restart.
        int quality = VideoStickerCamApplication.appContext.getSharedPreferences("SP", Context.MODE_PRIVATE).getInt("setting_func_img_quality", 0);
        int max = quality == 0 ? 1280 : 960;
        if (VideoStickerCamApplication.isLowEndDevice) max = quality == 0 ? 960 : 640;
        // Example: quality 0 on a low-end device gives max 960, so a request of 2000 returns 960,
        // 800 returns 800, and -1 or 0 returns 960.
        return size > 0 ? Math.min(size, max) : max;
    }

    public static String getZiMuLibraryUrl() {
        return contentUrl("zimu/library.json");
    }

    /** A file of the content server; its base URL is the string resource core_content_server_url. */
    static String contentUrl(String path) {
        return VideoStickerCamApplication.appContext.getString(R.string.core_content_server_url) + path;
    }

    public static void setSelectedIndex(int index) {
        selectedIndex = index;
    }
}
