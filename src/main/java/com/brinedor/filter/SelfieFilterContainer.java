/*
 * Builds in code a 0–100 strength bar above a horizontally scrolling row of square text items, one
 * for each filter that BeautyFilterManager lists when the view is built. A tap highlights its
 * item, sets the bar to that filter's stored level and reports the filter type and name. Dragging
 * the bar reports the strength as a 0–1 fraction. Items are found again through their name tags,
 * so setFilterSelected can also mark a filter chosen elsewhere. The bar starts hidden and is shown
 * only through setFilterSeekbarIsFromCam.
 */
package com.brinedor.filter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;
import unnamed.BeautyFilterItem;
import unnamed.BeautyFilterManager;

/** The filter panel: a strength bar over a strip of the BeautyFilterManager filters (each item tagged with its name). */
public class SelfieFilterContainer extends LinearLayout {
    public interface FilterListener {
        void onFilterTypeChanged(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE type, String filtername);
        void onFilterLevelChanged(float value);
    }

    private final SeekBar levelBar;
    private final LinearLayout strip;
    private FilterListener listener;

    public SelfieFilterContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        levelBar = new SeekBar(context);
        levelBar.setMax(100);
        levelBar.setVisibility(GONE);
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags are reported, so setProgress from setFilterSelected does not
                // echo a level change; progress 35 reports 0.35.
                if (fromUser && listener != null) listener.onFilterLevelChanged(progress / 100f);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) { }
            @Override public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        addView(levelBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        strip = new LinearLayout(context);
        // Each item is 56 dp square, e.g. 168 px at density 3.
        int px = (int) (56 * getResources().getDisplayMetrics().density);
        // The filter list is read only here, so filters the manager gains later get no item.
        for (final BeautyFilterItem item : BeautyFilterManager.getInstance().getFilterItems()) {
            TextView v = new TextView(context);
            v.setText(item.filterName);
            v.setTag(item.filterName);
            v.setGravity(Gravity.CENTER);
            v.setTextColor(Color.WHITE);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The highlight and the bar are updated before the listener runs, so both are
                    // already in place during onFilterTypeChanged.
                    setFilterSelected(item.filterName);
                    if (listener != null) listener.onFilterTypeChanged(item.filterType, item.filterName);
                }
            });
            strip.addView(v, new LayoutParams(px, px));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(context);
        scroll.addView(strip);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setListener(FilterListener l) { listener = l; }

    /** From the camera the strength bar is shown. */
    public void setFilterSeekbarIsFromCam(boolean fromCam) {
        // Passing false hides the bar again.
        levelBar.setVisibility(fromCam ? VISIBLE : GONE);
    }

    /** Marks the named filter and shows its level. */
    public void setFilterSelected(String filterName) {
        for (int i = 0; i < strip.getChildCount(); i++) {
            View v = strip.getChildAt(i);
            // The name must match a tag exactly. The match gets the fixed highlight colour and
            // every other item turns transparent, so an unmatched name leaves no item highlighted.
            v.setBackgroundColor(filterName.equals(v.getTag()) ? 0xFFE91E63 : Color.TRANSPARENT);
        }
        BeautyFilterItem item = BeautyFilterManager.getInstance().getFilterItem(filterName);
        // An unknown name leaves the bar at its last value. The level is read as a 0–1 fraction
        // and truncated, e.g. 0.6 gives 60 and 0.559 gives 55.
        if (item != null) levelBar.setProgress((int) (item.filterLevel * 100));
    }

    public void clearFilterSelected() {
        setFilterSelected("");
    }
}
