/*
 * One shared instance keeps Typefaces in a map keyed by font file name, loading each one on first
 * request from the file that FontDownloadManager.getFontFile names. A cache hit skips the disk. A
 * failed load caches nothing, so the next call tries again.
 */
package unnamed;

import android.graphics.Typeface;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** Knows which remote fonts FontDownloadManager has already put on disk, and loads their Typefaces. */
public class FontCacheManager {
    private static final FontCacheManager instance = new FontCacheManager();
    private final Map<String, Typeface> typefaces = new HashMap<>();

    public static FontCacheManager getInstance() {
        return instance;
    }

    public boolean isFontCached(FontInfo info) {
        return FontDownloadManager.getFontFile(VideoStickerCamApplication.appContext, info).isFile();
    }

    /**
     * synchronized, so the map is never read and written by two threads at once, and two callers
     * asking for the same font load it only once.
     */
    public synchronized Typeface getCachedTypeface(FontInfo info) {
        Typeface tf = typefaces.get(info.fileName);
        if (tf == null) {
            File file = FontDownloadManager.getFontFile(VideoStickerCamApplication.appContext, info);
            try {
                tf = Typeface.createFromFile(file);
                typefaces.put(info.fileName, tf);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return tf;
    }
}
