/*
 * Runs a photo-capture screen on top of a beauty camera GL view. When the view is created it binds
 * the views, reads the sound and tap-to-capture preferences and sizes the preview for full-screen
 * photos. Shutter presses, screen taps and the timer all lead to takePhotoNow; the camera view
 * then calls onCaptureStart, which may light the front fill view, and onPictureTaken with the
 * picture bytes, which are saved to a file and handed to the host activity through CaptureHost.
 * onPause and onResume stop and restart the preview, the light sensor, the rotation and the flash
 * state. Most callbacks post work to the UI thread through getActivity(), so they expect the
 * fragment to be attached.
 */
package com.brinedor.tiezhicam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.EGL14;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import camera.video.msqrd.face.swap.stickers.R;

import com.crashlytics.android.Crashlytics;
import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.CameraGLSurfaceView;

import unnamed.CameraCallbacks;
import unnamed.CaptureHost;
import unnamed.GLRenderer;
import unnamed.MuxerEncoder;
import unnamed.VideoRecorder;
import unnamed.AppConfig;
import unnamed.CameraPrefs;
import unnamed.DensityUtils;
import unnamed.ImageSaveManager;
import unnamed.Encoder;
import unnamed.StorageFiles;

/**
 * bindListeners registers this fragment as the camera view's capture callback, so the overridden
 * capture methods below are called by that view.
 */
public class VideoStickerCaptureFragment extends Fragment implements
        CameraCallbacks.Callback,
		CameraGLSurfaceView.CaptureCallback {
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
    private static final int[] cameraModes = { 1, 0, 5, 7, 6 };

    private int screenWidth;
    private int screenHeight;

    private SensorManager sensorManager;
    private Sensor lightSensor;

    private GestureDetector gestureDetector;

    private boolean takingPhotoFlag;

    private ImageView shutterEffectView;

    /**
     * Set true in onResume and false in onPause, and starts as true.
     */
    boolean resumed = true;

    private ImageView faceRectView;
    private CaptureHost photoListener = null;
    private BeautyCameraGLSurfaceView cameraView;
    private View fillLightView;
    private FrameLayout previewLayout ;
    private FrameLayout bottomContainer;
    private VideoStickerCaptureContainer captureContainer;
    private VideoStickerTopContainer topContainer;
    private View switchCamView;

    /**
     * When true, both shutter presses and capture taps run startCountdown instead of capturing at
     * once.
     */
    private boolean timerEnabled = false;
    /**
     * Read from preferences in initCameraParams, default false; when true, a confirmed single tap
     * on the preview captures a photo instead of placing a focus marker.
     */
    private boolean touchTakePhoto = false;

    private ImageView focusView;
    private ImageView countdownView;
    private FrameLayout touchContainer;

    /**
     * For the back camera this is a position in the camera view's flash-mode list; for the front
     * camera it is 0 auto, 1 off or 2 on. It is kept across pauses and applied again by onResume
     * through setFlashMode.
     */
    private int flashIndex = 0 ;

    /**
     * Sent to the host with every image. onResume also reads it: the preview filter is kept only
     * in CAPTURE_FILTER, and the fill view is left alone only in CAPTURE_MAKEUP.
     */
    private EnumTakePhotoState captureMode = EnumTakePhotoState.CAPTURE_BEAUTY;

    /**
     * The stored rotation offset for the current camera facing plus computeRotation, which
     * onResume maps to a Rotation.
     */
    private int rotationDegrees = 0;

    SensorEventListener lightListener;
    /**
     * Latest light sensor value, read by onCaptureStart for front auto flash. It starts at 0, so
     * before the first reading auto mode counts as dark.
     */
    private float lightLevel;

    private boolean autoFlag = false;
    private boolean swipeLocked = false;
    /**
     * Passed to the camera view in initCameraParams and to the host with every image.
     */
    private float softenLevel = 0.7f;

    private FrameLayout waitingContainer;

    /**
     * Sent to the host with every image; it is never changed from the empty string here.
     */
    private String locationText = "";

    private boolean pendingFlag = false;

    private VideoRecorder videoRecorder = null;

    protected boolean enabledFlag = true;
    protected boolean activeFlag = false;

    private long lastTimestamp = 0L;


    /**
     * The mode value that travels with each image to the host and decides what onResume clears.
     */
    public enum EnumTakePhotoState {
        CAPTURE_NONE,CAPTURE_BEAUTY,CAPTURE_FILTER,CAPTURE_MAKEUP,CAPTURE_MAGIC,
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity does not implement CaptureHost, the exception is logged to Crashlytics
        // and photoListener stays null, so every host call guarded by a null check is skipped.
        try {
            photoListener = (CaptureHost) activity;
        } catch (ClassCastException e) {
            Crashlytics.logException(e);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.videosticker_fragment_capture, container, false);
        // A clickable root consumes touches that no child handles, so they do not reach views
        // behind the fragment.
        view.setClickable(true);
		// bindViews must run first, because bindListeners and initCameraParams both use the fields
		// it sets.
		bindViews(view);
		bindListeners();
        initCameraParams();
        return view;
    }

	private void bindViews(View view) {
        shutterEffectView = (ImageView) view.findViewById(R.id.imageview_takephoto_tip);
        cameraView = (BeautyCameraGLSurfaceView) view.findViewById(R.id.cameraPreview_surfaceView);
        ((ActivityCameraNew) getActivity()).setCameraView(cameraView);
        bottomContainer = (FrameLayout) view.findViewById(R.id.selfie_capture_layout);
        captureContainer = (VideoStickerCaptureContainer) view.findViewById(R.id.selfie_capture_container);
        topContainer = (VideoStickerTopContainer) view.findViewById(R.id.selfie_top_container);
        previewLayout = (FrameLayout) view.findViewById(R.id.cameraPreview_afl);
        switchCamView = view.findViewById(R.id.view_switchcam_use);
        faceRectView = ( ImageView ) view.findViewById(R.id.find_face_rect);
        focusView = (ImageView) view.findViewById(R.id.img_touch_focus);
        touchContainer = (FrameLayout) view.findViewById(R.id.refect_touch_container);
        countdownView = (ImageView) view.findViewById(R.id.delay_image_view);
        fillLightView = view.findViewById(R.id.view_filllight_use);

        waitingContainer = (FrameLayout) view.findViewById(R.id.waittingContainer);

        // This only registers a layout listener; the actual sizing happens later, once the camera
        // has chosen a preview size.
        layoutPreview();
	}

    private void initCameraParams() {
        // Sound defaults to on when the preference was never set.
        boolean isSoundOn = CameraPrefs.getBoolean(CameraPrefs.KEY_SOUND_ON, VideoStickerCamApplication.context, true);
        touchTakePhoto = CameraPrefs.getBoolean(CameraPrefs.KEY_TAP_SCREEN_CAPTURE, VideoStickerCamApplication.context, false);
        cameraView.setSoundOn(isSoundOn);
        gestureDetector = new GestureDetector(VideoStickerCamApplication.context, gestureListener);
		cameraView.setSoftenLevel(softenLevel);
        cameraView.setUseAutoFocus(true);
        // Camera.AutoFocusMoveCallback exists only from API 16, so older devices get no
        // moving-focus marker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cameraView.setAutoFocusCallBack(new Camera.AutoFocusMoveCallback() {
                @Override
                public void onAutoFocusMoving(boolean start,Camera camera) {

                    if (start){
                        // With bCenter true the 0,0 is ignored and the marker blinks wherever it
                        // was last placed.
                        showFocusAt(0,0,true);
                    }else{
                        focusView.setVisibility(View.INVISIBLE);
                        focusView.clearAnimation();
                    }
                }
            });
        }
        readScreenSize();
        Log.e("CameraGLSurfaceView", "initCaptureParam begin");
        // Sets up photo mode with the display size read just above; if the activity was null, both
        // sizes are still 0.
        setCaptureStateAndSize(screenWidth,screenHeight,CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO);
    }

    /**
     * Stores the default display's size in pixels for the current rotation; with no activity the
     * fields keep their old values.
     */
    private void readScreenSize() {
        if (getActivity() != null) {
            WindowManager windowManager = getActivity().getWindowManager();
            Display display = windowManager.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }

    /**
     * The capture state is always set, but the preview ratio and size are reset only for the two
     * photo states; other states keep the current preview. Nothing happens while cameraView is
     * null.
     */
    public void setCaptureStateAndSize(int nScreenWidth,int nScreenHeight,CameraGLSurfaceView.EnumCameraCaptureState state ) {
        if (cameraView != null) {
            cameraView.setCaptureState(state);
            if (state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO || state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO) {
                cameraView.setPreviewRatio(CameraGLSurfaceView.EnumPreviewRatio.Ratio_none);
                cameraView.initCameraPreviewSize(nScreenWidth, nScreenHeight);
            }
        }
    }

    private void bindListeners() {
        captureContainer.setListener(captureListener);
        topContainer.setListener(topBarListener);
        cameraView.setCameraCaptureCallBack(this);
        // Preview touches feed the gesture detector, while touches on the capture container are
        // handled by the swipe listener.
        cameraView.setOnTouchListener(previewTouchListener);
		captureContainer.setOnTouchListener(captureTouchListener);
    }
	
    private void clearFilter(BeautyCameraGLSurfaceView cameraView) {
        // Called from onResume when captureMode is not CAPTURE_FILTER, so only that mode keeps its
        // filter across a pause.
        if ( cameraView != null ) {
            cameraView.setFilterType(null);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
        // Camera work is paused before the sensor listener is removed; cameraView is null only if
        // onCreateView never ran.
        if ( cameraView != null )
            cameraView.pauseAll();

        unregisterLightSensor();
        // A countdown ends with the pause; onResume hides its overlay.
        uiHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        resumed = true;
        // Registered again on each resume, because onPause unregisters it.
        registerLightSensor();
        // Unlike onPause, this does not check cameraView for null, so it relies on onCreateView
        // having bound it.
        cameraView.resumeAll();

        cameraView.startPreview();

        // Each camera facing has its own stored rotation offset, and both default to 0.
        if ( cameraView.isFrontFacing() )
            rotationDegrees = CameraPrefs.getInt(CameraPrefs.KEY_FRONT_CAMERA_ROTATION, VideoStickerCamApplication.context, 0);
        else
            rotationDegrees = CameraPrefs.getInt(CameraPrefs.KEY_BACK_CAMERA_ROTATION, VideoStickerCamApplication.context, 0);

        // Example: a front camera with sensor orientation 270 and display ROTATION_0 makes
        // computeRotation return 270; with a stored offset of 0 the total is 270, which maps to
        // ROTATION_270.
        rotationDegrees += computeRotation();

        Rotation newRotation = Rotation.NORMAL;
        // Any remainder other than 90, 180 or 270, including 0 and values that are not multiples
        // of 90, keeps Rotation.NORMAL.
        switch (rotationDegrees % 360) {
            case 90:
                newRotation = Rotation.ROTATION_90;
                break;
            case 180:
                newRotation = Rotation.ROTATION_180;
                break;
            case 270:
                newRotation = Rotation.ROTATION_270;
                break;
        }
        cameraView.setRotation(newRotation, cameraView.isFrontFacing(), false);

        // Clears the taking-photo flag so a capture cut short by the pause does not block
        // takePhotoNow afterwards.
        cameraView.setIsTakingPhoto(false);

        if ( captureMode != EnumTakePhotoState.CAPTURE_FILTER ) {
            clearFilter(cameraView);
        }

        if ( captureMode != EnumTakePhotoState.CAPTURE_MAKEUP ) {
            fillLightView.setVisibility(View.INVISIBLE);
        }

        // Applies the kept flash index again, which restores both the top-bar icon and, for the
        // back camera, the camera's flash mode.
        setFlashMode(flashIndex);

		// Hides the touch overlay that startCountdown shows, because the countdown was cancelled
		// by onPause.
		touchContainer.setVisibility(View.INVISIBLE);

    }

    /**
     * Returns the preview rotation in degrees from the camera's sensor orientation and the display
     * rotation. For the front camera the two are added; for the back camera the display rotation
     * is subtracted. Example: a back camera at 90 on a display at 90 gives (90 - 90 + 360) % 360 =
     * 0. With no activity the result is 0; with no camera view or camera info it is 1.
     */
    public int computeRotation() {
        if(getActivity() == null)
            return 0;
        int screenOrientationNum = 0;
        // getRotation returns one of the four Surface constants, so the switch below always sets
        // one of 0, 90, 180 or 270.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                screenOrientationNum = 0;
                break;
            case Surface.ROTATION_90:
                screenOrientationNum = 90;
                break;
            case Surface.ROTATION_180:
                screenOrientationNum = 180;
                break;
            case Surface.ROTATION_270:
                screenOrientationNum = 270;
                break;
        }
        int mCameraRotatePro = 1;
        if (cameraView != null) {
            Camera.CameraInfo info = cameraView.getCameraInfo();
            if(info != null) {
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    // The front camera is mirrored, so its rotation moves the opposite way from
                    // the back camera's.
                    mCameraRotatePro = (info.orientation + screenOrientationNum) % 360;
                } else {
                    mCameraRotatePro = (info.orientation - screenOrientationNum + 360) % 360;
                }
            }
        }
        return mCameraRotatePro;
    }


    // shows 3, 2, 1 one second apart, then takes the photo and hides the counter
    private void startCountdown() {

        // The touch overlay stays visible after the countdown; resetAfterCapture or onResume hides
        // it.
        touchContainer.setVisibility(View.VISIBLE);
        countdownView.setVisibility(View.VISIBLE);

        // Resetting this shared counter makes the first run show the 3 image.
        countdownStep = 1;
        // Trace: at 0 s step 1 shows 3, at 1 s step 2 shows 2, at 2 s step 3 shows 1, at 3 s step
        // 4 captures, and at 4 s step 5 hides the counter. The counter then becomes 6, so nothing
        // more is posted.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                switch (countdownStep) {
                    case 1:
                        countdownView.setBackgroundResource(R.drawable.gr_counter3);
                        break;
                    case 2:
                        countdownView.setBackgroundResource(R.drawable.gr_counter2);
                        break;
                    case 3:
                        countdownView.setBackgroundResource(R.drawable.gr_counter1);
                        break;
                    case 4:
                        takePhotoNow();
                        break;
                    default:
                        countdownView.setVisibility(View.INVISIBLE);
                }
                countdownStep++;
                if (countdownStep <= 5)
                    uiHandler.postDelayed(this, 1000);
            }
        };

        // post instead of postDelayed, so the 3 appears at once.
        uiHandler.post(r);
    }


    /**
     * For the front camera only the top-bar icon changes, from the fixed 0, 1, 2 meaning. For the
     * back camera the list entry at the index sets both the icon and the camera's flash mode.
     * Entry names other than auto, off, on and torch change nothing.
     */
    public void setFlashMode( int i ) {

        ArrayList<String> flashLightList = cameraView.getFlashLightList();

        if (cameraView.isFrontFacing()) {
            switch (i) {
                case 0:
                    topContainer.setFlashState(0, R.drawable.btn_flash_auto);
                    break;
                case 1:
                    topContainer.setFlashState(0, R.drawable.btn_flash_off);
                    break;
                case 2:
                    topContainer.setFlashState(0, R.drawable.btn_flash_on);

                    break;
            }
        } else if (!cameraView.isFrontFacing()) {
			// An index past the end of the list, for example 2 kept from the front camera when the
			// back list has two entries, leaves the flash state as it was.
			if ( i < flashLightList.size() ) {
				if (flashLightList.get(i).equals("auto")) {
					topContainer.setFlashState(0, R.drawable.btn_flash_auto);
					cameraView.setCameraFlashlight("auto");
				}
				if (flashLightList.get(i).equals("off")) {
					topContainer.setFlashState(0, R.drawable.btn_flash_off);
					cameraView.setCameraFlashlight("off");
				}
				if (flashLightList.get(i).equals("on")) {
					topContainer.setFlashState(0, R.drawable.btn_flash_on);
					cameraView.setCameraFlashlight("on");
				}
                if (flashLightList.get(i).equals("torch")) {
                    // Torch has no icon of its own and shows the same icon as on.
                    topContainer.setFlashState(0, R.drawable.btn_flash_on);
                    cameraView.setCameraFlashlight("torch");
                }
            }

        }


    }


    /**
     * Only message 3 is handled; its obj must be a Boolean, which is unboxed into takingPhotoFlag.
     */
    public class CaptureHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3: {
                    takingPhotoFlag = (Boolean) msg.obj;
                }
                break;
            }
        }

    }

    private CaptureHandler captureHandler = new CaptureHandler();


    private VideoStickerCaptureContainer.Listener captureListener = new VideoStickerCaptureContainer.Listener() {
        @Override
        public void onOptionSelected(boolean isselected) {

        }

        @Override
        public void onModeSelected(boolean isselected) {

        }

        @Override
        public void onTakePhotoClicked() {

            // Both this path and tap-to-capture in onSingleTapConfirmed choose between the timer
            // and an immediate capture the same way.
            if ( timerEnabled) {
                startCountdown();
            } else {
                takePhotoNow();
            }

        }

        @Override
        public void onAlbumClicked() {
            if ( photoListener != null ) {
                photoListener.openAlbum();
            }

        }

        @Override
        public void onMenuClicked() {

        }

        @Override
        public void onBackClicked() {

        }
    };


    private VideoStickerTopContainer.Listener topBarListener = new VideoStickerTopContainer.Listener() {
        @Override
        public void onFlashClicked() {
            // A back camera with flash modes steps through its list and wraps around. For example,
            // with three modes, index 2 becomes 3 % 3 = 0.
            if (cameraView.getFlashLightList().size() != 0 && !cameraView.isFrontFacing()) {
                flashIndex++;
                flashIndex = flashIndex % cameraView.getFlashLightList().size();
                // Keeps the top bar's stored index in step with the mode applied just after.
                topContainer.setFlashFlag(flashIndex);
                setFlashMode(flashIndex);
            } else if ((cameraView.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO
                    || cameraView.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO)
                    && cameraView.isFrontFacing()) {
                // front camera: auto, off and on
                flashIndex++;
                // Front indices are 0 auto, 1 off, 2 on; the front branch of setFlashMode only
                // changes the icon, and the light itself is the fill view shown by onCaptureStart(boolean).
                flashIndex = flashIndex % 3;
                setFlashMode(flashIndex);
            }
        }

        @Override
        public void onSwitchCameraClicked() {
            // The switch indicator is shown before the host switches cameras; the focus marker is
            // hidden as well.
            switchCamView.setVisibility(View.VISIBLE);
            hideFocus();
            if ( photoListener != null ) {
                photoListener.onSwitchCamera();
            }
        }

        @Override
        public void onMoreClicked() {

        }
    };


    /**
     * Ignored while the camera view reports a capture in progress. The shutter flicker started
     * here runs until onPictureTaken hides it.
     */
    private void takePhotoNow() {
        if(!cameraView.getIsTakingPhoto()) {
            showShutterEffect();
            cameraView.takePhoto();
        }
    }

    /**
     * Shown by onPictureTaken while the picture is saved, and hidden by handleCameraClosed.
     */
    private void showWaiting() {
        if ( waitingContainer != null )
        waitingContainer.setVisibility(View.VISIBLE);
    }

    private void hideWaiting() {
        if ( waitingContainer != null )
            waitingContainer.setVisibility(View.GONE);
    }

    /**
     * Clears the camera view's capture flag so takePhotoNow accepts the next press, and hides the
     * countdown overlay.
     */
    private void resetAfterCapture() {
        cameraView.setIsTakingPhoto(false);
        touchContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Used when saving fails or no storage path exists. On the UI thread it finishes the activity
     * if the camera is gone. Otherwise it restarts the preview that onPictureTaken stopped, hides
     * the fill view, resets the capture state and hides the waiting view.
     */
    private void handleCameraClosed() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (cameraView.getCamera() == null) {
                    getActivity().finish();
                } else {
                    cameraView.startPreview();
                    fillLightView.setVisibility(View.INVISIBLE);
                    resetAfterCapture();

                    hideWaiting();
                }

            }
        });
    }


    /**
     * These are static, so all instances share them. They start as NaN, and any difference with
     * NaN fails both 50-pixel comparisons, so neither swipe branch runs before the first down
     * event.
     */
    static float touchDownX = Float.NaN;
    static float touchDownY = Float.NaN;

    private View.OnTouchListener captureTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    // A horizontal move of more than 50 pixels left or right between down and up
                    // counts as a swipe, unless swipeLocked is set.
                    if ( event.getX() - touchDownX < -50 && !swipeLocked ) {

                    } else if ( event.getX() - touchDownX > 50 && !swipeLocked ) {

                    }
                    break;
            }
            // Returning true consumes every touch on the capture container, so it always receives
            // the up event.
            return true;
        }
    };


    /**
     * The marker fades between full and zero opacity every 500 ms, reversing without end until
     * hideFocus clears the animation. With bCenter true the position is left unchanged.
     */
    private void showFocusAt(float x, float y, boolean bCenter) {
        focusView.setVisibility(View.VISIBLE);

        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        focusView.startAnimation(animation);

        if (!bCenter) {
            focusView.setX(x);
            focusView.setY(y);
        }
    }

    public void hideFocus() {

        focusView.setVisibility(View.INVISIBLE);
        focusView.clearAnimation();
    }

    private void showShutterEffect() {

        hideFocus();

        shutterEffectView.setVisibility(View.VISIBLE);
        // The shutter view flickers between full and 0.3 opacity every 100 ms until
        // hideShutterEffect clears it.
        Animation animation = new AlphaAnimation(1, 0.3f);
        animation.setDuration(100);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);

        shutterEffectView.startAnimation(animation);

    }

    private void hideShutterEffect() {
        shutterEffectView.setVisibility(View.INVISIBLE);
        shutterEffectView.clearAnimation();
    }

    @Override
    public void onCaptureFinished() {

    }

    private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Only touches on the preview surface reach the detector. Returning true keeps the
            // whole gesture coming to this listener, which the detector needs to see taps and
            // flings.
            if (view.getId() == R.id.cameraPreview_surfaceView) {
                gestureDetector.onTouchEvent(event);
            }
            return true;
        }
    };


    /**
     * Created on the thread that builds the fragment. The countdown runnables run on it, and
     * onPause removes them all.
     */
    private Handler uiHandler = new Handler();

    private int countdownStep = 1;

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            PointF point = new PointF(e.getX(), e.getY());

            // Runs only for confirmed single taps, so part of a double tap does not capture or
            // focus.
            if (touchTakePhoto) {
                if (timerEnabled)
                    startCountdown();
                else
                    takePhotoNow();
            } else if (!cameraView.isFrontFacing() && !cameraView.getSupportAutoFocus()) {
                // The marker is shifted left by half its height, while y stays at the touch, so
                // the marker's top edge sits at the touch point.
                float x = e.getX()  - focusView.getHeight()/2;
                float y = e.getY() ;
                showFocusAt(x,y,false);

                if ( photoListener != null ) {
                    photoListener.onTouchFocus();
                }
            }
            System.out.println("touchtake:" + touchTakePhoto);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // A fling needs more than 50 pixels of horizontal travel, any nonzero horizontal speed
            // and swipeLocked unset.
            if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 0 && !swipeLocked) {

            } else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 0 && !swipeLocked) {

            }

            // Returning false leaves the fling unconsumed by this listener.
            return false;
        }
    };


    /**
     * Connects a prepared muxer encoder to the renderer and disconnects it once stopped; other
     * encoder types are ignored.
     */
    private final Encoder.Listener encoderListener = new Encoder.Listener() {
        @Override
        public void onPrepared(Encoder enc) {
            if (enc instanceof MuxerEncoder)
                setVideoEncoder((MuxerEncoder) enc);
        }

        @Override
        public void onStopped(Encoder enc) {
            if (enc instanceof MuxerEncoder)
                setVideoEncoder(null);
        }
    };


    @Override
    public void onCaptureStart(boolean isFrontFacing) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Only the front camera gets the fill view. With the back camera nothing here
                // changes, since its real flash was already set by setFlashMode.
                if (cameraView.isFrontFacing()) {
                    if (flashIndex == 2) {
                        fillLightView.setVisibility(android.view.View.VISIBLE);
                        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                        // BRIGHTNESS_OVERRIDE_FULL (1f) is the maximum window brightness.
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                        getActivity().getWindow().setAttributes(lp);
                    }
                    else if (flashIndex == 0 && lightLevel < 10f) {
                        // auto mode lights the screen only in a dark environment
                        fillLightView.setVisibility(android.view.View.VISIBLE);
                        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                        lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                        getActivity().getWindow().setAttributes(lp);
                    }
                    else {
                        fillLightView.setVisibility(View.INVISIBLE);
                    }
                }

            }
        });

    }

    @Override
    public void a(Bitmap bmp) {

    }


    @Override
    public void onPictureTaken(byte[] data) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                hideShutterEffect();
                fillLightView.setVisibility(View.INVISIBLE);
                // The fill light's full brightness gives way to the user's setting again.
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getActivity().getWindow().setAttributes(lp);
            }
        });


        // Taken from the camera view; these values are not used further in this method.
        int nRegionWidth = cameraView.getTakePicSize().width;
        int nRegionHeigh = cameraView.getTakePicSize().height;

        AppConfig.setSelectedIndex(-1);
        // A null path means no storage location is available, so the user gets a toast and the
        // camera is restored.
        String  filePath = StorageFiles.getFilePath(VideoStickerCamApplication.context, "camphoto.bat");
        if (filePath != null) {

            // The host receives this file Uri string, not the plain path.
            String filePathReal = Uri.fromFile(new File(filePath)).toString();

            // The preview stays stopped while saving. On the failure paths handleCameraClosed
            // restarts it; on success the host is left to carry on.
            cameraView.stopPreview();

            showWaiting();

            // The bytes are written to filePath; once written, the host gets the photo as a
            // camera capture. A failed write returns false, and the preview is restarted below.
            boolean saveSuccess = ImageSaveManager.getInstance().saveImage(data, filePath, new ImageSaveManager.SaveCallback() {
                @Override
                public void onSaveSuccess() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if ( photoListener != null ) {
                                // true marks this as a camera capture and 0 is the request code,
                                // unlike album results, which pass false and the real request
                                // code.
                                photoListener.onImagePicked(captureMode,locationText,softenLevel,filePathReal,cameraView.isFrontFacing(),true,0);
                            }
                        }
                    });
                }

                @Override
                public void onSaveFailed() {
                }
            });

            if (!saveSuccess) {
                handleCameraClosed();
            }

        }
        else {
            Toast.makeText(VideoStickerCamApplication.context, "no sdcard!", Toast.LENGTH_SHORT).show();
            handleCameraClosed();
        }

    }


    /**
     * Runs on the GL thread through queueEvent, because eglGetCurrentContext returns the context
     * current on the calling thread, which there is the renderer's. The lock on the renderer keeps
     * the swap apart from other code that locks it. A null encoder detaches recording.
     */
    public void setVideoEncoder( final MuxerEncoder encoder ) {
        final GLRenderer render = (GLRenderer)cameraView.getRender();
        cameraView.queueEvent(new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                synchronized ( render ) {
                    if ( encoder != null ) {
                            encoder.setEglContext(EGL14.eglGetCurrentContext(),render.getTextureId());
                    }
                    render.videoEncoder = encoder;
                }
            }
        });
    }




    private void registerLightSensor() {
        // Called from onResume. On devices without a light sensor no listener is made, and
        // lightLevel keeps its last value.
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        if (lightSensor != null) {
            final float max = lightSensor.getMaximumRange();

            lightListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent sensorEvent) {
                    lightLevel = sensorEvent.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {

                }
            };


            // SENSOR_DELAY_UI is a moderate update rate, enough for the check done at capture
            // time.
            sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_UI);
        }

    }

    private void unregisterLightSensor() {
        // sensorManager is always set when lightSensor is non-null, since both are assigned
        // together in registerLightSensor.
        if (lightListener != null && lightSensor != null) {
            sensorManager.unregisterListener(lightListener, lightSensor);
        }
    }


    // sizes the preview, the top bar and the bottom bar once the preview size is known
    private void layoutPreview() {
        bottomContainer.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        int nScreenHeight = VideoStickerCamApplication.context.getResources().getDisplayMetrics().heightPixels;
                        int nScreenWidth = VideoStickerCamApplication.context.getResources().getDisplayMetrics().widthPixels;
                        // The first 94 dp value is the bottom bar height for wide previews; the 94
                        // dp read again below only limits the preview height.
                        int nMaxBottomBarHeight = DensityUtils.dip2px(VideoStickerCamApplication.context, 94);
                        int nTitleBarHeight = DensityUtils.dip2px(VideoStickerCamApplication.context,44);

                        FrameLayout.LayoutParams capturelp = (FrameLayout.LayoutParams)previewLayout.getLayoutParams();
                        FrameLayout.LayoutParams containerlp = (FrameLayout.LayoutParams)captureContainer.getLayoutParams();

                        int nSurfaceWidth = cameraView.getPreviewWidth();
                        int nSurfaceHeight = cameraView.getPreviewHeight();

                        // Preview size is 0 until the camera has chosen one; until then no view is
                        // resized and the listener stays, which also keeps the ratios free of a
                        // division by zero.
                        if (nSurfaceWidth != 0 && nSurfaceHeight != 0) {

                            // Example: on a 1080x1920 screen where 45 dp is 135 px and 94 dp is
                            // 282 px, the largest preview height is 1920 - 282 - 135 = 1503.
                            int nHeightWithTitle = DensityUtils.dip2px(VideoStickerCamApplication.context, 45);
                            int nMinBottombarHeight = DensityUtils.dip2px(VideoStickerCamApplication.context,94);
                            nScreenWidth = VideoStickerCamApplication.context.getResources().getDisplayMetrics().widthPixels;
                            nScreenHeight = VideoStickerCamApplication.context.getResources().getDisplayMetrics().heightPixels;

                            int nMaxSurfaceHeight = nScreenHeight - nMinBottombarHeight - nHeightWithTitle;

                            int nRealSurfaceHeight;
                            int nRealSurfaceWidth;
                            int nRealBottombarHeight;

                            // Camera preview sizes are landscape, so height over width gives the
                            // portrait width-to-height ratio. Example: 1080 / 1503 ≈ 0.719 against
                            // 720 / 1280 = 0.5625 takes the else branch, giving a height of 1503,
                            // a width of 1503 × 720 / 1280 ≈ 845 and a left margin of 117.
                            float fScreenRatio = (float)nScreenWidth / nMaxSurfaceHeight;
                            float fPreviewRatio = (float) nSurfaceHeight / (float) nSurfaceWidth;
                            // Example of this branch: a 640x480 preview has ratio 0.75 > 0.719, so
                            // the width is 1080 and the height is 1080 × 640 / 480 = 1440. If 44
                            // dp is 132 px, the bottom bar is 1920 - 1440 - 132 = 348.
                            if (fScreenRatio < fPreviewRatio) {
                                nRealSurfaceWidth = nScreenWidth;
                                nRealSurfaceHeight = (int) ((float) nRealSurfaceWidth * (float) nSurfaceWidth / (float) nSurfaceHeight);

                                nRealBottombarHeight = nScreenHeight - nRealSurfaceHeight - nTitleBarHeight;
                            }
                            else {

                                nRealSurfaceHeight = nMaxSurfaceHeight;
                                nRealSurfaceWidth = (int) ((float) nRealSurfaceHeight * (float) nSurfaceHeight / (float) nSurfaceWidth);
                                nRealBottombarHeight = nMaxBottomBarHeight;

                            }

                            FrameLayout.LayoutParams surfaceparams = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );
                            // Centres the preview horizontally below the 45 dp top bar.
                            surfaceparams.leftMargin = (nScreenWidth - nRealSurfaceWidth) / 2;
                            surfaceparams.topMargin = nHeightWithTitle;
                            surfaceparams.height = nRealSurfaceHeight;
                            surfaceparams.width = nRealSurfaceWidth;
                            surfaceparams.gravity = Gravity.TOP;

                            previewLayout.setLayoutParams(surfaceparams);



                            FrameLayout.LayoutParams titlebarParams = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );
                            titlebarParams.leftMargin = 0;
                            titlebarParams.topMargin = 0;
                            titlebarParams.gravity = Gravity.TOP;
                            titlebarParams.width = nScreenWidth;
                            titlebarParams.height = nHeightWithTitle;

                            topContainer.setLayoutParams(titlebarParams);


                            FrameLayout.LayoutParams takingbarparams = new FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                            );
                            takingbarparams.leftMargin = 0;
                            takingbarparams.bottomMargin = 0;
                            takingbarparams.height = nRealBottombarHeight;
                            takingbarparams.width = nScreenWidth;
                            takingbarparams.gravity = Gravity.BOTTOM;

                            // In the fit-width branch the bottom bar takes all the height the
                            // preview leaves; otherwise it keeps its 94 dp height.
                            bottomContainer.setLayoutParams(takingbarparams);

                            if ( photoListener != null ) {
                                // Tells the host the final on-screen preview size.
                                photoListener.onPreviewSizeChanged(nRealSurfaceWidth,nRealSurfaceHeight);
                            }

                            // The listener is removed only after a successful sizing, so the
                            // layout runs once per creation. removeGlobalOnLayoutListener is the
                            // pre-API-16 name of the same call.
                            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                captureContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } else {
                                captureContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                            }
                        }
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result carrying a data Uri is forwarded, whatever resultCode is, as a non-camera
        // image with the front-facing flag false and the request code passed through.
        if ( data != null  ) {
            Uri selectedImageUri = data.getData();
            if ( selectedImageUri != null ) {
                String uristr = selectedImageUri.toString();
                if ( uristr != null ) {
                    if ( photoListener != null ) {
                        photoListener.onImagePicked(captureMode,locationText,softenLevel,uristr,false,false,requestCode);
                    }
                }
            }
        }
    }
}
