/*
 * Lists the selectable fonts as tappable text rows in a vertical scroll, each row drawn in its own
 * face when one is at hand. The constructor builds the row container and fills it at once.
 * refreshFontList can be called again to rebuild every row from the fixed FONTS table. A tap hands
 * that row's FontInfo to the registered Callback.
 */
package com.brinedor.fotoproedit.activity.font;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import unnamed.DensityUtils;
import unnamed.FontCacheManager;
import unnamed.FontInfo;

/** The font list shown in place of the keyboard: system fonts and fonts of the content server. */
public class FontTFontView extends ScrollView {
    public interface Callback {
        void onFontSelected(FontInfo fontInfo);
    }

    /**
     * Fixed font table. Only entries whose isRemote is set are looked up in FontCacheManager; the
     * others take their typeface straight from FontInfo.
     */
    static final FontInfo[] FONTS = {
            new FontInfo("Sans", "sans-serif", "", false, false),
            new FontInfo("Serif", "serif", "", false, false),
            new FontInfo("Mono", "monospace", "", false, false),
            new FontInfo("Arvo", "Arvo-Regular.ttf", "39 KB", true, false),
    };

    final LinearLayout rows;
    Callback callback;

    public FontTFontView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        refreshFontList();
    }

    public void setCallback(Callback cb) {
        callback = cb;
    }

    /** Rebuilds the rows; a remote font not yet on the device shows its download size. */
    public void refreshFontList() {
        // Clearing first keeps repeated refreshes from stacking duplicate rows.
        rows.removeAllViews();
        // 10 dp of padding, converted to pixels for this screen's density.
        int pad = DensityUtils.dip2px(getContext(), 10);
        for (final FontInfo info : FONTS) {
            TextView row = new TextView(getContext());
            row.setText(info.displayName);
            if (!info.isRemote) {
                row.setTypeface(info.getTypeface());
            } else if (FontCacheManager.getInstance().isFontCached(info)) {
                row.setTypeface(FontCacheManager.getInstance().getCachedTypeface(info));
            } else {
                // An uncached remote font keeps the default typeface and shows its size text
                // instead.
                row.setText(info.displayName + "  (download " + info.size + ")");
            }
            row.setTextColor(Color.WHITE);
            row.setTextSize(18);
            row.setPadding(pad, pad, pad, pad);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The callback is read at tap time, so setCallback may be called after the
                    // rows exist. With no callback, the tap does nothing.
                    if (callback != null) callback.onFontSelected(info);
                }
            });
            rows.addView(row);
        }
    }
}
