/*
 * Shows one tappable text item per MakeUpLook in a single horizontal row inside the scroll view.
 * resetItemList rebuilds the row and sets each item's selected flag by comparing names. It then
 * calls mark(null) to colour every item from its flag. A tap calls mark with the tapped view,
 * which moves the selection to that item alone, and then hands its look to the listener. Touch
 * down, up and cancel on the strip are reported as scroll start and stop.
 */
package com.brinedor.makeup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import camera.video.msqrd.face.swap.stickers.R;
import unnamed.MakeUpLook;

/** A row of looks; a tapped look is marked and reported. */
public class MakeUpThemeDetailScrollView extends HorizontalScrollView {
    public interface Listener {
        void onItemSelected(Object itemObj);

        void onScrollStarted();

        void onScrollStopped();
    }

    /**
     * The row is the scroll view's only child, and every item lives in it, so mark can walk all
     * items through it.
     */
    private final LinearLayout row;
    private Listener listener;

    public MakeUpThemeDetailScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        // WRAP_CONTENT lets the row grow wider than the view, which is what makes the strip
        // scroll.
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Lists the looks, marking the one named selectedName; keepScroll false scrolls back to the start. */
    public void resetItemList(ArrayList<MakeUpLook> items, boolean keepScroll, String selectedName) {
        // Earlier items and their click handlers are dropped before the new list is added, so a
        // call never appends to the old one.
        row.removeAllViews();
        for (final MakeUpLook look : items) {
            TextView item = new TextView(getContext());
            item.setText(look.name);
            item.setGravity(Gravity.CENTER);
            item.setPadding(30, 0, 30, 0);
            item.setTextColor(getResources().getColor(R.color.white));
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The colours are updated before the listener runs, so the listener already
                    // sees the new selection.
                    mark(v);
                    if (listener != null) {
                        listener.onItemSelected(look);
                    }
                }
            });
            // look.name must not be null. A null selectedName marks nothing, and several looks
            // with the same name would all be marked.
            item.setSelected(look.name.equals(selectedName));
            row.addView(item, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Passing null keeps the flags just set and only paints the backgrounds from them.
        mark(null);
        if (!keepScroll) {
            scrollTo(0, 0);
        }
    }

    /**
     * Given a view, selects that child and clears every other one. Given null, leaves the flags
     * alone. In both cases each background is set from the child's flag.
     */
    private void mark(View selected) {
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (selected != null) {
                child.setSelected(child == selected);
            }
            child.setBackgroundColor(getResources().getColor(child.isSelected() ? R.color.makeup_item_selected : R.color.makeup_item));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (listener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            listener.onScrollStarted();
        } else if (listener != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL)) {
            listener.onScrollStopped();
        }
        // The super call still handles the event, so reporting to the listener never blocks the
        // scrolling itself.
        return super.onTouchEvent(ev);
    }
}
