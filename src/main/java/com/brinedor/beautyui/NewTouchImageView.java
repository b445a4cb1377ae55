/*
 * Fits the drawable, centred, into the view and then applies finger gestures to one shared matrix:
 * one finger pans, two fingers zoom about their midpoint. The parent passes its touches in through
 * setViewTouchEvent. That method ignores them until setUseMatrix has run after layout with a
 * drawable set, because only setUseMatrix switches the scale type to MATRIX. lastX holds NaN
 * whenever there is no valid single-finger start point, so the first move after a pinch or after
 * an unlisted event does not jump.
 */
package com.brinedor.beautyui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/** An image view that the parent pans (one finger) and zooms (two fingers) once setUseMatrix has fitted the image. */
public class NewTouchImageView extends ImageView {
    private final Matrix matrix = new Matrix();
    /**
     * lastX NaN means there is no pan anchor, and lastY is read only when lastX is a number;
     * lastDist is the finger spacing at the previous pinch step.
     */
    private float lastX = Float.NaN, lastY, lastDist;

    public NewTouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUseMatrix() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        // CENTER scales uniformly and centres the result, e.g. a 1000x500 drawable in a 500x500
        // view scales by 0.5 and moves down 125 px, so the view must already have its laid-out
        // size.
        matrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
    }

    public void setViewTouchEvent(MotionEvent event) {
        if (getScaleType() != ScaleType.MATRIX) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger drops the pan anchor, so going back to one finger does not pan
                // by the distance between the two fingers.
                lastDist = spacing(event);
                lastX = Float.NaN;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() > 1) {
                    float dist = spacing(event);
                    // The scale is the ratio of new to old spacing, e.g. fingers moving from 200
                    // to 220 px apart zoom by 1.1 about their midpoint.
                    matrix.postScale(dist / lastDist, dist / lastDist,
                            (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                    lastDist = dist;
                } else if (!Float.isNaN(lastX)) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                }
                setImageMatrix(matrix);
                // fall through: a single finger's position is the start of its next move
            case MotionEvent.ACTION_DOWN:
                // During a pinch the pointer count is above one, so no anchor is stored and the
                // next single-finger move starts cleanly.
                if (event.getPointerCount() == 1) {
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;
            default:
                // Up, cancel and pointer-up events clear the anchor.
                lastX = Float.NaN;
        }
    }

    private static float spacing(MotionEvent event) {
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }
}
