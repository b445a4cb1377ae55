/*
 * Shows the caption library panel. A scrolling tab strip sits beside refresh and close buttons,
 * above a loading line and a scrolling grid of TZiMuViewCell tiles for the selected type. Data
 * comes in through handleData, which rebuilds the tabs and calls reload; a tab tap changes curType
 * and reloads. initWithImageWorker and setItemClickLisener should come before data arrives, since
 * each cell receives the worker and listener when it is created.
 */
package com.brinedor.fotoproedit.activity.zimu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import camera.video.msqrd.face.swap.stickers.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.ImageWorker;
import unnamed.ZiMuTypeInfo;

/** The caption library panel: a tab per caption type, its captions four to a row. */
public class TZiMuMainLibraryView extends LinearLayout {
    private final LinearLayout tabs;
    private final LinearLayout grid;
    private final TextView statusView;
    /**
     * Starts empty, so a reload before any data only colours the tabs and returns.
     */
    private List<ZiMuTypeInfo> types = new ArrayList<ZiMuTypeInfo>();
    /**
     * Index of the selected tab; it survives handleData while still in range.
     */
    private int curType;
    private ImageWorker imageWorker;
    private TZiMuViewCell.ZiMuCellListener listener;

    public TZiMuMainLibraryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xFFF5F5F5);
        // Being clickable makes the panel consume taps on its background instead of passing them
        // to views beneath.
        setClickable(true);
        LinearLayout bar = new LinearLayout(context);
        HorizontalScrollView tabScroll = new HorizontalScrollView(context);
        tabs = new LinearLayout(context);
        tabScroll.addView(tabs);
        // Width 0 with weight 1 gives the tab strip all the width the two buttons leave.
        bar.addView(tabScroll, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        bar.addView(button(context, R.id.library_refresh, R.string.zimu_refresh));
        bar.addView(button(context, R.id.library_close, R.string.zimu_close));
        addView(bar);
        statusView = new TextView(context);
        statusView.setText(R.string.loading);
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(0xFF212121);
        addView(statusView);
        ScrollView scroll = new ScrollView(context);
        grid = new LinearLayout(context);
        grid.setOrientation(VERTICAL);
        scroll.addView(grid);
        // Height 0 with weight 1 lets the grid fill whatever height is left below the bar and
        // status line.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
    }

    private Button button(Context context, int id, int text) {
        Button b = new Button(context);
        b.setId(id);
        b.setText(text);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, both buttons do nothing.
                if (listener == null) {
                    return;
                }
                if (v.getId() == R.id.library_close) {
                    listener.onCloseLibrary();
                } else {
                    // Any button other than close is refresh, which asks for a reload with loading
                    // shown.
                    listener.onReloadRequested(true);
                }
            }
        });
        return b;
    }

    public void setItemClickLisener(TZiMuViewCell.ZiMuCellListener l) {
        listener = l;
    }

    public void initWithImageWorker(ImageWorker worker) {
        imageWorker = worker;
    }

    public void setIsFinishLoad(boolean finished) {
        statusView.setVisibility(finished ? GONE : VISIBLE);
    }

    public void handleData(List<ZiMuTypeInfo> types) {
        // Copying keeps later changes to the caller's list from reaching reload.
        this.types = new ArrayList<ZiMuTypeInfo>(types);
        // Example: a previous tab 3 with only 2 new types resets to 0. An empty list also gives 0,
        // and reload then returns early.
        if (curType >= types.size()) {
            curType = 0;
        }
        tabs.removeAllViews();
        for (int i = 0; i < types.size(); i++) {
            // A final copy of the index, so each tab's click handler keeps its own position.
            final int index = i;
            TextView tab = new TextView(getContext());
            tab.setText(types.get(i).name);
            tab.setPadding(24, 16, 24, 16);
            tab.setTextColor(0xFF212121);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    curType = index;
                    reload();
                }
            });
            tabs.addView(tab);
        }
        reload();
    }

    /** Shows the current type's captions again, with their lock states. */
    public void reload() {
        grid.removeAllViews();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            // The current tab is orange, the others grey.
            tabs.getChildAt(i).setBackgroundColor(i == curType ? 0xFFFF9800 : 0xFFBDBDBD);
        }
        if (types.isEmpty()) {
            return;
        }
        List<TZiMuResInfo> list = types.get(curType).resList;
        LinearLayout row = null;
        // 80 dp in pixels; for example, density 2 gives 160 px.
        int height = (int) (80 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < list.size(); i++) {
            // A new row starts every fourth item. Example: 10 items give rows of 4, 4 and 2, and
            // the last two cells keep quarter width because the row's weight sum stays 4.
            if (i % 4 == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(4);
                grid.addView(row);
            }
            // Width 0 with weight 1 out of 4 makes each cell a quarter of the row, less its 4 px
            // margins.
            LayoutParams lp = new LayoutParams(0, height, 1f);
            lp.setMargins(4, 4, 4, 4);
            row.addView(new TZiMuViewCell(getContext(), list.get(i), imageWorker, listener), lp);
        }
    }
}
