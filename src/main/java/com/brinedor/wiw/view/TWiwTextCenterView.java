/*
 * Both texts are laid out again from the given width and height on every draw, touch or bottom
 * query. The big text is centred horizontally with its baseline at half height, and the small text
 * is centred directly below it. Each item's rect records where it was drawn. onDraw uses that rect
 * for the selection frame, and onTouchEvent uses it for hit testing. The setters only store values
 * and invalidate, and the listener is told about text taps and blank taps.
 */
package com.brinedor.wiw.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws a big and a small text centred over the photo, each with its own colour (RGB), alpha and
 * typeface. Sizes follow the drawn width, so drawResultInCanvas gives the same look at any size;
 * it runs on a worker thread, so the drawing methods share the paint under the view's lock.
 */
public class TWiwTextCenterView extends View {
    public interface Listener {
        void onTextClicked(String tipString, boolean isBigText);

        void onBlankClicked();
    }

    /**
     * color holds RGB only, and alpha is combined with it at draw time. rect, x and y are
     * rewritten by place on each layout, so they are valid only after a layout.
     */
    public static class TextItem {
        public String text = "";
        /**
         * With alpha 255, the defaults draw opaque white.
         */
        public int color = 0xffffff;
        public int alpha = 255;
        public Typeface typeface = Typeface.DEFAULT;
        final RectF rect = new RectF();
        float x, y;
    }

    final TextItem bigItem = new TextItem();
    final TextItem smallItem = new TextItem();
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Listener listener;
    /**
     * Either bigItem, smallItem or null. It only adds the yellow frame in onDraw, never in
     * drawResultInCanvas.
     */
    TextItem selectedItem;

    public TWiwTextCenterView(Context context) {
        super(context);
    }

    public void setContentText(String strBig, String strSmall) {
        bigItem.text = strBig;
        smallItem.text = strSmall;
        invalidate();
    }

    public void setStrBig(String s) {
        setContentText(s, smallItem.text);
    }

    public void setStrSmall(String s) {
        setContentText(bigItem.text, s);
    }

    public void setLisener(Listener l) {
        listener = l;
    }

    public void setTextViewSelected(boolean isBigText) {
        selectedItem = isBigText ? bigItem : smallItem;
        invalidate();
    }

    public void cancelSelected() {
        selectedItem = null;
        invalidate();
    }

    public TextItem getBigTextItem() {
        return bigItem;
    }

    public TextItem getsmallTextItem() {
        return smallItem;
    }

    public void setBigTextTypeface(Typeface tf) {
        bigItem.typeface = tf;
        invalidate();
    }

    public void setSmallTextTypeface(Typeface tf) {
        smallItem.typeface = tf;
        invalidate();
    }

    public void setBigTextColor(int color) {
        // The mask drops the alpha byte of an ARGB value, so only the alpha setters control
        // opacity. For example, 0x80FF0000 is stored as 0xFF0000.
        bigItem.color = color & 0xffffff;
        invalidate();
    }

    public void setSmallTextColor(int color) {
        smallItem.color = color & 0xffffff;
        invalidate();
    }

    public void setBigTextAlpha(int alpha) {
        bigItem.alpha = alpha;
        invalidate();
    }

    public void setSmallTextAlpha(int alpha) {
        smallItem.alpha = alpha;
        invalidate();
    }

    /**
     * Reports the big text as tapped without any touch, through the same listener call a real tap
     * uses.
     */
    public void setBigTextClicked() {
        if (listener != null) listener.onTextClicked(bigItem.text, true);
    }

    public void setSamllTextClicked() {
        if (listener != null) listener.onTextClicked(smallItem.text, false);
    }

    /** Distance in px from the view's bottom to the bottom of the small text. */
    public synchronized float getCurTextFormBomttom() {
        // Lays out first so the rect matches the current size. For example, on a 400 px high view
        // whose small text ends at y = 260, this returns 140.
        layoutTexts(getWidth(), getHeight());
        return getHeight() - smallItem.rect.bottom;
    }

    /**
     * width and height may differ from the view's own size, because text sizes scale with width.
     * No selection frame is drawn here.
     */
    public synchronized void drawResultInCanvas(Canvas canvas, int width, int height) {
        drawTexts(canvas, width, height);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        drawTexts(canvas, getWidth(), getHeight());
        if (selectedItem != null) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            paint.setColor(Color.YELLOW);
            canvas.drawRect(selectedItem.rect, paint);
            // Restores FILL so the next drawTexts fills glyphs rather than outlining them.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public synchronized boolean onTouchEvent(MotionEvent event) {
        // Acts on ACTION_UP only. The big rect is tested first, so where the two overlap the big
        // text wins. Returning true keeps the whole gesture coming to this view.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            layoutTexts(getWidth(), getHeight());
            if (bigItem.rect.contains(event.getX(), event.getY())) {
                setBigTextClicked();
            } else if (smallItem.rect.contains(event.getX(), event.getY())) {
                setSamllTextClicked();
            } else {
                listener.onBlankClicked();
            }
        }
        return true;
    }

    private void drawTexts(Canvas canvas, float w, float h) {
        layoutTexts(w, h);
        for (TextItem item : new TextItem[]{bigItem, smallItem}) {
            setPaint(item, w);
            // For example, alpha 128 with colour 0xFF0000 gives 0x80FF0000.
            paint.setColor((item.alpha << 24) | item.color);
            canvas.drawText(item.text, item.x, item.y, paint);
        }
    }

    /**
     * smallItem's paint is set before its ascent is read. Because ascent is negative, subtracting
     * it puts the small text's top exactly at the big text's bottom.
     */
    private void layoutTexts(float w, float h) {
        place(bigItem, w, h / 2);
        setPaint(smallItem, w);
        place(smallItem, w, bigItem.rect.bottom - paint.getFontMetrics().ascent);
    }

    private void place(TextItem item, float w, float baseline) {
        setPaint(item, w);
        float tw = paint.measureText(item.text);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Centres horizontally. A text wider than w gets a negative x and is clipped on both
        // sides.
        item.x = (w - tw) / 2;
        item.y = baseline;
        item.rect.set(item.x, baseline + fm.ascent, item.x + tw, baseline + fm.descent);
    }

    /** The item's typeface, and its size for a drawn width of w. */
    private void setPaint(TextItem item, float w) {
        paint.setTypeface(item.typeface);
        // Text sizes are 22% and 5.5% of the width: w = 1000 gives 220 px and 55 px.
        paint.setTextSize(item == bigItem ? w * 0.22f : w * 0.055f);
    }
}
