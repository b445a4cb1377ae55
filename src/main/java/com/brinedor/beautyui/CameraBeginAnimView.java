/*
 * Shows a cover over its area and fades it from opaque to transparent over 600 ms, then takes it
 * out of layout; startAnim is the only call it needs.
 */
package com.brinedor.beautyui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/** The camera-opening shutter: a dark cover that fades out when the camera screen is entered. */
public class CameraBeginAnimView extends View {
    public CameraBeginAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Visibility is set first so that a cover left GONE by an earlier run shows again;
     * onAnimationEnd sets GONE so the finished cover neither draws nor takes touches.
     */
    public void startAnim() {
        setVisibility(VISIBLE);
        AlphaAnimation fade = new AlphaAnimation(1f, 0f);
        fade.setDuration(600);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) { }
            @Override public void onAnimationRepeat(Animation animation) { }
            @Override public void onAnimationEnd(Animation animation) { setVisibility(GONE); }
        });
        startAnimation(fade);
    }
}
