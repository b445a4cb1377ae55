/*
 * Shows selection on the icon by overriding setSelected, so callers only toggle the selected
 * state.
 */
package com.brinedor.global;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An icon that shows its selected state: tinted yellow when selected, plain otherwise. */
public class ImageView_Color extends ImageView {
    public ImageView_Color(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelected(boolean selected) {
        // Calling super first keeps the normal selected drawable state. setColorFilter with a
        // colour uses SRC_ATOP, so every opaque pixel turns solid yellow while transparency stays.
        super.setSelected(selected);
        if (selected) {
            setColorFilter(Color.rgb(255, 200, 0));
        } else {
            clearColorFilter();
        }
    }
}
