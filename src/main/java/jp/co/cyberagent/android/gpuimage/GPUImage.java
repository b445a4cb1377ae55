/*
 * Draws a bitmap into a new ARGB_8888 bitmap of the same size, through a colour-matrix filter from
 * the current ImageFilter. With no filter set, the result is a plain copy.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

import unnamed.ImageFilter;

/** Renders a bitmap through an ImageFilter; done on the CPU (colour matrix through a Canvas). */
public class GPUImage {
    private ImageFilter filter;

    public GPUImage(Context context) {
    }

    /** Sets the filter. */
    public void setFilter(ImageFilter filter) {
        this.filter = filter;
    }

    /** A new bitmap of src's size: src through the filter. */
    public Bitmap getBitmapWithFilterApplied(Bitmap src) {
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws 1:1 at the origin, so every source pixel maps to one output pixel.
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        // The filter is read at call time, so setFilter affects every later call.
        if (filter != null) paint.setColorFilter(new ColorMatrixColorFilter(filter.getColorMatrix()));
        new Canvas(out).drawBitmap(src, 0, 0, paint);
        return out;
    }
}
