/*
 * Decodes the images at a list of URIs on a background thread and hands back the bitmaps through
 * CropCallback. The start call comes before the work and the finished call after it, both on the
 * main thread and both with request code 0. Each URI is decoded to fit maxResolution on both
 * sides. Its EXIF orientation is then read from a fresh stream and the bitmap is rotated to match.
 * setUris and the other setters must be called before execute.
 */
package unnamed;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;

import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.InputStream;
import java.util.ArrayList;

/** Decodes images at URIs in the background, upright (EXIF) and within the maximum resolution. */
public class ImageCropTask extends AsyncTask<ArrayList<Uri>, Void, ArrayList<Bitmap>> {
    public interface CropCallback {
        void StartProcessing(int requestCode);

        void DidProcessed(ArrayList<Bitmap> cropedBitmaps, int requestCode);
    }

    private CropCallback cropCallback;
    private ArrayList<Uri> uris;
    private int maxResolution = 1280;

    public void setCropCallback(CropCallback cb) { cropCallback = cb; }

    public void setUris(ArrayList<Uri> uris) { this.uris = uris; }

    public void setMaxResolution(int max) { maxResolution = max; }

    /**
     * Only the three rotating orientation values map to degrees, so images that are flipped,
     * transposed, NORMAL or unknown are left as they were decoded.
     */
    public static float exifToDegrees(int exifOrientation) {
        switch (exifOrientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: return 90;
            case ExifInterface.ORIENTATION_ROTATE_180: return 180;
            case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            default: return 0;
        }
    }

    @Override
    protected void onPreExecute() {
        if (cropCallback != null) cropCallback.StartProcessing(0);
    }

    @SafeVarargs
    @Override
    protected final ArrayList<Bitmap> doInBackground(ArrayList<Uri>... params) {
        ArrayList<Bitmap> result = new ArrayList<>();
        for (Uri uri : uris) result.add(decode(uri));
        return result;
    }

    private Bitmap decode(Uri uri) {
        ContentResolver cr = VideoStickerCamApplication.appContext.getContentResolver();
        try {
            Bitmap bmp = BitmapUtils.decodeSampledBitmap(cr.openInputStream(uri), cr.openInputStream(uri), maxResolution, maxResolution);
            float degrees = 0;
            // A third stream is opened because decoding used up the first two. A missing or
            // unreadable EXIF block leaves degrees at 0 rather than failing the image.
            try (InputStream in = cr.openInputStream(uri)) {
                degrees = exifToDegrees(new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
            } catch (Exception ignored) {
            }
            if (degrees != 0) {
                Matrix m = new Matrix();
                m.setRotate(degrees);
                // Turning by 90 or 270 swaps the sides, so a 1280x960 decode becomes 960x1280.
                bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
            }
            return bmp;
        } catch (Exception e) {
            // Any failure, including one in the rotation, gives null for this URI while the other
            // URIs are still decoded.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
        if (cropCallback != null) cropCallback.DidProcessed(bitmaps, 0);
    }
}
