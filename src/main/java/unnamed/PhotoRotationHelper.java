/*
 * Combines the display rotation with the sensor orientation of the first camera facing the
 * requested way. Returns 0 when no such camera exists.
 */
package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;

/** Degrees that turn a captured picture upright for the current display rotation. */
public class PhotoRotationHelper {

    public static int getRotation(boolean isFrontFacing, Activity activity) {
        int degrees = 0;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int facing = isFrontFacing ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                // Front cameras add the display rotation and back cameras subtract it. A back
                // sensor at 90 with the display at 0 gives 90, and a front sensor at 270 with the
                // display at 90 gives 0.
                return isFrontFacing ? (info.orientation + degrees) % 360 : (info.orientation - degrees + 360) % 360;
            }
        }
        return 0;
    }
}
