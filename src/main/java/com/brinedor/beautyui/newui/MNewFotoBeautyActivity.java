/*
 * Holds two intent-extra key strings as static fields and has no behaviour.
 */
package com.brinedor.beautyui.newui;

/** Holds the intent-extra keys shared by the photo screens. */
public class MNewFotoBeautyActivity {
    public static String sourceTagKey = "FotoBeautyActivity_SourceTag";
    public static String needReturnUriKey = "FotoBeautyActivity_NeedReturnUri";
}
