/*
 * Lays out four equal-width children: a back button, a flash image and two text buttons. The
 * listener type handed to setListener decides the labels of the second and third buttons. The two
 * listeners are kept in separate fields, and setting one never clears the other, so a click can
 * reach both. The labels follow whichever setter was called last. Back finishes the hosting
 * Activity and is not reported to either listener.
 */
package com.brinedor.tiezhicam;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import camera.video.msqrd.face.swap.stickers.R;

/** Top bar: back (leaves the screen), flash, then retake (TopBarListener) or switch camera (Listener), then close or more. */
public class VideoStickerTopContainer extends LinearLayout implements View.OnClickListener {

    public interface TopBarListener {
        void onFlashClicked();
        void onRetakeClicked();
        void onCloseClicked();
    }

    public interface Listener {
        void onFlashClicked();
        void onSwitchCameraClicked();
        void onMoreClicked();
    }

    /**
     * secondBtn and thirdBtn are kept so the setListener overloads can relabel them.
     */
    private final Button backBtn, secondBtn, thirdBtn;
    private final ImageView flashBtn;
    private TopBarListener topBarListener;
    private Listener listener;

    public VideoStickerTopContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        backBtn = add(new Button(context), R.id.topbar_back, R.string.capture_back);
        flashBtn = add(new ImageView(context), R.id.topbar_flash, 0);
        flashBtn.setImageResource(R.drawable.btn_cameraflash_auto_l);
        secondBtn = add(new Button(context), R.id.topbar_second, R.string.capture_switch);
        thirdBtn = add(new Button(context), R.id.topbar_third, R.string.capture_more);
    }

    /**
     * Returns the same view with its own type, so the fields need no cast. Text is applied only to
     * Buttons, so the 0 passed for the ImageView is never used as a resource id.
     */
    private <T extends View> T add(T v, int id, int text) {
        v.setId(id);
        if (v instanceof Button) ((Button) v).setText(text);
        v.setOnClickListener(this);
        addView(v, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        return v;
    }

    /**
     * Java picks this overload or the other one by the argument's static type.
     */
    public void setListener(TopBarListener l) {
        topBarListener = l;
        secondBtn.setText(R.string.capture_retake);
        thirdBtn.setText(R.string.capture_close);
    }

    public void setListener(Listener l) {
        listener = l;
        secondBtn.setText(R.string.capture_switch);
        thirdBtn.setText(R.string.capture_more);
    }

    public void setBackVisibility(int visibility) {
        backBtn.setVisibility(visibility);
    }

    /** The bar shows the flash by setFlashState alone. */
    public void setFlashFlag(int flashIndex) {
    }

    /**
     * Replaces the auto-flash image set in the constructor with the given drawable.
     */
    public void setFlashState(int which, int drawableResId) {
        flashBtn.setImageResource(drawableResId);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The context must be an Activity, or the cast throws. No listener branch below matches
        // the back id.
        if (id == R.id.topbar_back) ((Activity) getContext()).finish();
        if (topBarListener != null) {
            if (id == R.id.topbar_flash) topBarListener.onFlashClicked();
            else if (id == R.id.topbar_second) topBarListener.onRetakeClicked();
            else if (id == R.id.topbar_third) topBarListener.onCloseClicked();
        }
        if (listener != null) {
            if (id == R.id.topbar_flash) listener.onFlashClicked();
            else if (id == R.id.topbar_second) listener.onSwitchCameraClicked();
            else if (id == R.id.topbar_third) listener.onMoreClicked();
        }
    }
}
