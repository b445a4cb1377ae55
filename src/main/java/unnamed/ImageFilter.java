/*
 * Keeps its own copy of a colour matrix and returns, on request, a blend of that matrix with the
 * identity, weighted by the current intensity.
 */
package unnamed;

import android.graphics.ColorMatrix;

/** A colour filter: a 4x5 colour matrix applied at an intensity (0 = unchanged, 1 = full). */
public class ImageFilter {
    private final float[] full;
    private float intensity = 1f;

    public ImageFilter(ColorMatrix matrix) {
        full = matrix.getArray().clone();
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /** The matrix at the current intensity, blended from the identity. */
    public ColorMatrix getColorMatrix() {
        float[] id = new ColorMatrix().getArray(), m = new float[20];
        // The blend is linear per entry: at intensity 0.5, a full entry of 2 over an identity
        // entry of 1 gives 1.5. Intensities outside 0..1 extrapolate.
        for (int i = 0; i < 20; i++) m[i] = id[i] + (full[i] - id[i]) * intensity;
        return new ColorMatrix(m);
    }
}
