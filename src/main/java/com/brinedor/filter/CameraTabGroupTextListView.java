/*
 * Builds three equal-width text tabs in code, one per CameraTabGroup value in ordinal order, and
 * keeps the index of the highlighted tab. Taps, swipes and setCurTabSelect all go through select.
 * When a listener is set, select only passes the group on, and the highlight moves when the
 * listener calls setGroupSelected, the only place that changes current. Without a listener, select
 * moves the highlight itself.
 */
package com.brinedor.filter;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import camera.video.msqrd.face.swap.stickers.R;

/** The tab strip Beauty / Filter / Makeup. Taps, scrolls and restores report the tab to the listener. */
public class CameraTabGroupTextListView extends LinearLayout {
    public interface GroupSelectListener {
        void onGroupSelected(CameraTabGroup group);
    }

    /**
     * Indexed like CameraTabGroup.values(), so this order must match the enum's order.
     */
    private static final int[] LABELS = {R.string.camera_tab_beauty, R.string.camera_tab_filter, R.string.camera_tab_makeup};
    private final TextView[] tabs = new TextView[3];
    private GroupSelectListener listener;
    private int current;

    public CameraTabGroupTextListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        for (int i = 0; i < tabs.length; i++) {
            final CameraTabGroup group = CameraTabGroup.values()[i];
            tabs[i] = new TextView(context);
            tabs[i].setText(LABELS[i]);
            tabs[i].setGravity(Gravity.CENTER);
            tabs[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(group);
                }
            });
            addView(tabs[i], new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setGroupSelected(CameraTabGroup.Beauty);
    }

    public void setListener(GroupSelectListener l) { listener = l; }

    public void setGroupSelected(CameraTabGroup group) {
        // Changes only current and the colours and never notifies the listener, so calling it from
        // onGroupSelected does not recurse.
        current = group.ordinal();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(i == current ? Color.YELLOW : Color.WHITE);
        }
    }

    /** The finger moved left: the next tab. */
    public void scrollToLeft() {
        // Stops at the last tab: from Makeup (index 2) a left swipe does nothing.
        if (current < tabs.length - 1) select(CameraTabGroup.values()[current + 1]);
    }

    /** The finger moved right: the previous tab. */
    public void scrollToRight() {
        // Stops at the first tab: from Beauty (index 0) a right swipe does nothing.
        if (current > 0) select(CameraTabGroup.values()[current - 1]);
    }

    public void setCurTabSelect(CameraTabGroup group) {
        select(group);
    }

    private void select(CameraTabGroup group) {
        // With a listener set, current moves only when the listener calls setGroupSelected. Two
        // swipes with no such call in between therefore request the same tab twice.
        if (listener != null) listener.onGroupSelected(group);
        else setGroupSelected(group);
    }
}
