/*
 * Builds six equal-width buttons in code, in a fixed order, and routes all their clicks through
 * one onClick by view id. Shutter, album, menu and back are plain clicks. Option and mode flip
 * their own selected state and report the new state. Nothing happens without a listener, not even
 * the flip.
 */
package com.brinedor.tiezhicam;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import camera.video.msqrd.face.swap.stickers.R;

/** Bottom capture bar: back, album, shutter, option and mode toggles, menu. */
public class VideoStickerCaptureContainer extends LinearLayout implements View.OnClickListener {

    public interface Listener {
        void onOptionSelected(boolean isselected);
        void onModeSelected(boolean isselected);
        void onTakePhotoClicked();
        void onAlbumClicked();
        void onMenuClicked();
        void onBackClicked();
    }

    private Listener listener;

    public VideoStickerCaptureContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        add(context, R.id.capture_back, R.string.capture_back);
        add(context, R.id.capture_album, R.string.capture_album);
        add(context, R.id.capture_shutter, R.string.capture_shot);
        add(context, R.id.capture_option, R.string.capture_option);
        add(context, R.id.capture_mode, R.string.capture_mode);
        add(context, R.id.capture_menu, R.string.capture_menu);
    }

    /**
     * Width 0 with weight 1 splits the bar equally among the six buttons. Only the shutter gets a
     * drawable background.
     */
    private void add(Context context, int id, int text) {
        Button b = new Button(context);
        b.setId(id);
        b.setText(text);
        b.setTextSize(11);
        b.setPadding(0, 20, 0, 20);
        if (id == R.id.capture_shutter) b.setBackgroundResource(R.drawable.btn_selfie_capture);
        b.setOnClickListener(this);
        addView(b, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Returning here, before the toggle code, means option and mode keep their state while no
        // listener is set.
        if (listener == null) return;
        int id = v.getId();
        if (id == R.id.capture_shutter) listener.onTakePhotoClicked();
        else if (id == R.id.capture_album) listener.onAlbumClicked();
        else if (id == R.id.capture_menu) listener.onMenuClicked();
        else if (id == R.id.capture_back) listener.onBackClicked();
        else {
            // The flip happens before the report, so the listener gets the new state. For example,
            // a first tap on option goes from false to true and reports true. Every id not matched
            // above lands in this branch, and any id other than option is reported as a mode
            // change.
            v.setSelected(!v.isSelected());
            if (id == R.id.capture_option) listener.onOptionSelected(v.isSelected());
            else listener.onModeSelected(v.isSelected());
        }
    }
}
