/*
 * Sets the tip text and slides the view horizontally back and forth without end. Hiding it through
 * setVisibility stops the motion, so callers need no separate stop call.
 */
package com.brinedor.filter;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/** A "new function" tip: its text swings left and right as a swipe hint until it is hidden. */
public class NewFuncTipView extends TextView {
    public NewFuncTipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** target: the area the tip points at, or null for none. */
    public void startSwipeViewAnim(String text, Rect target) {
        setText(text);
        // The swing is 40 dp to each side (120 px at density 3), 800 ms per direction, reversing
        // on each repeat.
        float dx = 40 * getResources().getDisplayMetrics().density;
        TranslateAnimation swing = new TranslateAnimation(-dx, dx, 0, 0);
        swing.setDuration(800);
        swing.setRepeatCount(Animation.INFINITE);
        swing.setRepeatMode(Animation.REVERSE);
        startAnimation(swing);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // GONE and INVISIBLE end the endless animation. Showing the view again does not restart
        // it, so startSwipeViewAnim has to be called again.
        if (visibility != VISIBLE) clearAnimation();
    }
}
