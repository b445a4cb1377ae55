/*
 * Runs a selfie camera screen. It lays out a GL camera preview between a title bar and a capture
 * bar, and turns the shutter button, taps, swipes and volume keys into photo captures. A capture
 * starts in takePhoto and reaches onCaptureStart and onPictureTaken through the preview's
 * CaptureCallback. ImageSaveManager then writes the bytes to a file, and the host activity
 * receives that file's URI with the current mode, filter name and soften level. A tab group
 * switches between beauty, filter and makeup modes, which changes the preview filter, slides the
 * filter panel in or out, and can show a one-time face-correction dialog. Capture settings, the
 * chosen filter and tab are kept in CameraPrefs, and for the front camera the flash choice plus an
 * ambient light reading decide whether the screen lights up as a fill light.
 */
package com.brinedor.beautyui.newui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import camera.video.msqrd.face.swap.stickers.R;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.brinedor.beautyui.CameraBeginAnimView;
import com.brinedor.beautyui.SelfieCaptureContainer;
import com.brinedor.beautyui.SelfieTopContainer;
import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;
import com.brinedor.filter.CameraTabGroup;
import com.brinedor.filter.CameraTabGroupTextListView;
import com.brinedor.filter.NewFuncTipView;
import com.brinedor.filter.SelfieFilterContainer;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.CameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

import unnamed.StorageFiles;
import unnamed.CameraPrefs;
import unnamed.CameraSettingsPopup;
import unnamed.EventLogger;
import unnamed.ImageSaveManager;
import unnamed.CameraHostListener;
import unnamed.DensityUtils;
import unnamed.BeautyFilterItem;
import unnamed.BeautyFilterManager;
import unnamed.AppConfig;

public class SelfieCaptureFragment extends Fragment implements CameraGLSurfaceView.CaptureCallback {

    /**
     * Set from the activity in onAttach and left null when the activity does not implement
     * CameraHostListener; every use in this class checks it for null first, so the screen still
     * works without a host listener.
     */
    private CameraHostListener hostCallback = null;
    /**
     * Current step of the countdown run by startCountdown: steps 1 to 3 show the digit images 3, 2
     * and 1, step 4 takes the photo and step 5 hides the digit image.
     */
    private int delayCounter = 1;
    private boolean delayCaptureEnabled = false;
    private boolean screenCaptureEnabled = false;
    private boolean intelligentBeautyEnabled = false;
    /**
     * Meaning depends on the camera. On the back camera it indexes getFlashLightList() and selects
     * a hardware flash mode. On the front camera 0 is auto, 1 is off and 2 is on, and it only
     * steers the screen fill light in onCaptureStart.
     */
    private int flashIndex = 0;
    /**
     * Mode chosen through the tab group. It is sent to the host with every photo, and onResume
     * keeps the face-correction flag only while this is CAPTURE_MAKEUP.
     */
    private EnumTakePhotoState takePhotoState = EnumTakePhotoState.CAPTURE_BEAUTY;
    /**
     * The saved rotation for the active camera plus getCameraRotation(), reduced mod 360 in
     * onResume to pick a Rotation for the preview.
     */
    private int cameraRotation = 0;
    private boolean filterPanelShown = false; // filter panel is shown
    private boolean toolAnimating = false; // filter panel animating
    private int screenWidth;
    private int screenHeight;
    private int surfaceContainerWidth; // size of SurfaceView container
    private int surfaceContainerHeight;
    /**
     * Smoothing strength given to the preview in initCameraSettings and forwarded unchanged to the
     * host with each photo.
     */
    private float softenLevel = 0.7f;
    /**
     * Name of the last selected filter. It is persisted on every change, read back from
     * CameraPrefs when layout completes, and used to reselect the filter when the Filter tab is
     * chosen again.
     */
    private String filterName = "";
    private boolean needCorrectFaceDialog = false;

    private AlertDialog correctFaceDialog;
    private SensorManager sensorManager;
    private Sensor lightSensor;
    /**
     * Last light sensor reading in lux. It is written only by the sensor listener, so on a device
     * without a light sensor it stays 0 and the front camera's auto flash lights the screen on
     * every capture.
     */
    private float lightValue;
    SensorEventListener lightSensorListener;

    /**
     * Shown once by showFuncTipIfNeeded and hidden by hideFuncTip, which takePhoto and every fling
     * call.
     */
    private NewFuncTipView funcTipView; // func tip view

    private BeautyCameraGLSurfaceView cameraPreview;
    private SelfieTopContainer topContainer;
    private SelfieCaptureContainer captureContainer;
    private View switchCamView;
    private FrameLayout previewContainer;
    private ImageView findFaceRectView;
    private ImageView touchFocusView;
    private FrameLayout touchContainer;
    private ImageView delayImageView;
    private FrameLayout takingBarContainer;
    private SelfieFilterContainer filterContainer;
    private FrameLayout toolContainer;
    private CameraTabGroupTextListView tabGroupList;
    private ImageView takePicTipView;
    private CameraBeginAnimView beginAnimView;

    private ImageView waitTakePhotoView;
    private View fillLightView;
    private FrameLayout waitingContainer;

    public static SelfieCaptureFragment newInstance() {
        SelfieCaptureFragment fragment = new SelfieCaptureFragment();
        return fragment;
    }
    public SelfieCaptureFragment() {
        // Required empty public constructor
    }

    /**
     * A ClassCastException is sent to Crashlytics instead of being thrown, so attaching to an
     * activity without CameraHostListener still succeeds and hostCallback stays null.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            hostCallback = (CameraHostListener)activity;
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
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_selfie_capture, container, false);
        // A clickable root consumes touches that reach it, so taps on empty parts of this layout
        // do not fall through to views underneath the fragment.
        view.setClickable(true);
        // Order matters: the views must be found before bindListeners attaches listeners to them,
        // and initCameraSettings creates the gesture detector that the preview touch listener uses
        // on every touch.
        initViews(view);
        bindListeners();
        initCameraSettings();

        return view;
    }

    /**
     * Finds every view in the inflated layout and gives the preview to the host activity. The cast
     * needs the host to be an ActivityCameraNew, or it throws.
     */
    private void initViews(View view) {
        cameraPreview = (BeautyCameraGLSurfaceView) view.findViewById(R.id.cameraPreview_surfaceView);
        ((ActivityCameraNew)getActivity()).setCameraView(cameraPreview);
        beginAnimView = (CameraBeginAnimView) view.findViewById(R.id.cameraBeginAnimView);
        if (!cameraPreview.getNeedTestFPS()) {
            //如果是需要进行FPS测试，则掐掉首次进入的动画，不然会导致测试结果不准确
            beginAnimView.startAnim();
        }
        takingBarContainer = (FrameLayout) view.findViewById(R.id.selfie_capture_layout);
        captureContainer = (SelfieCaptureContainer) view.findViewById(R.id.selfie_capture_container);
        topContainer = (SelfieTopContainer) view.findViewById(R.id.selfie_top_container);
        takePicTipView = (ImageView) view.findViewById(R.id.takepicTip);
        previewContainer = (FrameLayout) view.findViewById(R.id.cameraPreview_afl);
        switchCamView = view.findViewById(R.id.view_switchcam_use);
        findFaceRectView = (ImageView) view.findViewById(R.id.find_face_rect);
        touchFocusView = (ImageView) view.findViewById(R.id.img_touch_focus);
        waitTakePhotoView = (ImageView) view.findViewById(R.id.img_wait_take_photo);
        touchContainer = (FrameLayout) view.findViewById(R.id.refect_touch_container);
        delayImageView = (ImageView) view.findViewById(R.id.delay_image_view);
        filterContainer = (SelfieFilterContainer) view.findViewById(R.id.cam_filter_container);
        toolContainer = (FrameLayout) view.findViewById(R.id.cameratoolcontianer);
        fillLightView = view.findViewById(R.id.view_filllight_use);
        waitingContainer = (FrameLayout) view.findViewById(R.id.waittingContainer);
        tabGroupList = (CameraTabGroupTextListView) view.findViewById(R.id.tab_group_list);
        filterContainer.setFilterSeekbarIsFromCam(true);
        // The global layout listener needs takingBarContainer, previewContainer and the other
        // containers, so it is registered only after those lookups. It does its sizing later, once
        // layout has run.
        setupLayoutListener();
        // The tip starts hidden; showTakePicTip makes it visible only for the length of its
        // animation.
        takePicTipView.setVisibility(View.INVISIBLE);
        funcTipView = (NewFuncTipView) view.findViewById(R.id.view_newfunctip);
    }

    /**
     * Reads the saved capture preferences into fields, configures smoothing, auto focus and
     * shutter sound on the preview, and sizes the preview for full-screen photo capture.
     */
    private void initCameraSettings() {
        gestureDetector = new GestureDetector(VideoStickerCamApplication.instance, gestureListener);

        cameraPreview.setSoftenLevel(softenLevel);
        cameraPreview.setUseAutoFocus(true);

        // AutoFocusMoveCallback exists only from API 16, so older devices show no focus indicator
        // while continuous focus moves.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            cameraPreview.setAutoFocusCallBack(new Camera.AutoFocusMoveCallback() {

                @Override
                public void onAutoFocusMoving(boolean start, Camera camera) {
                    if (start) {
                        // With bCenter true the coordinates are ignored and the indicator blinks
                        // wherever it was last placed.
                        showFocusAt(0,0,true);
                    }
                    else {
                        touchFocusView.setVisibility(View.INVISIBLE);
                        touchFocusView.clearAnimation();
                    }
                }
            });
        }
        // When nothing is stored yet, sound defaults to on and tap-to-capture and delayed capture
        // default to off.
        boolean isSoundOn = CameraPrefs.getBoolean(CameraPrefs.KEY_SOUND_ON, VideoStickerCamApplication.instance, true);
        screenCaptureEnabled = CameraPrefs.getBoolean(CameraPrefs.KEY_TAP_SCREEN_CAPTURE, VideoStickerCamApplication.instance, false);
        delayCaptureEnabled = CameraPrefs.getBoolean(CameraPrefs.KEY_DELAY_CAPTURE, VideoStickerCamApplication.instance, false);

        cameraPreview.setSoundOn(isSoundOn);

        // The screen size must be read before it is passed on below; without an activity the
        // fields stay 0 and the preview is asked to size itself for 0 by 0.
        updateScreenSize();
        setCaptureStateAndPreviewSize(screenWidth, screenHeight, CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO);
    }

    /**
     * Attaches this fragment's listener objects to the views and registers the fragment as the
     * preview's CaptureCallback, which is how onCaptureStart and onPictureTaken get called.
     */
    private void bindListeners() {
        captureContainer.setListener(containerListener);
        topContainer.setListener(topBarListener);
        cameraPreview.setCameraCaptureCallBack(this);
        cameraPreview.setOnTouchListener(previewOverlayTouchListener);
        tabGroupList.setListener(tabGroupListener);

        captureContainer.setOnTouchListener(containerTouchListener);

        filterContainer.setListener(filterListener);
    }


    /**
     * Reads the display size in pixels. The fields keep their previous values when the fragment
     * has no activity.
     */
    private void updateScreenSize() {
        if (getActivity() != null) {
            WindowManager wm = getActivity().getWindowManager();
            Display display = wm.getDefaultDisplay();
            screenWidth = display.getWidth();
            screenHeight = display.getHeight();
        }
    }
    /**
     * Always sets the capture state, but only the two photo states also clear the preview ratio
     * and ask the preview to choose a preview size for the given screen size. Any other state
     * leaves the preview size unchanged. Does nothing before the preview view exists.
     */
    public void setCaptureStateAndPreviewSize(int nScreenWidth, int nScreenHeight, CameraGLSurfaceView.EnumCameraCaptureState state) {
        if (cameraPreview != null) {
            cameraPreview.setCaptureState(state);
            if (state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO || state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO) {
                cameraPreview.setPreviewRatio(CameraGLSurfaceView.EnumPreviewRatio.Ratio_none);
                Log.e("SelfieCaptureFragment", "initCameraPreviewSize begin");
                cameraPreview.initCameraPreviewSize(nScreenWidth, nScreenHeight);
            }
        }
    }

    /**
     * Clears the filter applied to the preview and the highlighted item in the filter panel
     * together, so the two never disagree. Does nothing when surfaceView is null.
     */
    private void resetFilter(BeautyCameraGLSurfaceView surfaceView) {
        if (surfaceView != null) {
            surfaceView.setFilterType(null);
            filterContainer.clearFilterSelected();
        }
    }

    /**
     * The null check lets the host call this before onCreateView has found the view.
     */
    public void setSwitchCamVisibility(int visibility) {
        if (switchCamView != null) {
            switchCamView.setVisibility(visibility);
        }

    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    /**
     * Pauses the preview's work and stops light sensor updates while the fragment is not in the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.pauseAll();
        }
        unregisterLightSensor();
        // A countdown ends with the pause; onResume hides its overlay.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Restarts what onPause stopped: the light sensor, the preview and its camera, and the preview
     * rotation, which is worked out again because the camera or display may have changed.
     */
    @Override
    public void onResume() {
        super.onResume();
        registerLightSensor();

        cameraPreview.resumeAll();
        cameraPreview.startPreview();

        // Rotation is saved separately for the front and back camera, and each defaults to 0.
        if (cameraPreview.isFrontFacing()) {
            cameraRotation = CameraPrefs.getInt(CameraPrefs.KEY_FRONT_CAMERA_ROTATION, VideoStickerCamApplication.instance, 0);
        }
        else {
            cameraRotation = CameraPrefs.getInt(CameraPrefs.KEY_BACK_CAMERA_ROTATION, VideoStickerCamApplication.instance, 0);
        }
        // Example: saved value 0, front camera with sensor orientation 270 and the display at
        // ROTATION_0 gives 270, which selects ROTATION_270. A sum such as 450 reduces to 90 in the
        // switch below.
        cameraRotation += getCameraRotation();

        Rotation rotation_selfie = Rotation.NORMAL;

        // Any remainder other than 90, 180 or 270 keeps Rotation.NORMAL. That includes 0, the
        // value 1 from getCameraRotation's fallback, and negative remainders from a negative saved
        // value.
        switch ((cameraRotation) % 360) {
            case 90:
                rotation_selfie = Rotation.ROTATION_90;
                break;
            case 180:
                rotation_selfie = Rotation.ROTATION_180;
                break;
            case 270:
                rotation_selfie = Rotation.ROTATION_270;
                break;
        }

        cameraPreview.setRotation(rotation_selfie, cameraPreview.isFrontFacing(), false);
        // Clears the taking flag so the guard in takePhoto lets the next capture through.
        cameraPreview.setIsTakingPhoto(false);
        // The face-correction flag set by showCorrectFaceDialog survives a resume only in makeup
        // mode.
        if (takePhotoState != EnumTakePhotoState.CAPTURE_MAKEUP) {
            needCorrectFaceDialog = false;
        }

        fillLightView.setVisibility(View.INVISIBLE);
        // Re-applies the stored flash choice. On the back camera this sets the hardware mode
        // again; on the front camera it only restores the icon.
        updateFlashState(flashIndex);

        touchContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Combines the current camera's sensor orientation with the display rotation. Front cameras
     * add the display degrees and back cameras subtract them. Returns 0 without an activity, and 1
     * when the preview or its camera info is missing.
     */
    public int getCameraRotation() {
        if (getActivity() == null)
            return 0;

        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }

        int result;
        if (cameraPreview == null)
            return 1;

        Camera.CameraInfo curCameraInfo = cameraPreview.getCameraInfo();
        if (curCameraInfo == null) return 1;

        // Examples: a front camera with orientation 270 and the display at ROTATION_90 gives
        // (270+90)%360 = 0. A back camera with orientation 90 at ROTATION_90 gives (90-90+360)%360
        // = 0. The +360 keeps the back result from going negative, e.g. 0-270 becomes 90.
        if (curCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (curCameraInfo.orientation + degrees) % 360;
        } else {  // back-facing
            result = (curCameraInfo.orientation - degrees + 360) % 360;
        }
        return result;
    }
    /**
     * Either volume key starts the three-second countdown, even when delayed capture is switched
     * off. Other capture states and other keys are ignored.
     */
    public void onVolumeKey(int key_code) {
        CameraGLSurfaceView.EnumCameraCaptureState eState = cameraPreview.getCaptureState();
        if (eState == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO ||eState == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO) {
            if (key_code == KeyEvent.KEYCODE_VOLUME_DOWN || key_code == KeyEvent.KEYCODE_VOLUME_UP) {
                startCountdown();
            }
        }
    }

    /**
     * Capture bar actions. The shutter follows the delay setting, close finishes the host
     * activity, and the swipe-face button asks the host to pick a photo for the swipe-face sticker
     * use.
     */
    private final SelfieCaptureContainer.CaptureListener containerListener = new SelfieCaptureContainer.CaptureListener() {
        @Override
        public void onCaptureClick() {
            if (delayCaptureEnabled) {
                startCountdown();
            }
            else {
                takePhoto();
            }
        }

        @Override
        public void onCloseClick() {
            if (getActivity() != null) {
                // finish is posted to the UI thread; getActivity() is called again inside run.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getActivity().finish();
                    }
                });

            }
        }

        @Override
        public void onSwipeFaceClick() {
            if (hostCallback != null) {
                hostCallback.onSelectCamPhotoUse(ActivityCameraNew.SELECT_CAM_PHOTO_USE.STICKER_SWIPEFACE);
            }
        }
    };

    /**
     * Top bar actions for flash, the settings popup and switching cameras.
     */
    private final SelfieTopContainer.TopBarListener topBarListener = new SelfieTopContainer.TopBarListener() {
        @Override
        public void onFlashClick() {

            // The back camera cycles through the flash modes it reports, e.g. with 4 modes index 3
            // wraps to 0. The front camera has no hardware flash and cycles 0 auto, 1 off, 2 on,
            // which only drives the screen fill light in onCaptureStart(boolean).
            if (cameraPreview.getFlashLightList().size() != 0 && !cameraPreview.isFrontFacing()) {
                flashIndex ++;
                flashIndex = flashIndex % cameraPreview.getFlashLightList().size();
                topContainer.setFlashFlag(flashIndex);
                updateFlashState(flashIndex);
            } else {
                // This branch also runs for a back camera that reports no flash modes, but the
                // condition then fails, so such a camera ignores flash taps. The front camera
                // cycles only in the two photo states, e.g. index 2 wraps to 0.
                if ((cameraPreview.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO || cameraPreview.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO) && cameraPreview.isFrontFacing()) {
                    flashIndex++;
                    flashIndex = flashIndex % 3;
                    updateFlashState(flashIndex);
                }
            }
        }



        @Override
        public void onSettingClick(int y) {
            // Each toggle in the popup updates the field the capture code reads, logs a Flurry
            // event, and persists the new value, so it survives to the next initCameraSettings.
            final CameraSettingsPopup quickaction = new CameraSettingsPopup(getActivity(), new CameraSettingsPopup.SettingsListener() {
                @Override
                public void onDelayCaptureChanged(boolean flag) {
                    delayCaptureEnabled = flag;
                    FlurryAgent.logEvent("camera_setting_delay_click");
                    CameraPrefs.putBoolean(CameraPrefs.KEY_DELAY_CAPTURE, VideoStickerCamApplication.instance, flag);
                }

                @Override
                public void onTapScreenCaptureChanged(boolean flag) {
                    screenCaptureEnabled = flag;
                    FlurryAgent.logEvent("camera_setting_screen_capture_click");
                    CameraPrefs.putBoolean(CameraPrefs.KEY_TAP_SCREEN_CAPTURE, VideoStickerCamApplication.instance, flag);
                }

                @Override
                public void onIntelligentBeautyChanged(boolean flag) {
                    intelligentBeautyEnabled = flag;
                    FlurryAgent.logEvent("camera_setting_intelligentBeauty_click");
                    CameraPrefs.putBoolean(CameraPrefs.KEY_INTELLIGENT_BEAUTY, VideoStickerCamApplication.instance, flag);
                }

                @Override
                public void onCorrectFaceClick() {
                    FlurryAgent.logEvent("camera_setting_correct_click");

                    if (hostCallback != null) {
                        hostCallback.onCorrectFaceClick();
                    }
                }

            });

            //第一次使用
            //delay default false
            //tap screen to capture default false
            //intelligent Beauty default false
            //auto filter ,auto smooth,auto eye bag default true
            boolean isClickIntelligentBeauty = CameraPrefs.getBoolean(CameraPrefs.KEY_INTELLIGENT_BEAUTY, VideoStickerCamApplication.instance, false);
            // The popup is seeded from CameraPrefs rather than from the fields, so it shows the
            // persisted values, using the defaults listed above when nothing is stored yet.
            boolean isDelayCap = CameraPrefs.getBoolean(CameraPrefs.KEY_DELAY_CAPTURE, VideoStickerCamApplication.instance, false);
            boolean isTapScreen = CameraPrefs.getBoolean(CameraPrefs.KEY_TAP_SCREEN_CAPTURE, VideoStickerCamApplication.instance, false);
            boolean isAutoblemish = CameraPrefs.getBoolean(CameraPrefs.KEY_AUTO_BLEMISH, VideoStickerCamApplication.instance, true);
            boolean isAutobeauty = CameraPrefs.getBoolean(CameraPrefs.KEY_AUTO_BEAUTY, VideoStickerCamApplication.instance, true);
            boolean isAutoEyebag = CameraPrefs.getBoolean(CameraPrefs.KEY_AUTO_EYEBAG, VideoStickerCamApplication.instance, true);
            quickaction.setSettingStates(isClickIntelligentBeauty ,isDelayCap, isTapScreen, isAutoblemish, isAutobeauty, isAutoEyebag);
            // Placed at x 0 and at the y the top bar supplied for the settings button.
            quickaction.showAt(0, y);

        }


        // Shows the switch-camera view and clears the focus and wait indicators before the host
        // swaps cameras, so overlays from the old camera do not stay on screen.
        @Override
        public void onSwitchCameraClick() {
            switchCamView.setVisibility(View.VISIBLE);
            hideFocusIndicator();
            hideWaitAnimation();
            if (hostCallback != null) {
                hostCallback.onSwitchCamera();
            }
        }
    };

    /**
     * Filter panel callbacks. A new filter type is applied to the preview right away, and a level
     * change adjusts its strength.
     */
    private final SelfieFilterContainer.FilterListener filterListener = new SelfieFilterContainer.FilterListener() {

        @Override
        public void onFilterTypeChanged(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE type, String filtername) {
            // The item found by name supplies the filter's default strength. filterName is updated
            // even when the preview is missing, but the name is persisted only when the preview
            // exists.
            BeautyFilterItem item = BeautyFilterManager.getInstance().getFilterItem(filtername);
            filterName = filtername;
            if (cameraPreview != null) {
                cameraPreview.setFilterType(type);
                cameraPreview.setFilterLevel(item.filterLevel);
                CameraPrefs.putString(CameraPrefs.KEY_FILTER_NAME, VideoStickerCamApplication.instance, filtername);
            }

        }

        @Override
        public void onFilterLevelChanged(float value) {
            if (cameraPreview != null) {
                cameraPreview.setFilterLevel(value);
            }

        }
    };




    /**
     * Handles tab selection. It persists the group, switches the mode, moves the filter panel, and
     * keeps the tab list's highlight in step.
     */
    private final CameraTabGroupTextListView.GroupSelectListener tabGroupListener = new CameraTabGroupTextListView.GroupSelectListener() {
        @Override
        public void onGroupSelected(CameraTabGroup group) {
            // Stored as the enum's name so the layout listener can restore it with Enum.valueOf.
            CameraPrefs.putString(CameraPrefs.KEY_TAB_GROUP, VideoStickerCamApplication.instance, group.toString());
            if (group == CameraTabGroup.Beauty) {
                // Beauty clears any preview filter on every selection, even when beauty mode is
                // already active; the panel is touched only on an actual mode change.
                resetFilter(cameraPreview);
                if (takePhotoState != EnumTakePhotoState.CAPTURE_BEAUTY) {
                    takePhotoState = EnumTakePhotoState.CAPTURE_BEAUTY;
                    filterContainer.setVisibility(View.GONE);
                    filterContainer.setEnabled(false);
                    hideFilterPanel();
                    filterPanelShown = false;
                }
            } else if(group == CameraTabGroup.Filter) {
                if (takePhotoState != EnumTakePhotoState.CAPTURE_FILTER) {
                    takePhotoState = EnumTakePhotoState.CAPTURE_FILTER;

                    // Reselects the remembered filter. When no item matches filterName the preview
                    // keeps its current filter, while the panel still gets the name.
                    filterContainer.setFilterSelected(filterName);
                    BeautyFilterItem filteritem = BeautyFilterManager.getInstance().getFilterItem(filterName);
                    if (filteritem != null) {
                        cameraPreview.setFilterType(filteritem.filterType);
                    }

                    // The slide-in starts 200 ms later, while the container is made visible and
                    // enabled right away and filterPanelShown is set at once.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showFilterPanel();
                        }
                    }, 200);

                    filterContainer.setVisibility(View.VISIBLE);
                    filterContainer.setEnabled(true);
                    filterPanelShown = true;
                }
            } else if(group == CameraTabGroup.Makeup) {
                // Makeup also clears the preview filter on every selection. The one-time
                // correction dialog is posted 200 ms after the panel starts sliding out.
                resetFilter(cameraPreview);
                if (takePhotoState != EnumTakePhotoState.CAPTURE_MAKEUP) {
                    takePhotoState = EnumTakePhotoState.CAPTURE_MAKEUP;
                    filterContainer.setEnabled(false);
                    hideFilterPanel();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showCorrectFaceDialog();
                        }
                    }, 200);
                    filterPanelShown = false;
                }
            }
            // Keeps the tab list's highlight in step with the mode, including when the change came
            // from a swipe that scrolled the list.
            tabGroupList.setGroupSelected(group);
        }
    };

    /**
     * Sends touches on the preview surface to the gesture detector and consumes every touch, so
     * taps, focus and flings are all handled in gestureListener.
     */
    private final View.OnTouchListener previewOverlayTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            if (v.getId() == R.id.cameraPreview_surfaceView) {
                gestureDetector.onTouchEvent(event);
            }
            return true;
        }
    };


    /**
     * Swipe detection on the capture bar. A finger that lifts more than 50 px left of where it
     * went down scrolls the tab list left, and more than 50 px right scrolls it right. E.g. down
     * at 300 and up at 220 gives -80, a left scroll. Swipes are ignored while the filter panel is
     * sliding, and every touch is consumed.
     */
    private final View.OnTouchListener containerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = e.getX();
                    touchDownY = e.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    if (e.getX() - touchDownX < -50 && !toolAnimating) {
                        tabGroupList.scrollToLeft();
                    } else if (e.getX() - touchDownX > 50 && !toolAnimating) {
                        tabGroupList.scrollToRight();
                    }
                    break;
            }
            return true;
        }
    };

    /**
     * Countdown steps are posted here, so onPause can drop them all with one call.
     */
    private Handler handler = new Handler();
    /**
     * Shows the touch overlay and the digit image, then runs one step per second. Trace: 3 at 0 s,
     * 2 at 1 s, 1 at 2 s, photo at 3 s, digit hidden at 4 s. The counter then reaches 6 and
     * posting stops.
     */
    private void startCountdown() {
        touchContainer.setVisibility(View.VISIBLE);
        delayImageView.setVisibility(View.VISIBLE);

        // Resetting to 1 makes every countdown start from 3.
        delayCounter = 1;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                switch (delayCounter) {
                    case 1:
                        delayImageView.setBackgroundResource(R.drawable.gr_counter3);
                        break;

                    case 2:
                        delayImageView.setBackgroundResource(R.drawable.gr_counter2);
                        break;

                    case 3:
                        delayImageView.setBackgroundResource(R.drawable.gr_counter1);
                        break;

                    case 4:
                        // takePhoto can decline when a capture or save is still running, but the
                        // countdown still goes on to step 5 and hides the digit.
                        takePhoto();
                        break;

                    default:
                        delayImageView.setVisibility(View.INVISIBLE);
                        break;
                }


                delayCounter ++;
                // The runnable posts itself again with a 1000 ms delay until step 5 has run.
                if (delayCounter <= 5) {
                    handler.postDelayed(this, 1000);
                }

            }
        };
        handler.post(runnable);

    }

    /**
     * Sets the flash icon, and for the back camera also the hardware mode. Front camera: 0 auto, 1
     * off, 2 on, icon only. Back camera: the index selects a mode name from the camera's list, and
     * "torch" shows the same icon as "on". Any other mode name, or an index past the end of the
     * list, changes nothing.
     */
    public void updateFlashState(int i) {
        ArrayList<String> flashlist = cameraPreview.getFlashLightList();
        if (cameraPreview.isFrontFacing()) {
            switch (i) {
                case 0: {
                    topContainer.setFlashState(0,R.drawable.btn_flash_auto);
                    break;
                }
                case 1: {
                    topContainer.setFlashState(0,R.drawable.btn_flash_off);
                    break;
                }

                case 2: {
                    topContainer.setFlashState(0,R.drawable.btn_flash_on);
                    break;
                }
            }
        }
        else if (!cameraPreview.isFrontFacing() && i < flashlist.size()) {
            if (flashlist.get(i).equals("auto")) {
                topContainer.setFlashState(0,R.drawable.btn_flash_auto);
                cameraPreview.setCameraFlashlight("auto");
            }

            if (flashlist.get(i).equals("off")) {
                topContainer.setFlashState(0,R.drawable.btn_flash_off);
                cameraPreview.setCameraFlashlight("off");
            }

            if (flashlist.get(i).equals("on")){
                topContainer.setFlashState(0,R.drawable.btn_flash_on);
                cameraPreview.setCameraFlashlight("on");
            }

            if (flashlist.get(i).equals("torch")){
                topContainer.setFlashState(0,R.drawable.btn_flash_on);
                cameraPreview.setCameraFlashlight("torch");
            }
        }
    }

    /**
     * Starts a capture only if the preview is not already taking one and the image saver is idle;
     * otherwise the request is dropped without feedback. It hides the function tip without
     * persisting that, and starts the pulsing wait indicator that onPictureTaken hides.
     */
    private void takePhoto() {

        if (!cameraPreview.getIsTakingPhoto()) {
            if (ImageSaveManager.getInstance().isIdle()) {
                hideFuncTip(false);
                startWaitAnimation();
                cameraPreview.takePhoto();
            }
        }
    }

    /**
     * Receives the captured image bytes. UI cleanup is posted to the UI thread, while the size
     * logging and the save below run on the thread that delivered the callback.
     */
    @Override
    public void onPictureTaken(byte[] data) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideWaitAnimation();
                showTakePicTip();
                fillLightView.setVisibility(View.INVISIBLE);
                // The fill light's full brightness gives way to the user's setting again.
                WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getActivity().getWindow().setAttributes(layout);
            }
        });


        // The larger side of the capture size is passed to AppConfig.getMaxResolution, and the
        // result is only logged as an event.
        int picW = cameraPreview.getTakePicSize().width;
        int picH = cameraPreview.getTakePicSize().height;
        // The larger side is used, e.g. a 3264 by 2448 capture gives 3264 whatever the
        // orientation.
        int nPicSize = picW;
        if(picH > picW) {
            nPicSize = picH;
        }
        Log.e("SelfieCaptureFragment", "nPicSize = " + nPicSize);

        int nCurPicSize = AppConfig.getMaxResolution(nPicSize);
        EventLogger.logEvent("Selfie_ImageSize",String.format("%d", nCurPicSize));
        // Every capture is written to the same file name, so each photo replaces the last. A null
        // path means no storage is available: a toast shows and the preview restarts.
        String picpath = StorageFiles.getFilePath(VideoStickerCamApplication.instance, "camphoto.bat");
        if (picpath == null) {
            Toast.makeText(VideoStickerCamApplication.instance, "no sdcard!", Toast.LENGTH_SHORT).show();
            restartPreview();
            return;
        }

        final String selectedImageUri = Uri.fromFile(new File(picpath)).toString();
        // The preview stops and the waiting overlay shows until onSaveSuccess hides it or
        // restartPreview does.
        cameraPreview.stopPreview();
        showWaiting();

        // On success the callback hands the file URI to the host on the UI thread, passing true as
        // the last argument where onActivityResult passes false. A false return restarts the
        // preview.
        boolean saveSuccess = ImageSaveManager.getInstance().saveImage(data, picpath, new ImageSaveManager.SaveCallback() {
            @Override
            public void onSaveSuccess() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hostCallback != null) {
                            hostCallback.onPhotoReady(takePhotoState, filterName, softenLevel, selectedImageUri, cameraPreview.isFrontFacing(), true);
                        }

                        hideWaiting();
                    }
                });
            }

            @Override
            public void onSaveFailed() {
            }
        });


        if (!saveSuccess) {
            restartPreview();
        }

    }

    /**
     * Only the front camera uses the screen as a flash. Flash on (2) always, and auto (0) only
     * below 10 lux, shows the full-screen fill view at full window brightness; onPictureTaken
     * hides it and restores brightness. Off (1), or auto in brighter light, keeps the fill view
     * hidden.
     */
    @Override
    public void onCaptureStart(boolean isFrontFacing) {
        if (isFrontFacing) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (flashIndex == 2) {
                        fillLightView.setVisibility(View.VISIBLE);
                        WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                        layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                        getActivity().getWindow().setAttributes(layout);
                    }
                    else {
                        if (flashIndex == 0 && lightValue < 10.0f) {
                            fillLightView.setVisibility(View.VISIBLE);
                            WindowManager.LayoutParams layout = getActivity().getWindow().getAttributes();
                            layout.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                            getActivity().getWindow().setAttributes(layout);
                        } else {
                            fillLightView.setVisibility(View.INVISIBLE);
                        }

                    }
                }
            });
        }
    }

    /**
     * Does nothing with the bitmap this callback delivers.
     */
    @Override
    public void a(Bitmap bmp) {

    }

    /**
     * Recovers from a capture that could not be saved. If the preview has no camera the activity
     * is closed; otherwise the preview restarts and the fill light, taking state and waiting
     * overlay are reset.
     */
    private void restartPreview() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (cameraPreview.getCamera() == null) {
                    getActivity().finish();
                } else {
                    cameraPreview.startPreview();
                    fillLightView.setVisibility(View.INVISIBLE);
                    resetTakingState();
                    hideWaiting();
                }
            }
        });
    }

    /**
     * Lets takePhoto run again and removes the overlay that startCountdown showed.
     */
    private void resetTakingState() {
        cameraPreview.setIsTakingPhoto(false);
        touchContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * Static, so all instances of this fragment share the last touch-down position. Before the
     * first ACTION_DOWN it is NaN, and since every comparison with NaN is false, an ACTION_UP then
     * scrolls nothing.
     */
    static float touchDownX = Float.NaN;
    static float touchDownY = Float.NaN;
    private GestureDetector gestureDetector;
    /**
     * Gesture handling for the preview surface. A confirmed single tap either captures or places
     * the focus indicator, and a horizontal fling switches tabs.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Returns the default result; tap handling happens in onSingleTapConfirmed, which the
            // detector calls only after it has ruled out a double tap.
            return super.onSingleTapUp(e);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            PointF p = new PointF(e.getX(), e.getY());
            // With tap-to-capture on, any confirmed tap captures, through the countdown if delay
            // is enabled. Otherwise a tap only places the focus indicator.
            if (screenCaptureEnabled) {
                if (delayCaptureEnabled) {
                    startCountdown();
                }else {
                    takePhoto();
                }

            }else {
                // The tap indicator appears only for a back camera that reports no auto focus
                // support; front camera taps do nothing here.
                if (!cameraPreview.isFrontFacing() && !cameraPreview.getSupportAutoFocus()) {
                    // The x position is moved left by half the indicator's height before it is
                    // placed.
                    showFocusAt(e.getX() - touchFocusView.getHeight()/2, e.getY(), false);
                    if (hostCallback != null) {
                        hostCallback.onTouchFocus();
                    }
                }
            }
            System.out.println("touchtake:" + screenCaptureEnabled );
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts when the horizontal travel exceeds 50 px with any nonzero x velocity,
            // e.g. from 400 to 320 scrolls left. Either direction also persists that the tip has
            // been seen.
            if (e1.getX() - e2.getX() > 50 && Math.abs(velocityX) > 0 && !toolAnimating) {
                tabGroupList.scrollToLeft();
                CameraPrefs.putBoolean(CameraPrefs.KEY_FUNC_TIP_HIDDEN, VideoStickerCamApplication.instance, true);
            }
            else if (e2.getX() - e1.getX() > 50 && Math.abs(velocityX) > 0 && !toolAnimating) {
                tabGroupList.scrollToRight();
                CameraPrefs.putBoolean(CameraPrefs.KEY_FUNC_TIP_HIDDEN, VideoStickerCamApplication.instance, true);
            }
            // Every fling, even one too short to change tabs, hides the tip and saves that choice.
            hideFuncTip(true);
            // previewOverlayTouchListener ignores the detector's return value, so returning false
            // has no effect on touch handling.
            return false;
        }
    };


    /**
     * Blinks the focus indicator from opaque to transparent over 500 ms, reversing forever, until
     * hideFocusIndicator clears the animation.
     */
    private void showFocusAt(float x, float y, boolean bCenter) {
        touchFocusView.setVisibility(View.VISIBLE);

        Animation alphaAnim= new AlphaAnimation(1.0f,0.0f);
        alphaAnim.setDuration(500);
        alphaAnim.setInterpolator(new LinearInterpolator());
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.REVERSE);

        touchFocusView.startAnimation(alphaAnim);

        // When bCenter is true the indicator keeps its last position instead of moving to x and y.
        if (!bCenter) {
            touchFocusView.setX(x);
            touchFocusView.setY(y);
        }
    }

    /**
     * Clearing the animation is needed too, since the infinite blink would otherwise keep running
     * on the hidden view.
     */
    public void hideFocusIndicator() {
        touchFocusView.setVisibility(View.INVISIBLE);
        touchFocusView.clearAnimation();
    }

    /**
     * Hides the focus indicator first so only one blinking overlay shows, then pulses the wait
     * view between full and 30% opacity every 100 ms until hideWaitAnimation stops it.
     */
    private void startWaitAnimation() {
        hideFocusIndicator();

        waitTakePhotoView.setVisibility(View.VISIBLE);
        Animation alphaAnim= new AlphaAnimation(1.0f,0.3f);
        alphaAnim.setDuration(100);
        alphaAnim.setInterpolator(new LinearInterpolator());
        alphaAnim.setRepeatCount(Animation.INFINITE);
        alphaAnim.setRepeatMode(Animation.REVERSE);
        waitTakePhotoView.startAnimation(alphaAnim);
    }

    private void hideWaitAnimation() {
        waitTakePhotoView.setVisibility(View.INVISIBLE);
        waitTakePhotoView.clearAnimation();
    }

    /**
     * Replays beginAnimView's start animation; it does not touch waitTakePhotoView.
     */
    public void showWaitAnimation() {
        beginAnimView.startAnim();
    }

    /**
     * Plays the tip animation resource once and hides the tip again when it ends.
     */
    private void showTakePicTip() {
        startFadeAnimation(takePicTipView, R.anim.anim_takepic_tip, false);
    }

    /**
     * With keepVisible false the view is hidden again when the animation ends. With true it stays
     * visible.
     */
    private void startFadeAnimation(final View view, int anim, final boolean keepVisible) {
        view.setVisibility(View.VISIBLE);
        Animation framecloseanim = AnimationUtils.loadAnimation(VideoStickerCamApplication.instance, anim);
        framecloseanim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!keepVisible) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
        view.startAnimation(framecloseanim);
    }
    /**
     * The null checks let these run even when the view was not found.
     */
    private void showWaiting() {
        if (waitingContainer != null) {
            waitingContainer.setVisibility(View.VISIBLE);
        }
    }

    private void hideWaiting() {
        if (waitingContainer != null) {
            waitingContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Called from onResume. On a device without a light sensor nothing is registered and
     * lightValue keeps its last value.
     */
    private void registerLightSensor() {
        sensorManager = (SensorManager)(getActivity().getSystemService(Context.SENSOR_SERVICE));

    // 获取光线传感器
        lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        if (lightSensor != null) {
            // The maximum range is only logged and does not affect the fill light threshold.
            float maxRange = lightSensor.getMaximumRange();
            Log.e("SelfieCaptureFragment", "light sensor maximum = " + maxRange);
            lightSensorListener = new SensorEventListener() {

                @Override
                public void onSensorChanged(SensorEvent event) {
                    // For a light sensor, values[0] is ambient illuminance in lux, which
                    // onCaptureStart compares with 10.
                    lightValue = event.values[0];
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                    Log.e("SelfieCaptureFragment", "accuracy = " + accuracy);
                }

            };

    //注册事件监听器

            sensorManager.registerListener(lightSensorListener, lightSensor, SensorManager.SENSOR_DELAY_UI);
        }
    }
    /**
     * The check makes this do nothing when no light sensor was found. It removes the listener
     * object from the most recent registration.
     */
    private void unregisterLightSensor() {
        if (lightSensorListener != null && lightSensor != null) {
            sensorManager.unregisterListener(lightSensorListener, lightSensor);
        }
    }

    /**
     * Slides the tool container 84 dp down over 300 ms. A TranslateAnimation moves only the
     * drawing, so when it ends the real bottom margin is set to match. E.g. a 348 px taking bar
     * with 84 dp as 252 px gives a margin of 96 px. The container is then hidden, its selection
     * cleared, and toolAnimating released.
     */
    private void hideFilterPanel() {
        filterContainer.clearAnimation();
        final int deltaY = DensityUtils.dip2px(VideoStickerCamApplication.instance, 84);
        TranslateAnimation tranAnim = new TranslateAnimation(0, 0f, 0, deltaY);
        tranAnim.setDuration(300);
        tranAnim.setFillEnabled(true);
        tranAnim.setFillAfter(true);
        tranAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fill-after transform is cleared before the new margin is set; keeping both
                // would shift the panel twice.
                toolContainer.clearAnimation();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)toolContainer.getLayoutParams();
                params.gravity = Gravity.BOTTOM;

                params.bottomMargin = takingBarContainer.getHeight() - DensityUtils.dip2px(VideoStickerCamApplication.instance, 84);
                toolContainer.setLayoutParams(params);
                filterContainer.clearFilterSelected();
                toolContainer.setVisibility(View.INVISIBLE);
                toolAnimating = false;
            }
        });
        toolContainer.startAnimation(tranAnim);
        // While true, swipes on the capture bar and flings on the preview are ignored, so the tabs
        // cannot change during the slide.
        toolAnimating = true;
    }

    /**
     * Shows the tool container and slides it up 84 dp over 300 ms. At the end its bottom margin
     * equals the taking bar's height, so it rests just above the capture bar.
     */
    private void showFilterPanel() {
        toolContainer.clearAnimation();
        toolContainer.setVisibility(View.VISIBLE);
        int deltaY = DensityUtils.dip2px(VideoStickerCamApplication.instance, 84);
        TranslateAnimation tranAnim = new TranslateAnimation(0, 0f, 0, -deltaY);
        tranAnim.setDuration(300);
        tranAnim.setFillEnabled(true);
        tranAnim.setFillAfter(true);
        tranAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                toolContainer.clearAnimation();
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)toolContainer.getLayoutParams();
                params.gravity = Gravity.BOTTOM;
                params.bottomMargin = takingBarContainer.getHeight();
                toolContainer.setLayoutParams(params);
                toolAnimating = false;
            }
        });
        toolContainer.startAnimation(tranAnim);
        toolAnimating = true;
    }

    /**
     * Adds one to the persisted count on every call and returns the new value; the count is never
     * reset here.
     */
    private int incrementEnterCount() {
        int nTime = CameraPrefs.getInt(CameraPrefs.KEY_CAM_ENTER_TIME, VideoStickerCamApplication.instance, 0);
        ++nTime;
        CameraPrefs.putInt(CameraPrefs.KEY_CAM_ENTER_TIME, VideoStickerCamApplication.instance, nTime);
        Log.e("SelfieCaptureFragment", "cam_enter_time = " + nTime);
        return nTime;
    }

    /**
     * Each call raises the count, and the tip shows only when the new count is exactly 2 and the
     * tip has not been dismissed, so the first call never shows it.
     */
    private void showFuncTipIfNeeded() {
        boolean isHidden = CameraPrefs.getBoolean(CameraPrefs.KEY_FUNC_TIP_HIDDEN, VideoStickerCamApplication.instance, false);
        int nEnterTime = incrementEnterCount();
        if (!isHidden && nEnterTime == 2) {
            funcTipView.setVisibility(View.VISIBLE);
            //获取视图左上角坐标
            int[] location = new int[2];
            topContainer.findViewById(R.id.btn_selfie_setting).getLocationOnScreen(location);
            int w = topContainer.findViewById(R.id.btn_selfie_setting).getWidth();
            int h = topContainer.findViewById(R.id.btn_selfie_setting).getHeight();
            //起始高度为view高度的三分之一，结束高度加上view的高度
            Rect rect = new Rect(location[0], location[1] + h / 3, location[0] + w, location[1] + h + h / 3);
            // The animated tip text comes from the camera_tip_movechangefilter string resource.
            funcTipView.startSwipeViewAnim(getResources().getText(R.string.camera_tip_movechangefilter).toString(), null);
        }
    }

    /**
     * With needsave true the tip also stays hidden in future, through CameraPrefs. With false, as
     * takePhoto passes, only this view is hidden.
     */
    public void hideFuncTip(boolean needsave) {
        if (needsave) {
            CameraPrefs.putBoolean(CameraPrefs.KEY_FUNC_TIP_HIDDEN, VideoStickerCamApplication.instance, true);
        }
        if (funcTipView != null) {
            funcTipView.setVisibility(View.GONE);
        }
    }



    /**
     * Runs after layout. It sizes the preview container to the camera preview's shape between the
     * title bar and the capture bar, and places the title bar, capture bar and tool container. It
     * then restores the saved filter name and tab group, and may show the function tip.
     */
    private void setupLayoutListener() {
        takingBarContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int MIN_BAR_HEIGHT = 104;
                int MIN_TITLEBAR_HEIGHT = 44;

                int srcH = getResources().getDisplayMetrics().heightPixels;
                int srcW = getResources().getDisplayMetrics().widthPixels;
                int surfaceH = 0;
                int surfaceW = srcW;

                int minTakingBarH = DensityUtils.dip2px(VideoStickerCamApplication.instance, MIN_BAR_HEIGHT);
                int titleH = DensityUtils.dip2px(VideoStickerCamApplication.instance, MIN_TITLEBAR_HEIGHT);
                int takingBarH = minTakingBarH;

                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
                FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) captureContainer.getLayoutParams();

                int nPreviewWidth = cameraPreview.getPreviewWidth();
                int nPreviewHeight = cameraPreview.getPreviewHeight();
                // Until the preview reports a size, the sizing block is skipped. The tool
                // container is then placed from the minimum bar height, and the restore steps
                // below still run.
                if (nPreviewWidth != 0 && nPreviewHeight != 0) {

                    int TITLEBAR_HEIGHT = DensityUtils.dip2px(VideoStickerCamApplication.instance, 45);
                    int BOTTOMBAR_HEIGHT = DensityUtils.dip2px(VideoStickerCamApplication.instance, 104);
                    srcW = getResources().getDisplayMetrics().widthPixels;
                    srcH = getResources().getDisplayMetrics().heightPixels;

                    int maxSurfaceH = srcH - BOTTOMBAR_HEIGHT - TITLEBAR_HEIGHT;

                    float screenRatio = (float) srcW / maxSurfaceH;
                    // Compares the screen area's width to height with the preview's height to
                    // width, so the preview is treated as turned 90 degrees. Example at 3 px per
                    // dp on 1080 by 1920: maxSurfaceH is 1920-312-135 = 1473 and the ratio is
                    // 0.733. A 640 by 480 preview gives 0.75, so this branch runs: width 1080,
                    // height 1080*640/480 = 1440, and a taking bar of 1920-1440-132 = 348.
                    if(screenRatio < (float)nPreviewHeight / nPreviewWidth) {  // 宽度铺满屏幕，上下有部分画面不显示
                        surfaceW = srcW;
                        surfaceH = (int) (((float)surfaceW) * (float)nPreviewWidth / (float)nPreviewHeight);
                        takingBarH = srcH - surfaceH - titleH;
                    }
                    else {
                        // Example: a 1280 by 1024 preview gives 0.8 and would take the branch
                        // above, but 1280 by 720 gives 0.5625. Then the height is 1473, the width
                        // 1473*720/1280 = 828, the left margin (1080-828)/2 = 126, and the taking
                        // bar keeps its 312 px minimum.
                        surfaceH = maxSurfaceH;
                        surfaceW = (int) (((float)surfaceH) * (float)nPreviewHeight / (float)nPreviewWidth);
                        takingBarH = minTakingBarH;
                    }

                    FrameLayout.LayoutParams surfaceparams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                    surfaceparams.leftMargin = (srcW - surfaceW) / 2;
                    // The preview sits directly under the title bar and is centred horizontally by
                    // the left margin.
                    surfaceparams.topMargin = TITLEBAR_HEIGHT;
                    surfaceparams.height = surfaceH;
                    surfaceparams.width = surfaceW;
                    surfaceparams.gravity = Gravity.TOP;

                    previewContainer.setLayoutParams(surfaceparams);

                    // Keeps the final container size; the host receives the same values below.
                    surfaceContainerWidth = surfaceW;
                    surfaceContainerHeight = surfaceH;

                    FrameLayout.LayoutParams titlebarParams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                    titlebarParams.leftMargin = 0;
                    titlebarParams.topMargin = 0;
                    titlebarParams.gravity = Gravity.TOP;
                    titlebarParams.width = srcW;
                    titlebarParams.height = TITLEBAR_HEIGHT;
                    topContainer.setLayoutParams(titlebarParams);

                    FrameLayout.LayoutParams takingbarparams = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                    takingbarparams.leftMargin = 0;
                    takingbarparams.bottomMargin = 0;
                    takingbarparams.height = takingBarH;
                    takingbarparams.width = srcW;
                    takingbarparams.gravity = Gravity.BOTTOM;
                    takingBarContainer.setLayoutParams(takingbarparams);

                    if (hostCallback != null) {
                        // Tells the host the preview container's actual pixel size.
                        hostCallback.onPreviewSizeChanged(surfaceW, surfaceH);
                    }

                    Log.e("SelfieCaptureFragment", "srcH="+srcH +", srcW="+srcW);
                    Log.e("SelfieCaptureFragment", "mCameraPreviewWidth="+nPreviewWidth + ", mCameraPreviewHeight=" + nPreviewHeight);
                    Log.e("SelfieCaptureFragment", "mSurfaceContainerWidth="+surfaceContainerWidth + ", mSurfaceContainerHeight="+surfaceContainerHeight);
                    Log.e("SelfieCaptureFragment", "surfaceH="+surfaceH + ", takingBarH="+takingBarH);
                }

                // A hidden panel rests 84 dp lower, matching where hideFilterPanel leaves it. E.g.
                // a 312 px bar minus 252 px gives 60.
                int filterBMargin = takingBarH;
                if (!filterPanelShown) {
                    filterBMargin = takingBarH - DensityUtils.dip2px(VideoStickerCamApplication.instance, 84);
                }

                FrameLayout.LayoutParams filterparams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                filterparams.leftMargin = 0;
                filterparams.width = srcW;
                filterparams.gravity = Gravity.BOTTOM;
                filterparams.bottomMargin = filterBMargin;
                toolContainer.setLayoutParams(filterparams);

                // When nothing is saved, the name defaults to the R.string.origin text.
                filterName = CameraPrefs.getString(CameraPrefs.KEY_FILTER_NAME, VideoStickerCamApplication.instance,VideoStickerCamApplication.instance.getResources().getString(R.string.origin));

                // Raises the capture tip above the preview views laid out in the same parent.
                takePicTipView.bringToFront();

                showFuncTipIfNeeded();

                // An unknown saved name makes Enum.valueOf throw; the exception is printed and the
                // tab selection stays as it was.
                try {
                    String groupstr = CameraPrefs.getString(CameraPrefs.KEY_TAB_GROUP, VideoStickerCamApplication.instance, CameraTabGroup.Beauty.toString());
                    CameraTabGroup group = Enum.valueOf(CameraTabGroup.class, groupstr);
                    tabGroupList.setCurTabSelect(group);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
                // older removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    captureContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                else
                    captureContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
    }

    /**
     * Any result that carries a data URI is forwarded as the photo to edit, whatever the request
     * and result codes. It passes false both for front-facing and for the last argument, unlike
     * camera captures.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (data != null) {
            Uri selectedImageUri = data.getData();
            if(selectedImageUri !=null){
                String uristr = selectedImageUri.toString();
                if (uristr != null) {
                    if (hostCallback != null) {
                        hostCallback.onPhotoReady(takePhotoState, filterName, softenLevel, uristr, false, false);
                    }
                }
            }

        }
    }

    /**
     * Shows the face-correction tip when the preference still allows it, then stores false right
     * away. The dialog therefore appears only once, until that preference is set true again. The
     * result is also kept in needCorrectFaceDialog, which onResume clears outside makeup mode.
     */
    private void showCorrectFaceDialog() {
        needCorrectFaceDialog = CameraPrefs.getBoolean(CameraPrefs.KEY_SHOW_CORRECT_FACE_TIP, VideoStickerCamApplication.instance, true);
        if (needCorrectFaceDialog && getActivity() != null) {
            correctFaceDialog = new AlertDialog.Builder(getActivity()).create();
            // The preview behind the dialog is not dimmed.
            correctFaceDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            // A touch outside the dialog also dismisses it.
            correctFaceDialog.setCanceledOnTouchOutside(true);
            correctFaceDialog.show();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View correctFaceLayout = inflater.inflate(R.layout.correct_face_dlg,null);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);

            Button btncancle = (Button) correctFaceLayout.findViewById(R.id.btn_cancle);
            btncancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // Clearing the field means a second tap after dismissal does nothing.
                    if (correctFaceDialog != null) {
                        correctFaceDialog.dismiss();
                        correctFaceDialog = null;
                    }
                }
            });
            correctFaceDialog.setContentView(correctFaceLayout, params);
            CameraPrefs.putBoolean(CameraPrefs.KEY_SHOW_CORRECT_FACE_TIP, VideoStickerCamApplication.instance, false);
        }
    }

}
