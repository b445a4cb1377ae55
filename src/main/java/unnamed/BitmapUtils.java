/*
 * Static bitmap helpers: a two-pass decode that first reads only the image size, picks a
 * power-of-two subsample and then scales the result down to fit; a centre crop and scale; and a
 * separable box blur over ARGB pixel arrays. The decode takes two streams because the bounds pass
 * consumes the first one. The blur copies the pixels into int arrays and writes them to a new
 * ARGB_8888 bitmap, so src is only read.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    /** Decodes JPEG/PNG bytes so the result fits within reqWidth x reqHeight (aspect kept). */
    public static Bitmap decodeSampledBitmap(byte[] boundsData, byte[] data, int reqWidth, int reqHeight) throws IOException {
        // Wraps each array in its own stream, so the bounds pass and the pixel pass both read from
        // the start.
        return decodeSampledBitmap(new ByteArrayInputStream(boundsData), new ByteArrayInputStream(data), reqWidth, reqHeight);
    }

    /** The first stream is read for the bounds, the second for the pixels; both are closed. */
    public static Bitmap decodeSampledBitmap(InputStream boundsStream, InputStream decodeStream, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try {
            BitmapFactory.decodeStream(boundsStream, null, opts);
        } finally {
            boundsStream.close();
        }
        // sample doubles only while halving again would still leave both sides at least the
        // requested size. Example: 4000×3000 for 1280×1280: a sample of 2 gives 2000×1500, but 4
        // would give 1000×750, so sample stays 2. If the bounds pass fails, outWidth and outHeight
        // are -1 and sample stays 1.
        int w = opts.outWidth, h = opts.outHeight, sample = 1;
        while (w / (sample * 2) >= reqWidth && h / (sample * 2) >= reqHeight) sample *= 2;
        // Fresh options clear inJustDecodeBounds, so this pass returns real pixels.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeStream(decodeStream, null, opts);
        } finally {
            decodeStream.close();
        }
        // A null decode, from bad data or an unsupported format, becomes an IOException after both
        // streams are closed.
        if (bmp == null) throw new IOException("undecodable image");
        // The subsample only comes close to the target, and this ratio finishes the fit: for
        // 2000×1500 into 1280×1280, ratio = min(0.64, 0.853) = 0.64, which gives 1280×960.
        float ratio = Math.min(reqWidth / (float) bmp.getWidth(), reqHeight / (float) bmp.getHeight());
        if (ratio < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, Math.max(1, Math.round(bmp.getWidth() * ratio)),
                    Math.max(1, Math.round(bmp.getHeight() * ratio)), true);
            // createScaledBitmap can return the same object when the size does not change, and
            // recycling it then would free the result.
            if (scaled != bmp) bmp.recycle();
            bmp = scaled;
        }
        return bmp;
    }

    /** Scales the centre of src (cropped to the target's aspect) to width x height. */
    public static Bitmap scale(Bitmap src, int width, int height) {
        int sw = src.getWidth(), sh = src.getHeight();
        int cw = sw, ch = sh;
        // Compares the two aspect ratios by cross-multiplying, so the width is cut when src is
        // wider than the target and the height otherwise. Example: 1000×500 to 100×100: 1000×100 >
        // 500×100, so cw = 500 and the crop starts at x = 250.
        if (sw * height > sh * width) cw = Math.max(1, sh * width / height);
        else ch = Math.max(1, sw * height / width);
        Bitmap crop = Bitmap.createBitmap(src, (sw - cw) / 2, (sh - ch) / 2, cw, ch);
        return Bitmap.createScaledBitmap(crop, width, height, true);
    }

    /** A box blur of the given radius, run twice (horizontal and vertical passes); same size as src. */
    public static Bitmap blur(Bitmap src, int radius) {
        int w = src.getWidth(), h = src.getHeight();
        int[] a = new int[w * h], b = new int[w * h];
        src.getPixels(a, 0, w, 0, 0, w, h);
        // Two rounds of box passes approximate a smoother, tent-shaped blur; array a holds the
        // result after each round because the vertical pass writes back into it.
        for (int pass = 0; pass < 2; pass++) {
            boxPass(a, b, w, h, radius, 1, w);
            // Swapping len with lines and step with stride turns the same routine into a column
            // pass: each of the w columns is h pixels long, and its pixels are w apart.
            boxPass(b, a, h, w, radius, w, 1);
        }
        Bitmap out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        out.setPixels(a, 0, w, 0, 0, w, h);
        return out;
    }

    // Blurs each line of `len` pixels (step `step`) of `lines` lines (line stride `stride`) from in to out.
    private static void boxPass(int[] in, int[] out, int len, int lines, int r, int step, int stride) {
        // Pixels beyond a line's ends repeat the end pixel, so the window always counts div
        // samples and dividing by div keeps the brightness. Example r = 2: div is 5, and pixel 0
        // averages in[0] three times plus in[1] and in[2].
        int div = 2 * r + 1;
        for (int l = 0; l < lines; l++) {
            int base = l * stride, sa = 0, sr = 0, sg = 0, sb = 0;
            for (int i = -r; i <= r; i++) {
                int p = in[base + Math.min(Math.max(i, 0), len - 1) * step];
                // >>> extracts alpha without sign extension; the other channels only need a shift
                // and a mask.
                sa += p >>> 24; sr += (p >> 16) & 255; sg += (p >> 8) & 255; sb += p & 255;
            }
            for (int i = 0; i < len; i++) {
                // Integer division truncates each average, and each average is at most 255, so no
                // channel spills into its neighbour when they are packed.
                out[base + i * step] = (sa / div) << 24 | (sr / div) << 16 | (sg / div) << 8 | (sb / div);
                // Slides the window one pixel by adding the pixel that enters at i + r + 1 and
                // dropping the one that leaves at i − r, both clamped to the line, so each step
                // costs the same whatever r is.
                int p1 = in[base + Math.min(i + r + 1, len - 1) * step];
                int p0 = in[base + Math.max(i - r, 0) * step];
                sa += (p1 >>> 24) - (p0 >>> 24);
                sr += ((p1 >> 16) & 255) - ((p0 >> 16) & 255);
                sg += ((p1 >> 8) & 255) - ((p0 >> 8) & 255);
                sb += (p1 & 255) - (p0 & 255);
            }
        }
    }
}
