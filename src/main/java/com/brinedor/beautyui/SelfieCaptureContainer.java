/*
 * Builds the bottom bar in code as three square buttons in a centred row: close, capture and
 * swipe-face. Their clicks become calls on the one CaptureListener given to setListener. The
 * container is the click listener of all three, so onClick tells them apart by identity. The
 * set...BmpId methods only swap a button's background and leave its size, text and listener as
 * they are.
 */
package com.brinedor.beautyui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import camera.video.msqrd.face.swap.stickers.R;

/** The bottom capture bar: close, capture and swipe-face (library) buttons. */
public class SelfieCaptureContainer extends LinearLayout implements View.OnClickListener {
    public interface CaptureListener {
        void onCaptureClick();
        void onCloseClick();
        void onSwipeFaceClick();
    }

    /**
     * Kept so that onClick can compare identities and so that callers can re-skin each button.
     */
    private final Button backBtn, captureBtn, libBtn;
    private CaptureListener listener;

    public SelfieCaptureContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        backBtn = addButton(R.id.btn_capture_close, R.string.camera_close, R.drawable.btn_selfie_close, 56);
        captureBtn = addButton(R.id.btn_capture_photo, R.string.camera_capture, R.drawable.btn_selfie_capture, 76);
        libBtn = addButton(R.id.btn_capture_swipeface, R.string.camera_swipeface, R.drawable.btn_selfie_swipeface, 56);
    }

    /**
     * dp is turned into pixels with the display density. For example, 76 dp at density 2 gives a
     * 152 px square with 50 px margins (152/3 truncated). Buttons appear left to right in the
     * order of these calls.
     */
    private Button addButton(int id, int text, int background, int dp) {
        Button b = new Button(getContext());
        b.setId(id);
        b.setText(text);
        b.setTextSize(11);
        b.setTextColor(Color.WHITE);
        b.setBackgroundResource(background);
        b.setOnClickListener(this);
        int px = (int) (dp * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(px, px);
        lp.leftMargin = lp.rightMargin = px / 3;
        addView(b, lp);
        return b;
    }

    public void setListener(CaptureListener l) { listener = l; }
    public void setBackBtnBmpId(int drawableRes) { backBtn.setBackgroundResource(drawableRes); }
    public void setCaptureBtnBmpId(int drawableRes) { captureBtn.setBackgroundResource(drawableRes); }
    public void setLibBtnBmpId(int drawableRes) { libBtn.setBackgroundResource(drawableRes); }

    @Override
    public void onClick(View v) {
        // Clicks that come before setListener are dropped.
        if (listener == null) return;
        // Any view other than capture and close counts as swipe-face; only the three buttons have
        // this listener.
        if (v == captureBtn) listener.onCaptureClick();
        else if (v == backBtn) listener.onCloseClick();
        else listener.onSwipeFaceClick();
    }
}
