/*
 * Finds at most one face in a source bitmap, places two eye points in it, and paints makeup themes
 * as ovals positioned and sized from those eyes. Calls go in this order: init detects faces,
 * selectFace picks one, then PREPARE_FACE or setEyeCenters supplies the eyes. After that,
 * refreshThemes stores the themes, strength and offset, and drawTo paints onto a bitmap the caller
 * owns. drawTo does nothing until both eyes are set, and release drops the source and the eyes.
 */
package unnamed;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

import java.util.ArrayList;

/**
 * Stand-in for the native face and makeup engine. A face is the bounding box of the skin-toned
 * pixels when they are at least 2% of the image and fill half of that box; the eyes are placed in
 * it (or set by hand), and every theme is painted in its colour over a region placed from the eyes.
 */
public class MakeUpEngine {
    // Per type: anchor (0 = each eye, 1 = between the eyes), dx, dy, rx, ry in eye distances.
    private static final float[][] REGIONS = {
            {0, 0, -0.12f, 0.26f, 0.13f},  // EYESHADOW
            {0, 0, 0.02f, 0.22f, 0.035f},  // EYELINER
            {0, 0, -0.05f, 0.24f, 0.03f},  // EYELASH
            {0, 0, -0.32f, 0.28f, 0.06f},  // EYEBROW
            {1, 0, 1.05f, 0.38f, 0.14f},   // LIPSTICK
            {0, 0.08f, 0.55f, 0.22f, 0.16f}, // BLUSH
            {1, 0, 0.45f, 1.0f, 1.3f},     // FOUNDATION
    };

    private Bitmap source;
    private final ArrayList<Rect> faces = new ArrayList<Rect>();
    private Rect selectedFace;
    private FacePoint leftEye;
    private FacePoint rightEye;
    private boolean fastMode;
    private ArrayList<MakeUpTheme> themes = new ArrayList<MakeUpTheme>();
    private float strength;
    private float offset;

    public void init(AssetManager assets, Bitmap source) {
        this.source = source;
        // The eyes are cleared so that points from an earlier image are not reused on this one.
        leftEye = null;
        rightEye = null;
        detectFaces();
    }

    public void setFastMode(boolean fast) {
        fastMode = fast;
    }

    public void process(MakeUpOperation op, Object arg) {
        if (op == MakeUpOperation.SPEED_TEST) {
            detectFaces();
            // Detection runs again and the themes are drawn onto a mutable copy that is then
            // dropped, so the source is untouched. This also clears the selected face, which must
            // then be selected again.
            drawTo(source.copy(Bitmap.Config.ARGB_8888, true));
        } else if (op == MakeUpOperation.PREPARE_FACE && selectedFace != null) {
            // Nothing happens without a selected face. The eyes go 30% and 70% across and 40% down
            // the box, so a box from (0,0) to (200,300) gives eyes at (60,120) and (140,120).
            leftEye = new FacePoint();
            leftEye.setX(selectedFace.left + selectedFace.width() * 0.3f);
            leftEye.setY(selectedFace.top + selectedFace.height() * 0.4f);
            rightEye = new FacePoint();
            rightEye.setX(selectedFace.left + selectedFace.width() * 0.7f);
            rightEye.setY(leftEye.y);
        }
    }

    public void release() {
        source = null;
        faces.clear();
        selectedFace = null;
        leftEye = null;
        rightEye = null;
        themes = new ArrayList<MakeUpTheme>();
    }

    public int getFaceCount() {
        return faces.size();
    }

    public void selectFace(int index) {
        // index must be below getFaceCount, which here is only ever 0 or 1.
        selectedFace = faces.get(index);
    }

    public void setEyeCenters(FacePoint leftEye, FacePoint rightEye) {
        this.leftEye = leftEye;
        this.rightEye = rightEye;
    }

    public void applyThemes(ArrayList<MakeUpTheme> themes, float strength, boolean flag, float offset) {
        refreshThemes(themes, strength, flag, offset);
    }

    public void refreshThemes(ArrayList<MakeUpTheme> themes, float strength, boolean flag, float offset) {
        // The list is copied so that later changes to the caller's list do not alter what drawTo
        // paints.
        this.themes = new ArrayList<MakeUpTheme>(themes);
        this.strength = strength;
        this.offset = offset;
    }

    public float getOffset() {
        return offset;
    }

    /** Paints the current themes over the target; the offset moves every region down by that many eye distances. */
    public void drawTo(Bitmap target) {
        if (leftEye == null || rightEye == null) {
            return;
        }
        Canvas canvas = new Canvas(target);
        // d is the eye distance that scales every region: eyes at (100,200) and (200,200) give d =
        // 100.
        float d = (float) Math.hypot(rightEye.x - leftEye.x, rightEye.y - leftEye.y);
        for (MakeUpTheme theme : themes) {
            // Rows are looked up by enum ordinal, so REGIONS must hold one row per
            // MakeUpThemeType, in declaration order.
            float[] r = REGIONS[theme.type.ordinal()];
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(theme.color);
            // The theme colour's own alpha is scaled by strength: alpha 128 at strength 0.5 paints
            // at 64.
            paint.setAlpha(Math.round(Color.alpha(theme.color) * strength));
            if (r[0] == 1) {
                // With d = 100 and offset 0, LIPSTICK is centred 105 px below the midpoint between
                // the eyes, with radii of 38 by 14.
                oval(canvas, paint, (leftEye.x + rightEye.x) / 2 + r[1] * d, (leftEye.y + rightEye.y) / 2 + (r[2] + offset) * d, r[3] * d, r[4] * d);
            } else {
                // dx moves the left oval left and the right oval right, so both sides shift
                // outwards by the same amount.
                oval(canvas, paint, leftEye.x - r[1] * d, leftEye.y + (r[2] + offset) * d, r[3] * d, r[4] * d);
                oval(canvas, paint, rightEye.x + r[1] * d, rightEye.y + (r[2] + offset) * d, r[3] * d, r[4] * d);
            }
        }
    }

    /** Fast mode paints a hard oval; otherwise the colour fades out towards the rim. */
    private void oval(Canvas canvas, Paint paint, float x, float y, float rx, float ry) {
        if (!fastMode) {
            // The gradient uses the opaque colour, solid out to half the radius and then fading to
            // transparent at the rim. The paint's alpha still scales the whole oval.
            int c = paint.getColor() | 0xFF000000;
            RadialGradient gradient = new RadialGradient(0, 0, 1, new int[]{c, c, c & 0x00FFFFFF}, new float[]{0, 0.5f, 1}, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            // The gradient is built on a unit circle at the origin, then scaled to the radii and
            // moved to the centre, so it stretches to fit the oval.
            m.setScale(rx, ry);
            m.postTranslate(x, y);
            gradient.setLocalMatrix(m);
            paint.setShader(gradient);
        }
        canvas.drawOval(new RectF(x - rx, y - ry, x + rx, y + ry), paint);
    }

    private void detectFaces() {
        faces.clear();
        selectedFace = null;
        int w = source.getWidth(), h = source.getHeight();
        int[] row = new int[w];
        int count = 0, total = 0, minX = w, minY = h, maxX = -1, maxY = -1;
        // Every second row and column is sampled, reading one row at a time, and total counts
        // samples, not pixels.
        for (int y = 0; y < h; y += 2) {
            source.getPixels(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x += 2, total++) {
                if (isSkin(row[x])) {
                    count++;
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        int boxCells = ((maxX - minX) / 2 + 1) * ((maxY - minY) / 2 + 1);
        // A 1000x800 image gives 200000 samples, so at least 4000 must be skin. A box spanning x
        // 200..598 and y 100..498 has 200 by 200 = 40000 cells, which needs 20000 skin samples.
        // count > 0 is tested first because an empty scan leaves min and max inverted.
        if (count > 0 && count * 50 >= total && count * 2 >= boxCells) {
            // Rect treats right and bottom as exclusive, hence the +1.
            faces.add(new Rect(minX, minY, maxX + 1, maxY + 1));
        }
    }

    private static boolean isSkin(int c) {
        int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        // Alpha is ignored and only RGB is tested: red must dominate, and the channels must spread
        // by more than 15.
        return r > 95 && g > 40 && b > 20 && max - min > 15 && r - g > 15 && r > b;
    }
}
