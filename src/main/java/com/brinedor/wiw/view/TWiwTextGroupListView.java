/*
 * Reads the text-group string array when the view is built. Each entry is split into a big and a
 * small text, one white row is added per entry, and the parsed pairs are kept in the same order.
 * Tapping a row reports its two texts. The listener is read at click time, so it can be set after
 * construction.
 */
package com.brinedor.wiw.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import camera.video.msqrd.face.swap.stickers.R;
import unnamed.DensityUtils;

/** The list of preset text groups (a big and a small text each); a tap on a row reports both texts. */
public class TWiwTextGroupListView extends ScrollView {
    public static class TextItem {
        public String bigText;
        public String smallText;
    }

    public interface GroupListener {
        void onTextGroupClicked(String strBig, String strSmall);
    }

    final List<TextItem> textGroupItems = new ArrayList<>();
    GroupListener listener;

    public TWiwTextGroupListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        int pad = DensityUtils.dip2px(context, 10);
        for (String group : getResources().getStringArray(R.array.wiw_text_groups)) {
            final TextItem item = new TextItem();
            // split takes a regex, so the bar is escaped. For example, "A|B" gives "A" and "B".
            // Any parts after the second are ignored. An entry with no bar yields one part, and
            // parts[1] then throws.
            String[] parts = group.split("\\|");
            item.bigText = parts[0];
            item.smallText = parts[1];
            textGroupItems.add(item);
            TextView row = new TextView(context);
            row.setText(item.bigText + "   " + item.smallText);
            row.setTextColor(Color.WHITE);
            row.setTextSize(16);
            row.setPadding(pad, pad, pad, pad);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onTextGroupClicked(item.bigText, item.smallText);
                }
            });
            rows.addView(row);
        }
    }

    public void setTWiwTextGroupListLisener(GroupListener l) {
        listener = l;
    }

    /**
     * Returns the field itself, so changes made by the caller change the view's own list.
     */
    public List<TextItem> getTextGroupItems() {
        return textGroupItems;
    }
}
