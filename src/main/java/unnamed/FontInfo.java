/*
 * Holds a font's metadata and lazily creates its Typeface by treating fileName as a family name;
 * remote fonts are loaded through FontCacheManager instead.
 */
package unnamed;

import android.graphics.Typeface;

/**
 * One font. A remote font (or one that needs a preview) is the file fileName on the content server
 * (see FontDownloadManager); a local one is the system font family fileName (e.g. "serif").
 */
public class FontInfo {
    public String displayName;
    public String fileName;
    public String size;
    public boolean isRemote;
    public boolean isPreviewRequired;
    private Typeface typeface;

    public FontInfo(String displayName, String fileName, String size, boolean isRemote, boolean isPreviewRequired) {
        this.displayName = displayName;
        this.fileName = fileName;
        this.size = size;
        this.isRemote = isRemote;
        this.isPreviewRequired = isPreviewRequired;
    }

    public Typeface getTypeface() {
        // Typeface.create returns the default font for an unknown family rather than failing, and
        // the first result is cached in typeface for later calls.
        if (typeface == null) typeface = Typeface.create(fileName, Typeface.NORMAL);
        return typeface;
    }
}
