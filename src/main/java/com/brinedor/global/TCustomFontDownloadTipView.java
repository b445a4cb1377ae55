/*
 * Vertical panel with a message line above two equal-width buttons, cancel and download. Both
 * buttons report through the one FontDownloadTipListener method, with true for download and false
 * for cancel. The message is formatted from two stored values. Each setter updates its value and
 * formats again, so they may be called in either order, and the message is complete only after
 * both.
 */
package com.brinedor.global;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import camera.video.msqrd.face.swap.stickers.R;

/** Prompt that a caption's font must be downloaded first: its name and size, cancel and download. */
public class TCustomFontDownloadTipView extends LinearLayout {
    public interface FontDownloadTipListener {
        void onButtonClicked(boolean isDownload);
    }

    private final TextView tipView;
    /**
     * Both start as empty strings so either setter can format the message before the other has
     * run.
     */
    private String displayName = "";
    private String size = "";
    private FontDownloadTipListener listener;

    public TCustomFontDownloadTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
        tipView = new TextView(context);
        tipView.setGravity(Gravity.CENTER);
        tipView.setTextColor(0xFF212121);
        // 24 px of padding above and below the message.
        tipView.setPadding(0, 24, 0, 24);
        addView(tipView);
        LinearLayout row = new LinearLayout(context);
        addView(row);
        row.addView(button(context, R.id.font_tip_cancel, R.string.zimu_cancel, 0xFF757575, false),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        row.addView(button(context, R.id.font_tip_download, R.string.zimu_download, 0xFF1565C0, true),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    /**
     * isDownload is captured per button and is the only thing the listener learns about which was
     * pressed.
     */
    private Button button(Context context, int id, int text, int color, final boolean isDownload) {
        Button b = new Button(context);
        b.setId(id);
        b.setText(text);
        b.setBackgroundColor(color);
        b.setTextColor(Color.WHITE);
        b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onButtonClicked(isDownload);
                }
            }
        });
        return b;
    }

    public void setLisener(FontDownloadTipListener l) {
        listener = l;
    }

    public void setDisplayName(String name) {
        displayName = name;
        // zimu_font_tip gets the name first and the size second.
        tipView.setText(getResources().getString(R.string.zimu_font_tip, displayName, size));
    }

    public void setSize(String size) {
        this.size = size;
        // The parameter and the field hold the same value here, so either could be passed.
        tipView.setText(getResources().getString(R.string.zimu_font_tip, displayName, size));
    }
}
