/*
 * Runs the camera activity ActivityCameraNew under Robolectric on its selfie screen, with the
 * JpegCamera shadow in place of the hardware camera. The tests cover preview sizing, capture and
 * save, the volume-key countdown, flash and fill light, settings, tab changes and the gallery
 * pick. Each test calls start() to build the activity and then drives it through the small view
 * helpers. idle() and later() advance the main looper so that posted and delayed work runs. Values
 * written through CameraPrefs outlive a destroy and restart within one test, and several tests
 * depend on that.
 */
package com.brinedor.beautyui.newui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import camera.video.msqrd.face.swap.stickers.R;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;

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
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import unnamed.CameraPrefs;
import unnamed.GLRenderer;
import unnamed.ImageSaveManager;

import static jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE.BEAUTYCAM_FILTER_WARM;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = JpegCamera.class)
public class SelfieCaptureFragmentTest {


    /**
     * The Robolectric application, used for reading and writing preferences and for resource
     * strings.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept so that a test can pause, stop and destroy the activity and then start a fresh one.
     * start() replaces both this and act.
     */
    private ActivityController<ActivityCameraNew> controller;
    private ActivityCameraNew act;

    @Before
    public void setUp() {
        // Each test starts with the fake camera returning these bytes, so a saved photo can be
        // compared byte for byte.
        JpegCamera.jpeg = JpegCamera.solid(Color.RED);
        // Cameras must exist before start(), because setup opens the preview while the activity is
        // created.
        JpegCamera.addCameras();
    }


    private void start() {
        // setup() takes the activity through create, start and resume, so the preview is already
        // running when the test body goes on.
        controller = Robolectric.buildActivity(ActivityCameraNew.class, new Intent(Intent.ACTION_MAIN)).setup();
        act = controller.get();
        idle();
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Moves the fake clock forward by ms and runs everything due by then, so tab animations and
     * countdown ticks fire without real waiting.
     */
    private void later(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }
    /**
     * The generic return lets callers assign the result to the view type they expect. A wrong type
     * fails with a ClassCastException at that assignment.
     */
    private <T extends View> T v(int id) { return act.findViewById(id); }
    /**
     * Idles after the click so that follow-up work posted by the click handler has finished before
     * the next assertion.
     */
    private void click(int id) { v(id).performClick(); idle(); }
    private BeautyCameraGLSurfaceView cam() { return v(R.id.cameraPreview_surfaceView); }
    /**
     * Cast so that tests can read filterType, filterLevel and rotation from the renderer directly.
     */
    private GLRenderer renderer() { return (GLRenderer) cam().getRender(); }
    /**
     * Clicks the i-th child of the tab strip, then allows 600 ms for the tab change to settle.
     */
    private void tab(int i) { ((ViewGroup) v(R.id.tab_group_list)).getChildAt(i).performClick(); later(600); }

    /** The save runs off the UI thread: wait for the job to end (activity finishing or another started). */
    private void awaitEnd() throws InterruptedException {
        // Polls at most 300 times, each a 10 ms real sleep plus a looper drain, so about 3 s in
        // all. It stops early once the activity finishes or has started another activity. A
        // timeout does not fail here; the assertions that follow report it.
        for (int i = 0; i < 300 && !act.isFinishing() && shadowOf(act).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    /**
     * All three events share down time t and are 10 ms apart, with the move at the midpoint. fromX
     * 250 and toX 30 therefore give a MOVE at x 140. The 600 ms afterwards lets the tab change run
     * out.
     */
    private void swipe(View view, float y, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, y, 0));
        later(600);
    }

    @Test
    public void opensWithSizedPreviewTipAndLastTabAndFilter() {
        // Stored before start() so that the activity reads them while it opens: the last tab is
        // "Filter" and the filter is "Warm".
        CameraPrefs.putInt(CameraPrefs.KEY_CAM_ENTER_TIME, ctx, 1);
        CameraPrefs.putString(CameraPrefs.KEY_TAB_GROUP, ctx, "Filter");
        CameraPrefs.putString(CameraPrefs.KEY_FILTER_NAME, ctx, "Warm");
        start();
        later(600);
        assertTrue(shadowOf(cam().getCamera()).isPreviewing());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v(R.id.cameraPreview_afl).getLayoutParams();
        // The frame's width-to-height ratio must equal the preview's height-to-width, within 0.01.
        // For example, a 640x480 preview needs a 480:640 = 0.75 frame.
        assertEquals((float) cam().getPreviewHeight() / cam().getPreviewWidth(), (float) lp.width / lp.height, 0.01f);
        assertEquals(View.VISIBLE, v(R.id.view_newfunctip).getVisibility());
        assertEquals(ctx.getString(R.string.camera_tip_movechangefilter), ((TextView) v(R.id.view_newfunctip)).getText().toString());
        assertEquals(BEAUTYCAM_FILTER_WARM, renderer().filterType);
        assertEquals(View.VISIBLE, v(R.id.cameratoolcontianer).getVisibility());
        click(R.id.btn_capture_close);
        assertTrue(act.isFinishing());
    }

    @Test
    public void captureButtonSavesTheJpegAndReturnsIt() throws Exception {
        start();
        File blocked = new File(act.getExternalFilesDir(null), "camphoto.bat");
        blocked.mkdirs(); // a folder where the photo goes: the write fails and the preview comes back
        click(R.id.btn_capture_photo);
        // After the failed write the camera is previewing again and the waiting overlay is hidden,
        // so the user can shoot again.
        assertTrue(shadowOf(cam().getCamera()).isPreviewing());
        assertEquals(View.GONE, v(R.id.waittingContainer).getVisibility());
        // Removing the folder lets the second capture write its file.
        blocked.delete();
        click(R.id.btn_capture_photo);
        awaitEnd();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        File photo = new File(shadowOf(act).getResultIntent().getData().getPath());
        // The result carries the file path itself. The file keeps its fixed name and holds exactly
        // the fake camera's bytes.
        assertEquals("camphoto.bat", photo.getName());
        assertArrayEquals(JpegCamera.jpeg, Files.readAllBytes(photo.toPath()));
    }

    @Test
    public void volumeKeyCountsDownAndMakeupTabOpensTheMakeupEditor() throws Exception {
        start();
        tab(2);
        // On the tab at index 2, volume up starts a countdown that shows 3 first.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        idle();
        assertEquals(R.drawable.gr_counter3, shadowOf(v(R.id.delay_image_view).getBackground()).getCreatedFromResId());
        later(1000);
        long t = SystemClock.uptimeMillis();
        // A repeat count of 1 marks a held key. One second after 3 the counter shows 2, so the
        // held key has not restarted the countdown.
        act.dispatchKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 1)); // the key is held
        idle();
        assertEquals(R.drawable.gr_counter2, shadowOf(v(R.id.delay_image_view).getBackground()).getCreatedFromResId());
        later(1000);
        // Two seconds in, no photo has been taken yet. Only after the third second is the photo
        // shot and saved.
        assertFalse(cam().getIsTakingPhoto());
        later(1000);
        awaitEnd();
        // On this tab the saved photo opens the makeup editor instead of returning a result. The
        // extras give source 2 and the file path.
        Intent makeup = shadowOf(act).getNextStartedActivity();
        assertEquals("com.brinedor.beautyui.newui.FotoMakeUpActivity", makeup.getComponent().getClassName());
        assertEquals(2, makeup.getIntExtra("sorce_from_where", 0));
        assertTrue(makeup.getStringExtra("FotoBeautyActivity_SelectedImageUri").endsWith("/camphoto.bat"));
    }

    @Test
    public void flashCyclesBackModesAndLightsTheScreenForTheFrontCamera() {
        start();
        // The activity opens on the front camera, so one switch selects the back camera.
        click(R.id.btn_selfie_switch);
        Camera back = cam().getCamera();
        // Each press moves the back camera's flash one step through on, off and auto, in that
        // order.
        for (String mode : new String[]{"on", "off", "auto"}) {
            click(R.id.btn_selfie_flash);
            assertEquals(mode, back.getParameters().getFlashMode());
        }
        // Back on the front camera, two flash presses make a capture light the screen: the
        // fill-light view shows and window brightness goes to 1.
        click(R.id.btn_selfie_switch);
        click(R.id.btn_selfie_flash);
        click(R.id.btn_selfie_flash);
        // performClick without idle, so the fill-light state is checked before any posted work
        // runs.
        v(R.id.btn_capture_photo).performClick();
        assertEquals(View.VISIBLE, v(R.id.view_filllight_use).getVisibility());
        assertEquals(1f, act.getWindow().getAttributes().screenBrightness, 0f);
    }

    @Test
    public void autoFlashLeavesTheScreenDarkInABrightRoom() {
        SensorManager sm = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
        // The light sensor is added before start() so that the activity can register a listener
        // for it.
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf(sm).addSensor(light);
        start();
        // With a reading of 100 the capture goes straight to the photo: the fill light stays
        // invisible and the camera is already taking the picture.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[]{100f}).build());
        v(R.id.btn_capture_photo).performClick();
        assertEquals(View.INVISIBLE, v(R.id.view_filllight_use).getVisibility());
        assertTrue(cam().getIsTakingPhoto());
    }

    @Test
    public void settingsTakeEffectPersistAndCorrectFaceTurnsThePreview() throws Exception {
        start();
        // The front camera opens with the preview at 270.
        assertEquals(Rotation.ROTATION_270, renderer().rotation);
        click(R.id.btn_selfie_setting);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Correct face stores 90 as the front camera rotation, and the preview turns to NORMAL at
        // once.
        popup.getContentView().findViewById(R.id.setting_correct_face).performClick();
        assertEquals(90, CameraPrefs.getInt(CameraPrefs.KEY_FRONT_CAMERA_ROTATION, ctx, 0));
        assertEquals(Rotation.NORMAL, renderer().rotation);
        click(R.id.btn_selfie_setting);
        View panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // All three start off, per the false defaults read below, so one click each turns them on.
        for (int id : new int[]{R.id.setting_delay, R.id.setting_tap_capture, R.id.setting_intelligent_beauty}) {
            panel.findViewById(id).performClick();
        }
        assertTrue(CameraPrefs.getBoolean(CameraPrefs.KEY_DELAY_CAPTURE, ctx, false));
        assertTrue(CameraPrefs.getBoolean(CameraPrefs.KEY_TAP_SCREEN_CAPTURE, ctx, false));
        assertTrue(CameraPrefs.getBoolean(CameraPrefs.KEY_INTELLIGENT_BEAUTY, ctx, false));
        // With tap-to-capture and delay both on, a tap shows the countdown overlay. Three seconds
        // later the photo is saved and returned.
        JpegCamera.tap(cam(), 100, 100);
        assertEquals(View.VISIBLE, v(R.id.refect_touch_container).getVisibility());
        later(3000);
        awaitEnd();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // A full teardown, so the next start() builds a new activity that has only the stored
        // preferences to go on.
        controller.pause().stop().destroy();
        start();
        click(R.id.btn_capture_photo); // the stored delay holds: a countdown, no photo yet
        assertEquals(View.VISIBLE, v(R.id.refect_touch_container).getVisibility());
        assertFalse(cam().getIsTakingPhoto());
    }

    @Test
    public void tabsByTapFlingAndSwipeSetAndClearTheFilter() {
        start();
        // Tab 1 shows the filter list.
        tab(1);
        assertEquals(View.VISIBLE, v(R.id.cam_filter_container).getVisibility());
        View settings = v(R.id.btn_selfie_setting);
        int[] at = new int[2];
        settings.getLocationInWindow(at);
        // Taps the centre of the settings button in window coordinates through the decor view. The
        // popup opens even while the filter panel is shown.
        JpegCamera.tap(act.getWindow().getDecorView(), at[0] + settings.getWidth() / 2f, at[1] + settings.getHeight() / 2f);
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // Filter items carry their name as a tag. Picking one applies it at level 0.8 and stores
        // its name.
        v(R.id.cam_filter_container).findViewWithTag("Warm").performClick();
        assertEquals(BEAUTYCAM_FILTER_WARM, renderer().filterType);
        assertEquals(0.8f, renderer().filterLevel, 0f);
        assertEquals("Warm", CameraPrefs.getString(CameraPrefs.KEY_FILTER_NAME, ctx, ""));
        // A leftward swipe across the preview, from x 250 to 30, moves to the Makeup tab. That
        // clears the filter, stores the tab and shows a dialog.
        swipe(cam(), 100, 250, 30);
        assertNull(renderer().filterType);
        assertEquals("Makeup", CameraPrefs.getString(CameraPrefs.KEY_TAB_GROUP, ctx, ""));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // A rightward swipe near the top of the capture container goes back to the filter tab, and
        // the stored Warm filter returns.
        swipe(v(R.id.selfie_capture_container), 2, 5, 300);
        assertEquals(BEAUTYCAM_FILTER_WARM, renderer().filterType);
        // Tab 0 runs with no filter.
        tab(0);
        assertNull(renderer().filterType);
    }

    @Test
    public void switchCameraFocusAndGalleryPick() {
        start();
        // From the front camera one switch opens camera id 0 and hides the switch overlay.
        click(R.id.btn_selfie_switch);
        assertFalse(cam().isFrontFacing());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.GONE, v(R.id.view_switchcam_use).getVisibility());
        Camera back = cam().getCamera();
        JpegCamera.withoutAutoFocus(back);
        // A tap shows the focus indicator and asks the back camera to focus. The callback result
        // hides the indicator.
        JpegCamera.tap(cam(), 100, 120);
        assertEquals(View.VISIBLE, v(R.id.img_touch_focus).getVisibility());
        assertTrue(shadowOf(back).hasRequestedAutoFocus());
        shadowOf(back).invokeAutoFocusCallback(true, back);
        assertEquals(View.INVISIBLE, v(R.id.img_touch_focus).getVisibility());
        // The gallery pick result is handed straight back as this activity's result.
        click(R.id.btn_capture_swipeface);
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(picked, shadowOf(act).getResultIntent().getData());
    }

    @Test
    public void captureIsRefusedWhileASaveRuns() throws Exception {
        // A write into a named pipe blocks until a reader opens it. Saving to the pipe therefore
        // keeps the save manager busy before the activity opens.
        File fifo = new File(ctx.getCacheDir(), "fifo");
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        ImageSaveManager.getInstance().saveBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), fifo.getPath(), true, null);
        start();
        click(R.id.btn_capture_photo);
        // While the save is pending, a capture press takes no photo.
        assertFalse(cam().getIsTakingPhoto());
        // Opening the pipe for reading unblocks the pending write. The loop then waits up to 1 s
        // for the manager to become idle.
        new FileInputStream(fifo).close();
        for (int i = 0; i < 100 && !ImageSaveManager.getInstance().isIdle(); i++) Thread.sleep(10);
        click(R.id.btn_capture_photo);
        assertTrue(cam().getIsTakingPhoto());
    }

    @Test
    public void lastTabIsRestoredAndTheCorrectFaceTipShownOnce() {
        start();
        tab(2);
        // Tab 2 opens a dialog, which is cancelled here.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancle).performClick();
        controller.pause().stop().destroy();
        start();
        later(600);
        // After the restart, the tab at index 2 is restored and highlighted yellow. Its dialog is
        // not shown again.
        assertEquals(Color.YELLOW, ((TextView) ((ViewGroup) v(R.id.tab_group_list)).getChildAt(2)).getCurrentTextColor());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
