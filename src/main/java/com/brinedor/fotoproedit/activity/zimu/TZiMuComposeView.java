/*
 * Holds the caption views laid over a photo and runs their editing with a host through
 * ComposeViewListener. Adding a caption makes it current. Tapping one makes it current, draws its
 * dashed line and asks the host to open text input, flagging a needed download when its typeface
 * is still missing. The host answers through setTextInputFinished and setFontDownloadFinished,
 * which act on the current caption. curView is the state all these paths share, and
 * saveDecorationViewAsBmp renders the captions without their lines.
 */
package com.brinedor.fotoproedit.activity.zimu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.FontCacheManager;
import unnamed.FontInfo;

/** The captions laid over the photo. A tapped caption shows its label line and asks the host for text input. */
public class TZiMuComposeView extends FrameLayout {
    public interface ComposeViewListener {
        void onHideTextInput();

        void onShowTextInput(FontInfo fontInfo, boolean isNeedDownload, String originalText, int maxTextChar);

        void onInputPositionChanged(boolean isNeedChange);
    }

    private ComposeViewListener listener;
    private ZiMuView curView;

    public TZiMuComposeView(Context context) {
        super(context);
        // A tap on the area around the captions closes input only while the current caption shows
        // its line, which is while it is being edited.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (curView != null && curView.lineShown && listener != null) {
                    listener.onHideTextInput();
                }
            }
        });
    }

    public void setComposeViewLisener(ComposeViewListener l) {
        listener = l;
    }

    /** Adds a caption of the given style; with showLine it is marked as the current one. */
    public void addZiMuWithInfo(TZiMuResInfo info, boolean showLine) {
        ZiMuView view = new ZiMuView(getContext(), info);
        FontInfo font = info.fontInfo;
        // The typeface is chosen in three steps: no font gives the default, a local font is built
        // directly, and a remote font is used only if already cached. Otherwise typeface stays
        // null, which select later reads as needing a download.
        if (font == null) {
            view.setTypeface(Typeface.DEFAULT);
        } else if (!font.isRemote) {
            view.setTypeface(font.getTypeface());
        } else if (FontCacheManager.getInstance().isFontCached(font)) {
            view.setTypeface(FontCacheManager.getInstance().getCachedTypeface(font));
        }
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                select((ZiMuView) v);
            }
        });
        addView(view);
        // Clearing before the new view is marked leaves at most one caption with a line.
        clearLines();
        curView = view;
        view.lineShown = showLine;
    }

    private void select(ZiMuView view) {
        clearLines();
        curView = view;
        view.lineShown = true;
        view.invalidate();
        // A null typeface means the style's remote font was not cached when the caption was made
        // and has not come through setFontDownloadFinished since.
        boolean isNeedDownload = view.typeface == null;
        if (listener != null) {
            listener.onShowTextInput(view.info.fontInfo, isNeedDownload, view.text, view.info.maxChars);
            // The input position moves only when text input can open now; while a download is
            // pending it stays put.
            if (!isNeedDownload) {
                listener.onInputPositionChanged(true);
            }
        }
    }

    public void setTextInputFinished(String text) {
        if (curView != null) {
            curView.text = text;
            // requestLayout makes the caption re-measure to its new text width, and onLayout then
            // re-centres it.
            curView.requestLayout();
        }
        // Besides hiding the lines, this tells the host to put the input position back.
        setLabelLineHidden();
    }

    /** Hides every caption's label line and puts the photo back in place. */
    public void setLabelLineHidden() {
        clearLines();
        if (listener != null) {
            listener.onInputPositionChanged(false);
        }
    }

    private void clearLines() {
        for (int i = 0; i < getChildCount(); i++) {
            ((ZiMuView) getChildAt(i)).lineShown = false;
            getChildAt(i).invalidate();
        }
    }

    /** The current caption gets the downloaded font, and its text input opens. */
    public void setFontDownloadFinished(Typeface typeface) {
        if (curView != null) {
            curView.setTypeface(typeface);
            // Re-selecting after the font is set makes select see a non-null typeface, so text
            // input opens and the position moves.
            select(curView);
        }
    }

    /** Distance from the current caption's bottom edge to this view's bottom edge. */
    public int getCurZiMuViewBottom() {
        // Example: in a 1000 px tall view, a current caption whose bottom is at 900 gives 100.
        // With no current caption the result is 0.
        return curView == null ? 0 : getHeight() - curView.getBottom();
    }

    /** The captions alone, on a transparent bitmap of this view's size times scale. */
    public Bitmap saveDecorationViewAsBmp(float scale) {
        // Example: a 720 by 960 view at scale 1.5 gives a 1080 by 1440 bitmap. A new ARGB_8888
        // bitmap starts fully transparent, so only the captions show.
        Bitmap bmp = Bitmap.createBitmap(Math.round(getWidth() * scale), Math.round(getHeight() * scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // Scaling the canvas lets each caption draw at its on-screen coordinates while filling the
        // larger bitmap.
        canvas.scale(scale, scale);
        for (int i = 0; i < getChildCount(); i++) {
            ZiMuView view = (ZiMuView) getChildAt(i);
            canvas.save();
            canvas.translate(view.getLeft(), view.getTop());
            // drawCaption is called instead of draw, so the dashed label line never reaches the
            // saved image.
            view.drawCaption(canvas);
            // Restoring undoes this child's translation before the next child is placed.
            canvas.restore();
        }
        return bmp;
    }

    /** Captions are centred across; the first sits at nine tenths of the height, later ones above. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            int x = (right - left - v.getMeasuredWidth()) / 2;
            // The expression i % 4 * 2 gives 0, 2, 4 and 6, so bottoms cycle through 9, 7, 5 and 3
            // tenths of the height. A fifth caption lands back at 9 tenths, on top of the first.
            // Example: height 1000, i = 1 and measured height 60 give y = 700 - 60 = 640.
            int y = (bottom - top) * (9 - i % 4 * 2) / 10 - v.getMeasuredHeight();
            v.layout(x, y, x + v.getMeasuredWidth(), y + v.getMeasuredHeight());
        }
    }

    /** One caption: its text on a rounded box of the style's colours, a dashed label line while current. */
    static class ZiMuView extends View {
        final TZiMuResInfo info;
        String text;
        Typeface typeface;
        /**
         * Set by the compose view to mark the current caption; onDraw reads it.
         */
        boolean lineShown;
        private final Paint boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint linePaint = new Paint();

        ZiMuView(Context context, TZiMuResInfo info) {
            super(context);
            this.info = info;
            text = info.text;
            boxPaint.setColor(info.bgColor);
            textPaint.setColor(info.textColor);
            linePaint.setColor(Color.WHITE);
            linePaint.setStyle(Paint.Style.STROKE);
            linePaint.setStrokeWidth(3);
            // Dashes of 12 px drawn, 8 px gap.
            linePaint.setPathEffect(new DashPathEffect(new float[]{12, 8}, 0));
        }

        void setTypeface(Typeface tf) {
            typeface = tf;
            textPaint.setTypeface(tf);
            requestLayout();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthSpec, int heightSpec) {
            // The text size is one fourteenth of the width the parent offers, so captions scale
            // with the view; the height spec is ignored. Example: 700 px wide gives 50 px text and
            // 25 px padding.
            textPaint.setTextSize(MeasureSpec.getSize(widthSpec) / 14f);
            int pad = (int) (textPaint.getTextSize() / 2);
            // The width is the text width plus padding on both sides. The height is one line's
            // font spacing plus padding above and below.
            setMeasuredDimension((int) textPaint.measureText(text) + 2 * pad, (int) textPaint.getFontSpacing() + 2 * pad);
        }

        void drawCaption(Canvas canvas) {
            float pad = textPaint.getTextSize() / 2;
            // The corner radius equals the padding, which is half the text size.
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), pad, pad, boxPaint);
            // ascent is negative, so the baseline at pad minus ascent puts the glyph tops pad
            // pixels below the box top.
            canvas.drawText(text, pad, pad - textPaint.ascent(), textPaint);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawCaption(canvas);
            if (lineShown) {
                // An inset of 2 px keeps the 3 px stroke, centred on the rectangle edge, inside
                // the view bounds.
                canvas.drawRect(2, 2, getWidth() - 2, getHeight() - 2, linePaint);
            }
        }
    }
}
