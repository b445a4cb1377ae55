package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MediaSaver {
    /** Saves the bitmap as a JPEG in the public pictures folder; null on failure. */
    public static File saveBitmapToFile(Bitmap bmp) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "share_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            return bmp.compress(Bitmap.CompressFormat.JPEG, 95, out) ? file : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static void scanFile(String path, Context ctx) {
        MediaScannerConnection.scanFile(ctx, new String[]{path}, new String[]{"image/jpeg"}, null);
    }
}
