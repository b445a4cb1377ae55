/*
 * Runs one app screen under Robolectric and writes its rendered window to a PNG, choosing the
 * screen from a system property. Before launch it draws a test photo, stores it as a JPEG in the
 * cache and hands it to ImageSaveManager, so editors opened without a real pick have an image to
 * show.
 */
package camera.video.msqrd.face.swap.stickers;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import unnamed.ImageSaveManager;

/**
 * Starts the screen named by -Dscreen and saves what it shows as target/screens/NAME.png. Names: selfie, faceswap,
 * videosticker (the camera host), makeup, caption, wiw (the editors, on a drawn photo), or an activity class name.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    static final String PKG = "camera.video.msqrd.face.swap.stickers";

    @Test
    public void show() throws Exception {
        String screen = System.getProperty("screen", "selfie");
        // A 480x640 blue picture with a skin-toned oval as a rough face shape for the screens to
        // work on.
        Bitmap photo = Bitmap.createBitmap(480, 640, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(Color.rgb(60, 110, 170));
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.rgb(224, 172, 138));
        c.drawOval(140, 160, 340, 440, p);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ImageSaveManager.getInstance().setImage(photo, photo, false, Uri.fromFile(file));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String camera = "com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew";
        switch (screen) {
            case "selfie": intent.setClassName(PKG, camera); break;
            // Both names open the camera host, with the screen name passed as the "fragment"
            // extra.
            case "faceswap": case "videosticker": intent.setClassName(PKG, camera).putExtra("fragment", screen); break;
            case "makeup": intent.setClassName(PKG, "com.brinedor.beautyui.newui.FotoMakeUpActivity")
                    .putExtra("sorce_from_where", 2).putExtra("FotoBeautyActivity_SelectedImageUri", Uri.fromFile(file).toString()); break;
            case "caption": intent.setClassName(PKG, "com.brinedor.fotoproedit.activity.ProEditZongYiActivity"); break;
            case "wiw": intent.setClassName(PKG, "com.brinedor.wiw.activity.TWiwActivity"); break;
            // Any other value is taken as a full activity class name in the app package.
            default: intent.setClassName(PKG, screen);
        }
        @SuppressWarnings("unchecked")
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // About two seconds, in 20 rounds of 100 ms, for background work to finish and post back,
        // with the main looper running what was posted after each round.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // Only the part after the last dot names the file: "com.x.FooActivity" gives
        // FooActivity.png, and "selfie", with no dot, gives selfie.png since lastIndexOf returns
        // -1.
        File out = new File("target/screens/" + screen.substring(screen.lastIndexOf('.') + 1) + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        // The check only proves the PNG was written.
        assertTrue(out.length() > 0);
    }
}
