/*
 * Holds one eagerly built list of filter items, each naming a factory type and a default level,
 * and looks items up by display name with a linear scan. The list comes from Arrays.asList, so it
 * has a fixed size: set works, but add or remove throws UnsupportedOperationException.
 */
package unnamed;

import java.util.Arrays;
import java.util.List;

import static jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.*;

/** The camera filters, in strip order; the first, "Original", has no filter. */
public class BeautyFilterManager {
    private static final BeautyFilterManager instance = new BeautyFilterManager();
    private final List<BeautyFilterItem> items = Arrays.asList(
            new BeautyFilterItem("Original", null, 0f),
            new BeautyFilterItem("Natural", BEAUTYCAM_FILTER_NATURAL, 0.8f),
            new BeautyFilterItem("Warm", BEAUTYCAM_FILTER_WARM, 0.8f),
            new BeautyFilterItem("Cool", BEAUTYCAM_FILTER_COOL, 0.8f),
            new BeautyFilterItem("Rosy", BEAUTYCAM_FILTER_ROSY, 0.7f),
            new BeautyFilterItem("Vintage", BEAUTYCAM_FILTER_VINTAGE, 0.9f),
            new BeautyFilterItem("Mono", BEAUTYCAM_FILTER_MONO, 1f));

    public static BeautyFilterManager getInstance() {
        return instance;
    }

    /**
     * Returns the shared list itself rather than a copy, so a set on the list or a change to an
     * item's fields is seen by every caller.
     */
    public List<BeautyFilterItem> getFilterItems() {
        return items;
    }

    /** The item of that name, or null. */
    public BeautyFilterItem getFilterItem(String filterName) {
        for (BeautyFilterItem item : items) {
            // Every item here has a non-null name, so a null argument matches nothing and the
            // method returns null; names are matched case-sensitively.
            if (item.filterName.equals(filterName)) return item;
        }
        return null;
    }
}
