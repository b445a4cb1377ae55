/*
 * Draws a 24-colour palette as a grid of lines rows and enough columns to hold every colour. A
 * touch position is mapped to a cell. Its size is fixed through setMaxSizeWithMultyLine, and is
 * measured the usual way until both sizes are positive. The listener gets a start on down, a
 * colour for every event that falls on a cell (down, move and up) and an end on up.
 */
package com.brinedor.wiw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/** A palette of colour cells laid out in rows across the view; touching a cell picks its colour. */
public class TMultyColorView extends View {
    public interface Listener {
        void onPickStart();

        void onPickEnd();

        void onColorSelected(int clr);
    }

    /**
     * Four greys, then 20 fully saturated hues 18 degrees apart, from 0 degrees at index 4 to 342
     * degrees at index 23.
     */
    static final int[] COLORS = new int[24];

    static {
        COLORS[0] = Color.WHITE;
        COLORS[1] = Color.LTGRAY;
        COLORS[2] = Color.DKGRAY;
        COLORS[3] = Color.BLACK;
        for (int i = 4; i < COLORS.length; i++) {
            COLORS[i] = Color.HSVToColor(new float[]{(i - 4) * 18f, 1f, 1f});
        }
    }

    final Paint paint = new Paint();
    Listener listener;
    int lines = 2;
    int maxWidth;
    int maxHeight;

    public TMultyColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMultyColorSelectorLisener(Listener l) {
        listener = l;
    }

    /** The cells are laid out in at most maxLines rows, filling width by height; a new size is laid out again. */
    public void setMaxSizeWithMultyLine(int maxLines, int width, int height) {
        lines = maxLines;
        if (width != maxWidth || height != maxHeight) {
            maxWidth = width;
            maxHeight = height;
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fixed size is used only when both values are positive. Otherwise the usual measuring
        // applies.
        if (maxWidth > 0 && maxHeight > 0) {
            setMeasuredDimension(maxWidth, maxHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    int columns() {
        // Ceiling division; lines must be at least 1. With 2 lines, (24+1)/2 = 12 columns. With 5
        // lines, 28/5 = 5 columns, so the 5x5 grid has one empty last cell.
        return (COLORS.length + lines - 1) / lines;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = (float) getWidth() / columns(), ch = (float) getHeight() / lines;
        for (int i = 0; i < COLORS.length; i++) {
            paint.setColor(COLORS[i]);
            // Row-major order: with 12 columns, index 13 sits at column 1, row 1.
            float x = (i % columns()) * cw, y = (i / columns()) * ch;
            // Each cell is inset by 2 px on every side, which leaves a 4 px gap between
            // neighbours.
            canvas.drawRect(x + 2, y + 2, x + cw - 2, y + ch - 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are consumed even without a listener.
        if (listener == null) return true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) listener.onPickStart();
        // Scales the position to a cell, for example x = 150 in a 600 px width with 12 columns
        // gives column 3.
        int col = (int) (event.getX() * columns() / getWidth());
        int row = (int) (event.getY() * lines / getHeight());
        int i = row * columns() + col;
        // Skips touches outside the grid and on empty trailing cells, such as cell 24 in the 5x5
        // grid.
        if (col >= 0 && col < columns() && row >= 0 && row < lines && i < COLORS.length) {
            listener.onColorSelected(COLORS[i]);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) listener.onPickEnd();
        return true;
    }
}
