/*
 * Picks a folder, creates it, and names a new JPEG file after the current time. The file itself is
 * not created.
 */
package unnamed;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Makes the file a new photo is written to. */
public class PictureFileHelper {

    /** external: in the app's pictures folder on external storage, else in its private files. */
    public static File createPictureFile(boolean external, Activity activity) {
        File dir = external ? activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) : activity.getFilesDir();
        dir.mkdirs();
        // Locale.US keeps the digits in ASCII. A name repeats only when two calls fall within the
        // same millisecond.
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        return new File(dir, name);
    }
}
