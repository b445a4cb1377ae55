/*
 * Stacks a 56 dp centre-cropped thumbnail above the filter's name, with 3 dp padding, and makes
 * the whole view clickable. The listener and item are fixed at construction, so each tap reports
 * that same FilterItem. setSelected is overridden so the selection shows as a background colour.
 */
package com.brinedor.wiw.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import unnamed.DensityUtils;
import unnamed.FilterItem;

/** One thumbnail of the filter strip with the filter's name; a tap reports its FilterItem. */
public class TWiwTextFilterItemView extends LinearLayout {
    public interface Listener {
        void onFilterItemSelected(FilterItem filterItem);
    }

    final FilterItem filterItem;
    final ImageView imageView;

    public TWiwTextFilterItemView(Context context, FilterItem item, final Listener listener) {
        super(context);
        filterItem = item;
        setOrientation(VERTICAL);
        int pad = DensityUtils.dip2px(context, 3);
        setPadding(pad, pad, pad, pad);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        int size = DensityUtils.dip2px(context, 56);
        addView(imageView, new LayoutParams(size, size));
        TextView label = new TextView(context);
        label.setText(item.name);
        label.setTextColor(Color.WHITE);
        label.setTextSize(11);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(size, LayoutParams.WRAP_CONTENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // This listener was captured at construction, so a listener set later on the strip
                // does not reach items that already exist.
                if (listener != null) listener.onFilterItemSelected(filterItem);
            }
        });
    }

    /**
     * Package-private, so thumbnails are set through TWiwTextFilterScrollView.setBmpByFilterItem.
     */
    void setBitmap(Bitmap bmp) {
        imageView.setImageBitmap(bmp);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Calls super first so the view's selected state stays in step with the colour:
        // orange-yellow when selected, transparent otherwise.
        setBackgroundColor(selected ? Color.rgb(255, 200, 0) : Color.TRANSPARENT);
    }
}
