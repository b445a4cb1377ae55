/*
 * Plain holder with public mutable fields that callers read and may change directly;
 * BeautyFilterManager builds the fixed list of these items.
 */
package unnamed;

import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

/** A named camera filter: its type (null = no filter) and its default level (0..1). */
public class BeautyFilterItem {
    public String filterName;
    public GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType;
    public float filterLevel;

    public BeautyFilterItem(String filterName, GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType, float filterLevel) {
        this.filterName = filterName;
        this.filterType = filterType;
        this.filterLevel = filterLevel;
    }
}
