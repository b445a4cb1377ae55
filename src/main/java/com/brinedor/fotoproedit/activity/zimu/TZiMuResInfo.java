/*
 * Plain data holder for one caption style, read by library tiles and caption views; callers set
 * its public fields.
 */
package com.brinedor.fotoproedit.activity.zimu;

import unnamed.FontInfo;

/** One caption style of the library. */
public class TZiMuResInfo {
    public int resId;
    public String name;
    public String iconUrl;
    public String text;
    public int maxChars;
    public int textColor;
    public int bgColor;
    /**
     * When set, the style stays locked until StickerShareHelper reports resId as shared.
     */
    public boolean shareLock;
    public FontInfo fontInfo;
}
