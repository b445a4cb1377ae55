/*
 * SAVE_DIR is the FaceSwap folder under the shared Pictures directory, worked out once when the
 * class is first loaded.
 */
package unnamed;

import android.os.Environment;

public class Constants {
    public static final String SAVE_DIR =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/FaceSwap";
}
