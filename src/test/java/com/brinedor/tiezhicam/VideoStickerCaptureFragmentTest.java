/*
 * Opens ActivityCameraNew on its video-sticker fragment, with the JpegCamera shadow returning a
 * solid green JPEG. The tests check the preview layout between the top and bottom bars, photo
 * capture and its failure paths, album pick, flash, camera switch, tap focus, and handing a video
 * encoder to the renderer. Each test builds the activity through start() and drives it with clicks
 * that idle the main looper afterwards. The fragment is looked up at the content root, so tests
 * can call it directly.
 */
package com.brinedor.tiezhicam;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import camera.video.msqrd.face.swap.stickers.R;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;
import com.brinedor.beautyui.newui.JpegCamera;

import java.io.File;
import java.nio.file.Files;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import unnamed.CameraPrefs;
import unnamed.DensityUtils;
import unnamed.GLRenderer;
import unnamed.MuxerEncoder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class VideoStickerCaptureFragmentTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityCameraNew act;

    @Before
    public void setUp() {
        // Every test starts with the fake camera returning these bytes, so the returned file can
        // be compared byte for byte.
        JpegCamera.jpeg = JpegCamera.solid(Color.GREEN);
        JpegCamera.addCameras();
    }


    private void start() {
        // The EXTRA_FRAGMENT value "videosticker" makes the activity show the video-sticker
        // fragment instead of the selfie screen.
        act = Robolectric.buildActivity(ActivityCameraNew.class,
                new Intent().putExtra(ActivityCameraNew.EXTRA_FRAGMENT, "videosticker")).setup().get();
        idle();
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    private <T extends View> T v(int id) { return act.findViewById(id); }
    private void click(int id) { v(id).performClick(); idle(); }
    private BeautyCameraGLSurfaceView cam() { return v(R.id.cameraPreview_surfaceView); }
    private VideoStickerCaptureFragment fragment() {
        // The fragment is attached at the activity's content root.
        return (VideoStickerCaptureFragment) act.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    @Test
    public void opensWithThePreviewLaidOutBetweenTheBars() {
        start();
        FrameLayout.LayoutParams preview = (FrameLayout.LayoutParams) v(R.id.cameraPreview_afl).getLayoutParams();
        assertEquals((float) cam().getPreviewHeight() / cam().getPreviewWidth(), (float) preview.width / preview.height, 0.01f);
        // The preview sits 45 dp below the top bar, and the 94 dp control bar is anchored to the
        // bottom.
        assertEquals(DensityUtils.dip2px(ctx, 45), preview.topMargin);
        FrameLayout.LayoutParams bar = (FrameLayout.LayoutParams) v(R.id.selfie_capture_layout).getLayoutParams();
        assertEquals(Gravity.BOTTOM, bar.gravity);
        assertEquals(DensityUtils.dip2px(ctx, 94), bar.height);
        assertEquals("Switch", ((Button) v(R.id.topbar_second)).getText().toString());
        assertEquals("More", ((Button) v(R.id.topbar_third)).getText().toString());
        assertTrue(shadowOf(cam().getCamera()).isPreviewing());
    }

    @Test
    public void aPreviewSizeChosenAfterTheFirstLayoutStillSizesThePreview() {
        ShadowCamera.clearCameraInfo(); // no camera at the first layout: the preview size is 0
        ActivityController<ActivityCameraNew> controller = Robolectric.buildActivity(ActivityCameraNew.class,
                new Intent().putExtra(ActivityCameraNew.EXTRA_FRAGMENT, "videosticker")).setup();
        act = controller.get();
        idle();
        assertEquals(0, cam().getPreviewWidth());
        JpegCamera.addCameras();
        controller.pause().resume(); // the camera is chosen now
        act.getWindow().getDecorView().requestLayout(); // and the next layout comes
        idle();
        FrameLayout.LayoutParams preview = (FrameLayout.LayoutParams) v(R.id.cameraPreview_afl).getLayoutParams();
        // Once the second layout pass has run, the frame takes the ratio of the newly chosen
        // preview size.
        assertEquals((float) cam().getPreviewHeight() / cam().getPreviewWidth(), (float) preview.width / preview.height, 0.01f);
    }

    @Test
    public void takePhotoStopsThePreviewShowsTheWaitingOverlayAndReturnsTheJpeg() throws Exception {
        start();
        File blocked = new File(act.getExternalFilesDir(null), "camphoto.bat");
        blocked.mkdirs(); // a folder where the photo goes: the write fails and the preview comes back
        // The failed write brings the preview back and leaves the waiting overlay hidden.
        click(R.id.capture_shutter);
        assertTrue(shadowOf(cam().getCamera()).isPreviewing());
        assertEquals(View.GONE, v(R.id.waittingContainer).getVisibility());
        blocked.delete();
        // No idle here, so the shooting tip is checked before the picture callback runs.
        v(R.id.capture_shutter).performClick();
        assertEquals(View.VISIBLE, v(R.id.imageview_takephoto_tip).getVisibility());
        idle(); // the picture arrives
        // Once the picture arrives the preview stops and the waiting overlay shows. The result
        // returns the file holding exactly the camera's bytes, and the activity finishes.
        assertFalse(shadowOf(cam().getCamera()).isPreviewing());
        assertEquals(View.VISIBLE, v(R.id.waittingContainer).getVisibility());
        assertEquals(View.INVISIBLE, v(R.id.imageview_takephoto_tip).getVisibility());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        File photo = new File(shadowOf(act).getResultIntent().getData().getPath());
        assertArrayEquals(JpegCamera.jpeg, Files.readAllBytes(photo.toPath()));
        assertTrue(act.isFinishing());
    }

    @Test
    public void tapToCaptureSetInTheSelfieCameraShootsOnATap() {
        // The tap-to-capture preference set on the selfie screen also applies here.
        CameraPrefs.putBoolean(CameraPrefs.KEY_TAP_SCREEN_CAPTURE, ctx, true);
        start();
        JpegCamera.tap(cam(), 100, 100);
        assertTrue(cam().getIsTakingPhoto());
        assertEquals(View.VISIBLE, v(R.id.waittingContainer).getVisibility());
    }

    @Test
    public void withoutStorageThePhotoIsRefusedAndThePreviewRestarts() throws Exception {
        start();
        File dir = act.getExternalFilesDir(null);
        // Deleting the folder and creating a plain file in its place makes storage unusable. The
        // capture is refused with a toast and the preview keeps running.
        dir.delete();
        dir.createNewFile(); // no storage: a plain file where the folder should be
        click(R.id.capture_shutter);
        assertEquals("no sdcard!", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(cam().getCamera()).isPreviewing());
        assertFalse(cam().getIsTakingPhoto());
        assertEquals(View.GONE, v(R.id.waittingContainer).getVisibility());
    }

    @Test
    public void albumPickGoesBackToTheCaller() {
        start();
        // The picked image goes back to the caller, and the activity finishes.
        click(R.id.capture_album);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/9");
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(act).getResultIntent().getData());
        assertTrue(act.isFinishing());
    }

    @Test
    public void flashSwitchCameraAndTapFocus() {
        start();
        click(R.id.topbar_flash);
        click(R.id.topbar_flash);
        // Two presses on the front camera reach the flash-on icon, so a capture lights the screen
        // at full brightness.
        assertEquals(R.drawable.btn_flash_on, shadowOf(((ImageView) v(R.id.topbar_flash)).getDrawable()).getCreatedFromResId());
        v(R.id.capture_shutter).performClick();
        assertEquals(View.VISIBLE, v(R.id.view_filllight_use).getVisibility());
        assertEquals(1f, act.getWindow().getAttributes().screenBrightness, 0f);
        click(R.id.topbar_second);
        assertFalse(cam().isFrontFacing());
        assertEquals(View.GONE, v(R.id.view_switchcam_use).getVisibility());
        GLRenderer renderer = (GLRenderer) cam().getRender();
        // After switching, the renderer uses the back camera's angle and does not flip the image.
        assertEquals(Rotation.ROTATION_90, renderer.rotation); // the back camera's angle, not mirrored
        assertFalse(renderer.flipHorizontal);
        Camera back = cam().getCamera();
        click(R.id.topbar_flash);
        click(R.id.topbar_flash);
        // Two presses on the back camera set its flash mode to "on".
        assertEquals("on", back.getParameters().getFlashMode());
        JpegCamera.withoutAutoFocus(back);
        JpegCamera.tap(cam(), 100, 120);
        assertEquals(View.VISIBLE, v(R.id.img_touch_focus).getVisibility());
        assertTrue(shadowOf(back).hasRequestedAutoFocus());
        shadowOf(back).invokeAutoFocusCallback(true, back);
        assertEquals(View.INVISIBLE, v(R.id.img_touch_focus).getVisibility());
    }

    @Test
    public void videoEncoderIsBoundToTheRendererOnTheGlThread() throws Exception {
        start();
        GLRenderer renderer = (GLRenderer) cam().getRender();
        MuxerEncoder encoder = new MuxerEncoder();
        // The renderer picks the encoder up on its GL thread, so the test waits with real sleeps
        // of up to 200 × 10 ms rather than idling the main looper.
        fragment().setVideoEncoder(encoder);
        for (int i = 0; i < 200 && renderer.videoEncoder == null; i++) Thread.sleep(10);
        assertSame(encoder, renderer.videoEncoder);
        // Passing null unbinds the encoder in the same way.
        fragment().setVideoEncoder(null);
        for (int i = 0; i < 200 && renderer.videoEncoder != null; i++) Thread.sleep(10);
        assertNull(renderer.videoEncoder);
    }
}
