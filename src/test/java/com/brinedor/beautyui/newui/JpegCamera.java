/*
 * Test shadow for android.hardware.Camera: it registers a back and a front camera, answers
 * takePicture with whatever bytes the static jpeg holds, and offers helpers to limit focus modes
 * and to tap a view. Tests set jpeg and call addCameras before the activity opens a camera.
 */
package com.brinedor.beautyui.newui;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * The device for the camera tests: a back and a front camera whose picture is {@link #jpeg}, handed back on the main
 * looper; and a tap on a camera screen.
 */
@Implements(Camera.class)
public class JpegCamera extends ShadowCamera {
    /**
     * Read when the callback runs, not when takePicture is called, so a test can change it between
     * capture and delivery.
     */
    public static byte[] jpeg;

    @Implementation
    protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, final Camera.PictureCallback cb) {
        // Posting delivers the picture only when the main looper is idled, as a real camera
        // answers later; the shutter and raw callbacks are never called and the camera argument is
        // null.
        new Handler(Looper.getMainLooper()).post(() -> cb.onPictureTaken(jpeg, null));
    }

    /** A 64x48 JPEG of one colour, as the camera hands it back. */
    public static byte[] solid(int color) {
        Bitmap bmp = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static void addCameras() {
        // Id 0 is the back camera mounted at 90 degrees, id 1 the front one at 270, which the
        // capture test's turn and mirror depend on.
        add(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        add(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    /** A camera that focuses only when asked ("auto"), as a back camera without continuous focus does. */
    public static void withoutAutoFocus(Camera camera) {
        Camera.Parameters p = camera.getParameters();
        ((ShadowCamera.ShadowParameters) Shadow.extract(p)).setSupportedFocusModes("auto");
        camera.setParameters(p);
    }

    /** A finger down and up 50 ms later on the view, then 400 ms of the main looper. */
    public static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Up at the same point 50 ms later counts as a tap, not a drag or long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private static void add(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }
}
