/*
 * Writes a bitmap as a JPEG at quality 95 into a given folder, under a name built from the
 * millisecond clock, creating the folder first, and returns the absolute path.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageFileWriter {
    /** Writes the bitmap as a new JPEG in dir and returns its path. */
    public static String saveBitmap(String dir, Bitmap bmp) throws IOException {
        File folder = new File(dir);
        // The result of mkdirs is ignored. If the folder is still missing, opening the stream
        // throws.
        folder.mkdirs();
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bmp.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                throw new IOException("compress failed: " + file);
            }
        }
        return file.getAbsolutePath();
    }
}
