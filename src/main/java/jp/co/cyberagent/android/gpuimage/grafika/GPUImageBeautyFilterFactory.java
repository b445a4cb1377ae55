/*
 * Builds a ColorMatrix colour filter for each preset type by chaining three matrices: a saturation
 * change, a contrast stretch about mid-grey, then a per-channel gain and offset. Each enum
 * constant stores the eight numbers these steps need, and createFilter reads them in that order
 * and wraps the finished matrix in an ImageFilter. postConcat applies each new matrix after the
 * ones before it, so the gains and offsets act on colour that has already been saturated and
 * contrasted.
 */
package jp.co.cyberagent.android.gpuimage.grafika;

import android.content.Context;
import android.graphics.ColorMatrix;

import unnamed.ImageFilter;

public class GPUImageBeautyFilterFactory {
    /** Each type: saturation, contrast, then per-channel gain and offset (R, G, B). */
    public enum BEAUTYCAM_FILTER_TYPE {
        BEAUTYCAM_FILTER_NATURAL(1.15f, 1.05f, 1.02f, 1.02f, 1f, 8, 6, 4),
        BEAUTYCAM_FILTER_WARM(1.1f, 1f, 1.12f, 1f, 0.85f, 18, 6, -10),
        BEAUTYCAM_FILTER_COOL(1f, 1f, 0.88f, 1f, 1.12f, -8, 4, 20),
        /**
         * A saturation of 0 turns every pixel grey before the 1.1 contrast is applied, so the
         * equal gains and zero offsets that follow keep the result grey.
         */
        BEAUTYCAM_FILTER_MONO(0f, 1.1f, 1f, 1f, 1f, 0, 0, 0),
        BEAUTYCAM_FILTER_VINTAGE(0.45f, 0.9f, 1.05f, 0.95f, 0.75f, 30, 18, 0),
        BEAUTYCAM_FILTER_ROSY(1.1f, 1f, 1.08f, 0.92f, 1.02f, 24, 0, 12),
        BEAUTYCAM_FILTER_ZZZ_BEGIN(0.8f, 0.8f, 1f, 1f, 1f, 20, 20, 20),
        BEAUTYCAM_FILTER_ZZZ_LVXING(1.2f, 1.05f, 1.1f, 1.02f, 0.9f, 12, 4, -6),
        BEAUTYCAM_FILTER_ZZZ_WOMEN(0.9f, 1f, 0.92f, 1.02f, 1.15f, 0, 6, 15),
        BEAUTYCAM_FILTER_ZZZ_BIYE(0.3f, 0.95f, 1.1f, 1f, 0.8f, 25, 12, -5),
        BEAUTYCAM_FILTER_ZZZ_ZHESHIWO(1.3f, 1.35f, 1f, 1f, 1f, 0, 0, 0),
        BEAUTYCAM_FILTER_ZZZ_XIAOQUEXING(1.05f, 0.95f, 1.05f, 0.95f, 1f, 28, 8, 18),
        BEAUTYCAM_FILTER_ZZZ_GUIMI(0.6f, 1f, 1.1f, 0.9f, 1.05f, 30, 0, 20),
        BEAUTYCAM_FILTER_ZZZ_SHENGHUO(0f, 1.2f, 1f, 1f, 1f, -10, -10, -10),
        BEAUTYCAM_FILTER_ZZZ_CHUNVZUO(1.1f, 1f, 1.08f, 1.08f, 0.85f, 22, 22, 0),
        BEAUTYCAM_FILTER_ZZZ_SHOUZI(0.75f, 1.1f, 0.92f, 1.1f, 0.95f, -5, 15, 0);

        final float sat, contrast, r, g, b, ro, go, bo;

        BEAUTYCAM_FILTER_TYPE(float sat, float contrast, float r, float g, float b, float ro, float go, float bo) {
            this.sat = sat; this.contrast = contrast; this.r = r; this.g = g; this.b = b; this.ro = ro; this.go = go; this.bo = bo;
        }
    }

    /** The colour filter of a type, at full intensity. */
    public static ImageFilter createFilter(Context ctx, BEAUTYCAM_FILTER_TYPE t) {
        ColorMatrix m = new ColorMatrix();
        // setSaturation overwrites the whole matrix, so it must run first; calling it after the
        // postConcat steps would throw those steps away.
        m.setSaturation(t.sat);
        // Scales each channel by c about 128, so mid-grey stays fixed: for c = 1.05, off = 128 ×
        // (1 − 1.05) = −6.4, and 128 × 1.05 − 6.4 = 128.
        float c = t.contrast, off = 128f * (1f - c);
        // Rows are red, green, blue and alpha out, each as four multipliers plus an offset in
        // 0..255 units; the alpha row passes alpha through unchanged.
        m.postConcat(new ColorMatrix(new float[]{c, 0, 0, 0, off, 0, c, 0, 0, off, 0, 0, c, 0, off, 0, 0, 0, 1, 0}));
        // For WARM, red out = 1.12 × red + 18, green is unchanged apart from +6, and blue out =
        // 0.85 × blue − 10.
        m.postConcat(new ColorMatrix(new float[]{t.r, 0, 0, 0, t.ro, 0, t.g, 0, 0, t.go, 0, 0, t.b, 0, t.bo, 0, 0, 0, 1, 0}));
        return new ImageFilter(m);
    }
}
