/*
 * Holds one strip entry in public mutable fields; the constructor fills all of them except index,
 * which stays 0 until a caller sets the entry's position.
 */
package unnamed;

import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

/** One filter of the word-in-word strip: its effect (blur or a beauty filter) and the text alphas and colours it sets. */
public class FilterItem {
    public String name;
    public int index;
    /**
     * The alphas and colours are stored exactly as given; their range and format depend on the
     * code that draws the text.
     */
    public int bigTextAlpha;
    public int bigTextColor;
    public int smallTextAlpha;
    public int smallTextColor;
    public GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType;
    public boolean isBlur;

    public FilterItem(String name, int bigTextAlpha, int bigTextColor, int smallTextAlpha, int smallTextColor,
                      GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType, boolean isBlur) {
        this.name = name;
        this.bigTextAlpha = bigTextAlpha;
        this.bigTextColor = bigTextColor;
        this.smallTextAlpha = smallTextAlpha;
        this.smallTextColor = smallTextColor;
        this.filterType = filterType;
        this.isBlur = isBlur;
    }
}
