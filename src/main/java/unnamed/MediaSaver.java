/*
 * Saves bitmaps to the public pictures folder through ImageFileWriter, and asks the media scanner
 * to index JPEG files that have been written.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

public class MediaSaver {
    /** Saves the bitmap as a JPEG in the public pictures folder; null on failure. */
    public static File saveBitmapToFile(Bitmap bmp) {
        try {
            return new File(ImageFileWriter.saveBitmap(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath(), bmp));
        } catch (Exception e) {
            return null;
        }
    }

    public static void scanFile(String path, Context ctx) {
        // The scan runs asynchronously with no listener, so callers are not told when the file
        // becomes visible to galleries.
        MediaScannerConnection.scanFile(ctx, new String[]{path}, new String[]{"image/jpeg"}, null);
    }
}
