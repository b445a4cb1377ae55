/*
 * What a makeup screen asks of its host: the engine, both images, and the save and back actions.
 */
package unnamed;

import android.graphics.Bitmap;

public interface MakeUpCallback {
    MakeUpEngine getMakeUpEngine();

    Bitmap getCurrentBitmap();

    Bitmap getOriginalBitmap();

    void onSave(Bitmap bitmap);

    void onBack();
}
