// The camera is the real android.hardware.Camera. GL rendering is a stand-in (unnamed.GLRenderer draws nothing),
// so the preview frames are not drawn; sizes, flash, focus, rotation and capture are real.
package jp.co.cyberagent.android.gpuimage.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.Rotation;
import unnamed.GLRenderer;

/**
 * Holds at most one Camera. openCamera picks and opens it, configure sets sizes and focus once the
 * screen size is known, and releaseCamera stops and frees it. Callers give the size through
 * initCameraPreviewSize and pair pauseAll and resumeAll with the host's pause and resume. They
 * call startPreview themselves, because opening never starts the preview. Facing, sound, the
 * focus-move callback and the auto-focus choice live in fields and are applied again on the next
 * open.
 */
public class CameraGLSurfaceView extends GLSurfaceView {

    /**
     * onCaptureStart comes right before the capture request. onPictureTaken comes later with the
     * JPEG bytes.
     */
    public interface CaptureCallback {
        void onPictureTaken(byte[] data);
        void onCaptureStart(boolean isFrontFacing);
        void a(Bitmap bmp);
    }

    public enum EnumCameraCaptureState { STATE_TAKE_PHOTO, STATE_CONTINUOUS_PHOTO }

    public enum EnumPreviewRatio { Ratio_none }

    /**
     * Setters here and in subclasses write straight into this object's fields. With
     * RENDERMODE_WHEN_DIRTY, a change takes effect only after requestRender.
     */
    protected final GLRenderer renderer = new GLRenderer();
    private Camera camera;
    private Camera.CameraInfo cameraInfo;
    private Camera.Size pictureSize;
    private boolean frontFacing = true;
    private int screenWidth, screenHeight, previewWidth, previewHeight;
    private boolean useAutoFocus, soundOn = true, takingPhoto;
    private Camera.AutoFocusMoveCallback autoFocusMoveCallback;
    private CaptureCallback captureCallback;
    private EnumCameraCaptureState captureState = EnumCameraCaptureState.STATE_TAKE_PHOTO;

    public CameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The GLES 2 context version is set before setRenderer, as GLSurfaceView requires.
        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    private void openCamera() {
        int count = Camera.getNumberOfCameras();
        // Does nothing while a camera is open, so calling resumeAll after initCameraPreviewSize
        // does not open a second one.
        if (camera != null || count == 0) return;
        int id = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop runs from the highest index down and overwrites id, so the lowest index with
        // the wanted facing wins. For example, with 0 back, 1 front and 2 front, a front request
        // opens 1. With no match, id stays 0.
        for (int i = count - 1; i >= 0; i--) {
            Camera.getCameraInfo(i, info);
            if ((info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) == frontFacing) id = i;
        }
        Camera.getCameraInfo(id, info);
        try {
            camera = Camera.open(id);
        } catch (RuntimeException e) {
            // An open failure leaves camera null, and every public method checks for null first.
            Log.e("CameraGLSurfaceView", "open camera " + id, e);
            return;
        }
        cameraInfo = info;
        // Set from the camera actually opened. With one back camera, switchCamera asks for front,
        // falls back to id 0 and resets this to false.
        frontFacing = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) camera.enableShutterSound(soundOn);
        if (autoFocusMoveCallback != null) camera.setAutoFocusMoveCallback(autoFocusMoveCallback);
        configure();
    }

    /** Preview: the supported size nearest the screen's aspect (largest on a tie); picture: the same for the preview's. */
    private void configure() {
        // A width of 0 means no size has been given yet. initCameraPreviewSize runs configure
        // again later.
        if (camera == null || screenWidth == 0) return;
        Camera.Parameters p = camera.getParameters();
        // Long side over short side, so portrait and landscape numbers agree: 1080x1920 gives
        // 1.778.
        Camera.Size s = nearest(p.getSupportedPreviewSizes(), (float) Math.max(screenWidth, screenHeight) / Math.min(screenWidth, screenHeight));
        p.setPreviewSize(s.width, s.height);
        // The picture size matches the chosen preview's ratio, so a photo frames like the preview.
        // For example, a 1280x720 preview asks for a 16:9 picture.
        Camera.Size pic = nearest(p.getSupportedPictureSizes(), (float) s.width / s.height);
        p.setPictureSize(pic.width, pic.height);
        List<String> focus = p.getSupportedFocusModes();
        // Continuous-picture focus is set only if setUseAutoFocus(true) came first and the camera
        // supports it. Otherwise the current mode is left alone.
        if (useAutoFocus && focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        camera.setParameters(p);
        previewWidth = s.width;
        previewHeight = s.height;
        pictureSize = pic;
    }

    /**
     * sizes must not be empty. Ratios within 0.01 of each other count as a tie, and the larger
     * area wins a tie. For target 1.778 with 1280x720, 1920x1080 and 1440x1080, 1920x1080 wins: it
     * ties 1280x720 and is larger, while 1440x1080 (1.333) is further off.
     */
    private static Camera.Size nearest(List<Camera.Size> sizes, float ratio) {
        Camera.Size best = sizes.get(0);
        for (Camera.Size s : sizes) {
            float d = Math.abs((float) s.width / s.height - ratio), bd = Math.abs((float) best.width / best.height - ratio);
            if (d < bd - 0.01f || (d < bd + 0.01f && s.width * s.height > best.width * best.height)) best = s;
        }
        return best;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The preview is stopped before release, and the field is nulled so openCamera can run
            // again.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void initCameraPreviewSize(int screenWidth, int screenHeight) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // If a camera is open, only its sizes and focus are set again for the new screen.
        if (camera == null) openCamera(); else configure();
    }

    public void pauseAll() {
        onPause();
        releaseCamera();
    }

    public void resumeAll() {
        onResume();
        openCamera();
    }

    public void switchCamera() {
        releaseCamera();
        // Flips the wanted facing between release and reopen, then starts the preview of the new
        // camera.
        frontFacing = !frontFacing;
        openCamera();
        startPreview();
    }

    public void startPreview() {
        if (camera != null) camera.startPreview();
    }

    public void stopPreview() {
        if (camera != null) camera.stopPreview();
    }

    /** Focus once, then cb is told: a camera without auto focus reports success at once. */
    public void autoFocus(Camera.AutoFocusCallback cb) {
        if (camera != null) camera.autoFocus(cb);
    }

    public void takePhoto() {
        if (camera == null) return;
        // Only setIsTakingPhoto clears this flag, so the caller resets it when the capture is
        // done. Only the JPEG callback is passed on.
        takingPhoto = true;
        if (captureCallback != null) captureCallback.onCaptureStart(frontFacing);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera c) {
                if (captureCallback != null) captureCallback.onPictureTaken(data);
            }
        });
    }

    public ArrayList<String> getFlashLightList() {
        List<String> modes = camera == null ? null : camera.getParameters().getSupportedFlashModes();
        // Returns an empty list while closed or when the camera reports no flash modes.
        return modes == null ? new ArrayList<String>() : new ArrayList<String>(modes);
    }

    public void setCameraFlashlight(String mode) {
        if (camera == null) return;
        Camera.Parameters p = camera.getParameters();
        // Applied at once but not stored, so a reopened camera does not get this mode back.
        p.setFlashMode(mode);
        camera.setParameters(p);
    }

    /** Whether the camera focuses by itself: the continuous-picture mode is the one in use. */
    public boolean getSupportAutoFocus() {
        // True only when configure chose continuous-picture focus for the open camera.
        return camera != null && Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(camera.getParameters().getFocusMode());
    }

    /**
     * Stored on the renderer, then one redraw is requested.
     */
    public void setRotation(Rotation rotation, boolean flipHorizontal, boolean flipVertical) {
        renderer.rotation = rotation;
        renderer.flipHorizontal = flipHorizontal;
        renderer.flipVertical = flipVertical;
        requestRender();
    }

    public void setSoundOn(boolean on) {
        soundOn = on;
        // Stored in soundOn so the next openCamera applies it. The device call exists only from
        // API 17.
        if (camera != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) camera.enableShutterSound(on);
    }

    public void setAutoFocusCallBack(Camera.AutoFocusMoveCallback cb) {
        autoFocusMoveCallback = cb;
        // Kept in a field so openCamera sets it on every camera opened later.
        if (camera != null) camera.setAutoFocusMoveCallback(cb);
    }

    public void setUseAutoFocus(boolean use) { useAutoFocus = use; }
    public void setCameraCaptureCallBack(CaptureCallback cb) { captureCallback = cb; }
    public void setCaptureState(EnumCameraCaptureState state) { captureState = state; }
    public EnumCameraCaptureState getCaptureState() { return captureState; }
    /** Ratio_none, the only ratio: the preview keeps the size configure() picks. */
    public void setPreviewRatio(EnumPreviewRatio ratio) { }
    public void setIsTakingPhoto(boolean taking) { takingPhoto = taking; }
    public boolean getIsTakingPhoto() { return takingPhoto; }
    public boolean isFrontFacing() { return frontFacing; }
    public Camera getCamera() { return camera; }
    /**
     * Null while closed, even though the last info stays in the field.
     */
    public Camera.CameraInfo getCameraInfo() { return camera == null ? null : cameraInfo; }
    /**
     * Set by the last configure. Null before the first configure, and kept after release.
     */
    public Camera.Size getTakePicSize() { return pictureSize; }
    /**
     * 0 until the first configure. The last values are kept after release.
     */
    public int getPreviewWidth() { return previewWidth; }
    public int getPreviewHeight() { return previewHeight; }
    public GLSurfaceView.Renderer getRender() { return renderer; }
}
