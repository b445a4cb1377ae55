/*
 * Holds one TWiwTextFilterItemView per FilterItem, in list order, in a horizontal layout. Each
 * item takes the listener current at fill time, so the listener must be set before filling. The
 * lookups by item.index assume each index equals the item's position in the filled list.
 */
package com.brinedor.wiw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.List;

import unnamed.FilterItem;

/** The horizontal strip of filter thumbnails; items are found by their FilterItem's index. */
public class TWiwTextFilterScrollView extends HorizontalScrollView {
    final LinearLayout itemLayout;
    TWiwTextFilterItemView.Listener listener;

    public TWiwTextFilterScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemLayout = new LinearLayout(context);
        addView(itemLayout);
    }

    public void setOnWiwTextFilterItemViewLisener(TWiwTextFilterItemView.Listener l) {
        listener = l;
    }

    public void fillScrollViewWithTextFilterItems(List<FilterItem> items) {
        itemLayout.removeAllViews();
        for (FilterItem item : items) {
            itemLayout.addView(new TWiwTextFilterItemView(getContext(), item, listener));
        }
    }

    /**
     * item.index must be a valid position in the filled list. Otherwise getChildAt finds no view
     * and the call fails.
     */
    public void setBmpByFilterItem(FilterItem item, Bitmap bmp) {
        ((TWiwTextFilterItemView) itemLayout.getChildAt(item.index)).setBitmap(bmp);
    }

    public void setSelectedByFilterItem(FilterItem item) {
        for (int i = 0; i < itemLayout.getChildCount(); i++) {
            // Selects the matching position and clears every other one, so at most one item is
            // marked.
            itemLayout.getChildAt(i).setSelected(i == item.index);
        }
    }
}
