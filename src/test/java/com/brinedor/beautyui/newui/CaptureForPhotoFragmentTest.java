/*
 * Drives the camera host's face-swap capture screen in Robolectric on the simulated cameras from
 * JpegCamera. Each test starts from a fresh activity whose picture is a small JPEG, red on top and
 * blue below, so the turn and mirroring of the saved photo can be read from pixel colours. The
 * tests cover capture and save, failed decoding, saves queued in ImageSaveManager, picking from
 * the library, flash, camera switching, tap focus and filters.
 */
package com.brinedor.beautyui.newui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import camera.video.msqrd.face.swap.stickers.R;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.ExecutorService;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import unnamed.CameraPrefs;
import unnamed.GLRenderer;
import unnamed.ImageSaveManager;

/**
 * JpegCamera replaces the Camera shadow, so takePicture returns the static JPEG set in setUp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class CaptureForPhotoFragmentTest {


    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<ActivityCameraNew> controller;
    private ActivityCameraNew act;

    @Before
    public void setUp() {
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        // Rows 24 to 47 are repainted blue, leaving the top half red.
        for (int y = 24; y < 48; y++) for (int x = 0; x < 64; x++) bmp.setPixel(x, y, Color.BLUE);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        JpegCamera.jpeg = out.toByteArray();
        // The camera infos are registered before the activity is built, so it finds a back camera
        // at 90 degrees and a front one at 270.
        JpegCamera.addCameras();
        controller = Robolectric.buildActivity(ActivityCameraNew.class,
                new Intent().putExtra(ActivityCameraNew.EXTRA_FRAGMENT, "faceswap")).setup();
        act = controller.get();
        // Runs what setup left queued on the main looper before any test looks at the views.
        idle();
    }


    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private <T extends View> T v(int id) { return act.findViewById(id); }
    private void click(int id) { v(id).performClick(); idle(); }
    private BeautyCameraGLSurfaceView cam() { return v(R.id.cameraPreview_surfaceView); }
    /**
     * Returns the resource id the view's background, or for an ImageView its image, was created
     * from, so icons can be compared by resource.
     */
    private int res(View view, boolean background) {
        return shadowOf(background ? view.getBackground() : ((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The save runs off the UI thread: wait until the activity finishes or the waiting overlay goes. */
    private void awaitEnd() throws InterruptedException {
        // Gives up after 300 rounds of 10 ms, about three seconds, and the assertions that follow
        // then report the failure.
        for (int i = 0; i < 300 && !act.isFinishing() && v(R.id.waittingContainer).getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void opensWithTheFaceSwapBarAndTheTopBar() {
        assertEquals(R.drawable.btn_faceswap_capture_back, res(v(R.id.btn_capture_close), true));
        assertEquals(R.drawable.btn_faceswap_capturephoto, res(v(R.id.btn_capture_photo), true));
        assertEquals(R.drawable.btn_faceswap_capture_lib, res(v(R.id.btn_capture_swipeface), true));
        assertEquals(View.GONE, v(R.id.topbar_back).getVisibility());
        assertEquals("Retake", ((Button) v(R.id.topbar_second)).getText().toString());
        assertEquals("Close", ((Button) v(R.id.topbar_third)).getText().toString());
        assertEquals(R.drawable.btn_cameraflash_auto_l, res(v(R.id.topbar_flash), false));
        assertTrue(shadowOf(cam().getCamera()).isPreviewing());
    }

    @Test
    public void captureSavesTheTurnedMirroredScaledPhotoAndReturnsIt() throws Exception {
        // The click asks the shadow camera for a picture, whose callback is only posted, so
        // awaitEnd runs it by idling.
        click(R.id.btn_capture_photo);
        awaitEnd();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        Uri uri = shadowOf(act).getResultIntent().getData();
        assertEquals("file", uri.getScheme());
        Bitmap saved = BitmapFactory.decodeFile(uri.getPath());
        // The 64x48 picture, turned by 270 degrees to 48x64, comes back scaled twentyfold: 48x20
        // is 960 wide and 64x20 is 1280 high.
        assertEquals(1280, saved.getHeight());
        assertEquals(960, saved.getWidth());
        // Front camera at 270: the red top turns to the left, and the mirror puts it on the right.
        assertEquals(Color.BLUE, nearest(saved.getPixel(100, 640)));
        assertEquals(Color.RED, nearest(saved.getPixel(860, 640)));
    }

    private static int nearest(int c) {
        // JPEG shifts colours, so a pixel counts as red or blue by whichever channel is stronger.
        return Color.red(c) > Color.blue(c) ? Color.RED : Color.BLUE;
    }

    @Test
    public void undecodablePhotoRestartsThePreview() throws Exception {
        // Three bytes no decoder can read, so the capture fails and the screen has to recover.
        JpegCamera.jpeg = new byte[]{1, 2, 3};
        click(R.id.btn_capture_photo);
        awaitEnd();
        assertFalse(act.isFinishing());
        assertEquals(View.GONE, v(R.id.waittingContainer).getVisibility());
        assertFalse(cam().getIsTakingPhoto());
        assertTrue(shadowOf(cam().getCamera()).isPreviewing());
    }

    @Test
    public void anUnfinishedSaveIsCancelledBeforeANewCapture() throws Exception {
        File fifo = new File(ctx.getCacheDir(), "fifo");
        // mkfifo makes a named pipe; writing a save into it blocks until something opens the pipe
        // for reading, so the first save stays unfinished.
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        ImageSaveManager.getInstance().saveBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), fifo.getPath(), true, null);
        click(R.id.btn_capture_photo);
        for (int i = 0; i < 50; i++) { Thread.sleep(10); idle(); } // the photo's save is asked for meanwhile
        // Opening the pipe for reading lets the blocked write go on.
        new FileInputStream(fifo).close();
        awaitEnd();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }

    @Test
    public void leavingWhileThePhotoIsSavedReturnsNothing() throws Exception {
        File fifo = new File(ctx.getCacheDir(), "fifo");
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        ImageSaveManager saver = ImageSaveManager.getInstance();
        saver.saveBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), fifo.getPath(), true, null);
        click(R.id.btn_capture_photo);
        for (int i = 0; i < 300 && saver.isIdle(); i++) Thread.sleep(10); // the photo's save waits behind the first
        assertFalse(saver.isIdle());
        // The activity is destroyed while the photo's save still waits, and only then is the pipe
        // opened so both saves can run.
        controller.pause().stop().destroy();
        new FileInputStream(fifo).close();
        // Waits on an empty task on the saver's "worker" executor, giving the photo's save its
        // turn before the result is checked.
        ReflectionHelpers.<ExecutorService>getField(saver, "worker").submit(() -> { }).get();
        idle(); // the photo's save reports to the fragment that is gone
        assertNotEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
    }

    @Test
    public void libraryPickIsCopiedAndReturned() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked content URI reads back as the test JPEG.
        shadowOf(ctx.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(JpegCamera.jpeg));
        click(R.id.btn_capture_swipeface);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        // Same three-second bound as awaitEnd, waiting only for the activity to finish.
        for (int i = 0; i < 300 && !act.isFinishing(); i++) { Thread.sleep(10); idle(); }
        assertEquals(picked, shadowOf(act).getResultIntent().getData());
        // The picked photo keeps its 48-pixel height, unlike a capture, which is turned and
        // scaled.
        assertEquals(48, ImageSaveManager.getInstance().getCurrentBitmap().getHeight());
    }

    @Test
    public void flashCyclesBackModesAndTheFrontFlashLightsTheScreen() {
        // topbar_second switches cameras; from the front camera this lands on the back one.
        click(R.id.topbar_second);
        Camera back = cam().getCamera();
        // Starting from auto, each press moves the flash on, then off, then back to auto.
        for (String mode : new String[]{"on", "off", "auto"}) {
            click(R.id.topbar_flash);
            assertEquals(mode, back.getParameters().getFlashMode());
        }
        click(R.id.topbar_second);
        // Back on the front camera, two presses bring the icon to "on".
        click(R.id.topbar_flash);
        click(R.id.topbar_flash);
        assertEquals(R.drawable.btn_cameraflash_on_l, res(v(R.id.topbar_flash), false));
        // No idle after this click: the fill light and full screen brightness are checked before
        // the posted picture callback runs.
        v(R.id.btn_capture_photo).performClick();
        assertEquals(View.VISIBLE, v(R.id.view_filllight_use).getVisibility());
        assertEquals(1f, act.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void retakeSwitchesToTheBackCameraWhereATapFocusesThenCloseFinishes() {
        click(R.id.topbar_second);
        assertFalse(cam().isFrontFacing());
        GLRenderer renderer = (GLRenderer) cam().getRender();
        assertEquals(Rotation.ROTATION_90, renderer.rotation); // the back camera's angle, not mirrored
        assertFalse(renderer.flipHorizontal);
        Camera back = cam().getCamera();
        JpegCamera.withoutAutoFocus(back);
        // With "auto" as the only focus mode, the tap has to ask the camera to focus and show the
        // focus ring.
        JpegCamera.tap(cam(), 100, 120);
        assertEquals(View.VISIBLE, v(R.id.img_touch_focus).getVisibility());
        assertTrue(shadowOf(back).hasRequestedAutoFocus());
        // A successful focus callback hides the ring again.
        shadowOf(back).invokeAutoFocusCallback(true, back);
        assertEquals(View.INVISIBLE, v(R.id.img_touch_focus).getVisibility());
        click(R.id.topbar_third);
        assertTrue(act.isFinishing());
    }

    @Test
    public void aChosenFilterAppliesWithItsLevel() {
        // Filters are found by their view tag, here the "Warm" entry.
        v(R.id.cam_filter_container).findViewWithTag("Warm").performClick();
        GLRenderer renderer = (GLRenderer) cam().getRender();
        assertEquals(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_WARM, renderer.filterType);
        assertEquals(0.8f, renderer.filterLevel, 0f);
        assertEquals("Warm", CameraPrefs.getString(CameraPrefs.KEY_FILTER_NAME, ctx, ""));
    }
}
