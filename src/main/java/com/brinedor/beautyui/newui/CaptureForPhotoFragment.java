/*
 * Runs a photo-capture screen built around a GL camera preview. It wires the preview, top bar,
 * capture bar and filter panel to listener objects, sizes the preview to the camera's aspect ratio
 * after the first layout pass, and turns a capture request into a saved picture file that is
 * reported to the host activity. A capture goes from the capture button or a tap, optionally
 * through a countdown stepped by a Handler, into takePhoto. The preview then answers through the
 * CaptureCallback methods: onPictureTaken decodes, rotates, mirrors and scales the bytes on a
 * worker thread and saves them through ImageSaveManager. flashIndex and lightValue are shared by
 * the flash button, resume logic and the front-camera fill light, and onResume relies on the views
 * bound in onCreateView.
 */
package com.brinedor.beautyui.newui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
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
import android.widget.FrameLayout;
import android.widget.ImageView;

import camera.video.msqrd.face.swap.stickers.R;

import com.crashlytics.android.Crashlytics;
import com.brinedor.beautyui.SelfieCaptureContainer;
import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;
import com.brinedor.filter.SelfieFilterContainer;
import com.brinedor.selfieplus.application.VideoStickerCamApplication;
import com.brinedor.tiezhicam.VideoStickerTopContainer;

import java.io.File;
import java.util.ArrayList;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.camera.CameraGLSurfaceView;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

import unnamed.PhotoRotationHelper;
import unnamed.CameraPrefs;
import unnamed.PictureFileHelper;
import unnamed.ImageSaveManager;
import unnamed.CameraHostListener;
import unnamed.BitmapUtils;
import unnamed.DensityUtils;
import unnamed.BeautyFilterItem;
import unnamed.BeautyFilterManager;
import unnamed.AppConfig;

public class CaptureForPhotoFragment extends Fragment implements CameraGLSurfaceView.CaptureCallback {

	private static final String CLASSTAG = "SelfieCaptureFragment";
	/**
	 * Static, so every instance shares them. They are NaN until the first ACTION_DOWN; any
	 * difference with NaN is NaN, so both 50 px comparisons are false and an early ACTION_UP
	 * reaches the last branch.
	 */
	static float touchDownX = Float.NaN;
	static float touchDownY = Float.NaN;
	private BeautyCameraGLSurfaceView previewView;
	private View switchCamView;
	private View fillLightView;
	private VideoStickerTopContainer topContainer;
	private SelfieCaptureContainer captureContainer;
	private SelfieFilterContainer filterContainer;
	private FrameLayout toolContainer;
	private FrameLayout previewContainer;
	private CameraHostListener listener = null;
	/**
	 * When true, both the capture button and a confirmed tap start startCountdown instead of
	 * capturing at once.
	 */
	private boolean countdownEnabled = false;
	/**
	 * Loaded from preferences in setupCamera; when true, a confirmed single tap on the preview
	 * captures instead of offering tap focus.
	 */
	private boolean touchTakePhoto = false;
	private boolean isPending = false;
	/**
	 * Position in the flash cycle. For the back camera it indexes previewView.getFlashLightList();
	 * for the front camera updateFlashState reads 0, 1 and 2 as auto, off and on, and
	 * onCaptureStart uses the same values to choose the fill light.
	 */
	private int flashIndex = 0;
	private EnumTakePhotoState takePhotoState = EnumTakePhotoState.CAPTURE_PHOTO;
	/**
	 * Stored per-camera rotation preference plus the live value from getCameraRotation, recomputed
	 * on every onResume.
	 */
	private int cameraRotation = 0;
	private ImageView faceRectView;
	private SensorManager sensorManager;
	private Sensor lightSensor;
	/**
	 * Latest light sensor reading, written by the sensor listener. It starts at 0, which is below
	 * the 10 threshold in onCaptureStart, so auto mode lights the front fill light until a reading
	 * arrives.
	 */
	private float lightValue;
	private GestureDetector gestureDetector;
	private boolean isBottomBarHidden = false;
	private FrameLayout waitingContainer;
	private boolean isSwipeDisabled = false;
	/**
	 * Beauty softening strength handed to the preview in setupCamera.
	 */
	private float softenLevel = 0.7f;
	/**
	 * Preview container size computed in setupPreviewLayout once the camera reports a preview
	 * size.
	 */
	private int surfaceWidth;
	private int surfaceHeight;
	SensorEventListener lightListener;
	private int screenWidth;
	private int screenHeight;
	ImageView takePicTip;
	private FrameLayout takingBarContainer;
	private FrameLayout reflectTouchContainer;
	private ImageView delayImageView;
	private ImageView focusView;
	private ImageView waitPhotoView;
	/**
	 * Selected filter name, saved under KEY_FILTER_NAME when it changes and read back from there
	 * after the first layout pass, with the R.string.origin text as the default.
	 */
	private String filterName="";
	private SelfieFilterContainer.FilterListener filterListener = new SelfieFilterContainer.FilterListener() {
		@Override
		public void onFilterTypeChanged(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType,String filtername) {
            // The item is looked up by name so the filter's stored level can be applied together
            // with its type.
            BeautyFilterItem item = BeautyFilterManager.getInstance().getFilterItem(filtername);

			filterName = filtername;
			if (previewView != null) {
				previewView.setFilterType(filterType);
				previewView.setFilterLevel(item.filterLevel);

				// Saved only while a preview exists; setupPreviewLayout reads this key back.
				CameraPrefs.putString(CameraPrefs.KEY_FILTER_NAME, VideoStickerCamApplication.context, filtername);


			}
		}

		@Override
		public void onFilterLevelChanged(float value) {
			if (previewView != null) {
				// A slider change updates only the level and leaves the filter type as it is.
				previewView.setFilterLevel(value);

			}
		}


	};
	/**
	 * 主界面下方功能区域的监听器
	 */
	private SelfieCaptureContainer.CaptureListener captureListener = new SelfieCaptureContainer.CaptureListener() {
		@Override
		public void onCaptureClick() {
			// Both paths end in takePhoto; the countdown path reaches it on its fourth step.
			if (countdownEnabled) {
				/**
				 * 延时拍摄
				 */
				startCountdown();
			} else {
				takePhoto();
			}
		}

		@Override
		public void onCloseClick() {
			if (getActivity() != null) {
				// The finish call is posted to the UI thread instead of being made directly in the
				// click callback.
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
			if (listener != null) {
				listener.onSelectCamPhotoUse(ActivityCameraNew.SELECT_CAM_PHOTO_USE.FACESWAP_NEW);
			}
		}
	};

	/**
	 * 最底层容器的触摸监听器，为了处理左右滑动操作
	 */
	private View.OnTouchListener containerTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					touchDownX = event.getX();
					touchDownY = event.getY();
					break;
				case MotionEvent.ACTION_UP:
					if (event.getX() - touchDownX < -50.0f && isSwipeDisabled == false) {
						/**
						 * 这里左滑
						 */
					} else if (event.getX() - touchDownX > 50.0f && isSwipeDisabled == false) {
						/**
						 * 这里右滑
						 */
					} else {
						// nothing;
						// 或是swipe被禁用，也不响应左右滑动事件
					}
					break;
				default:
					break;
			}

			// Returning true consumes ACTION_DOWN, which is what makes the container go on
			// receiving the ACTION_UP compared above.
			return true;
		}
	};

	private VideoStickerTopContainer.TopBarListener topContainerListener = new VideoStickerTopContainer.TopBarListener() {
		@Override
		public void onFlashClicked() {
            // Back camera with reported modes: advance one step and wrap around. With a
            // three-entry list, index 2 becomes 3 % 3 = 0, the first mode again.
            if((previewView.getFlashLightList().size() != 0) && !previewView.isFrontFacing()){
                flashIndex ++;
                flashIndex = flashIndex % previewView.getFlashLightList().size();
                topContainer.setFlashFlag(flashIndex);
                updateFlashState(flashIndex);
            }
            else if((previewView.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO || previewView.getCaptureState() == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO) && previewView.isFrontFacing()){

                flashIndex ++;
                flashIndex = flashIndex % 3;
                updateFlashState(flashIndex);

            }
		}

		@Override
		public void onRetakeClicked() {
			// Both overlays are cleared before the host switches camera, so neither stays on
			// screen over the new preview.
			hideFocusIndicator();
			hideCaptureAnimation();
			if (listener != null) {
				listener.onSwitchCamera();
			}
		}

		@Override
		public void onCloseClicked() {
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	};

	/**
	 * Only touches on the preview surface go to the gesture detector; returning true keeps the
	 * rest of each gesture coming to this listener.
	 */
	private View.OnTouchListener previewTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			if (v.getId() == R.id.cameraPreview_surfaceView) {
				gestureDetector.onTouchEvent(event);
			}

			return true;
		}
	};
	/**
	 * Bound to the looper of the thread that constructs the fragment; countdown steps are posted
	 * here and onPause removes any that are pending.
	 */
	private Handler handler = new Handler();
	/**
	 * Step counter for startCountdown: 1 to 3 show the counter images, 4 captures, 5 hides the
	 * counter, and at 6 posting stops.
	 */
	private int countdown = 1;

	public static CaptureForPhotoFragment newInstance() {
		CaptureForPhotoFragment fragment = new CaptureForPhotoFragment();
		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		try {
			// The host activity has to implement CameraHostListener. If it does not, the cast
			// failure is only logged and listener stays null, so the calls that check it for null
			// do nothing.
			listener = (CameraHostListener) activity;

		} catch (ClassCastException e) {
			Crashlytics.logException(e);
		}

	}

	public CaptureForPhotoFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_capture_forphoto, container, false);
		view.setClickable(true);    // keep touches from reaching views underneath

		// Order matters: bindListeners and setupCamera use the views that bindViews looks up.
		bindViews(view);
		bindListeners();
		setupCamera();

		return view;
	}

	private void bindViews(View view) {
		previewView = (BeautyCameraGLSurfaceView) view.findViewById(R.id.cameraPreview_surfaceView);

        ((ActivityCameraNew)getActivity()).setCameraView(previewView);
		takingBarContainer = (FrameLayout) view.findViewById(R.id.selfie_capture_layout);
		captureContainer = (SelfieCaptureContainer) view.findViewById(R.id.selfie_capture_container);
		topContainer = (VideoStickerTopContainer) view.findViewById(R.id.selfie_top_container);
		takePicTip = (ImageView) view.findViewById(R.id.takepicTip);
		previewContainer = (FrameLayout) view.findViewById(R.id.cameraPreview_afl);
		switchCamView = view.findViewById(R.id.view_switchcam_use);

		faceRectView = (ImageView) view.findViewById(R.id.find_face_rect);
		focusView = (ImageView) view.findViewById(R.id.img_touch_focus);
		waitPhotoView = (ImageView) view.findViewById(R.id.img_wait_take_photo);
		reflectTouchContainer = (FrameLayout) view.findViewById(R.id.refect_touch_container);

		delayImageView = (ImageView) view.findViewById(R.id.delay_image_view);

		filterContainer = (SelfieFilterContainer) view.findViewById(R.id.cam_filter_container);
		toolContainer = (FrameLayout) view.findViewById(R.id.cameratoolcontianer);
		fillLightView = view.findViewById(R.id.view_filllight_use);
		waitingContainer = (FrameLayout) view.findViewById(R.id.waittingContainer);

		filterContainer.setFilterSeekbarIsFromCam(true);
		// Only registers the layout listener; the sizing itself happens once the bar container has
		// been laid out.
		setupPreviewLayout();
		takePicTip.setVisibility(View.INVISIBLE);
		captureContainer.setBackBtnBmpId(R.drawable.btn_faceswap_capture_back);
		captureContainer.setCaptureBtnBmpId(R.drawable.btn_faceswap_capturephoto);
		captureContainer.setLibBtnBmpId(R.drawable.btn_faceswap_capture_lib);
		topContainer.setBackVisibility(View.GONE);
	}

	private void setupCamera() {
		// Created here, before any touch can arrive, because previewTouchListener forwards events
		// to it without checking for null.
		gestureDetector = new GestureDetector(VideoStickerCamApplication.context, gestureListener);
		previewView.setSoftenLevel(softenLevel);

		previewView.setUseAutoFocus(true);
		// AutoFocusMoveCallback exists from API 16 on, so older devices never show the
		// moving-focus indicator.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			previewView.setAutoFocusCallBack(new Camera.AutoFocusMoveCallback() {

				@Override
				public void onAutoFocusMoving(boolean start, Camera camera) {
					if (start == true) {
						// With bCenter true, showFocusIndicator leaves the indicator at its
						// laid-out position and only starts the blinking.
						showFocusIndicator(0, 0, true);
					} else {
						focusView.setVisibility(View.INVISIBLE);
						focusView.clearAnimation();
					}
				}
			});
		}

		// Sound defaults to on and tap-to-capture to off when the preferences hold no value yet.
		boolean isSoundOn = CameraPrefs.getBoolean(CameraPrefs.KEY_SOUND_ON, VideoStickerCamApplication.context, true);
		touchTakePhoto = CameraPrefs.getBoolean(CameraPrefs.KEY_TAP_SCREEN_CAPTURE, VideoStickerCamApplication.context, false);

		previewView.setSoundOn(isSoundOn);

		updateScreenSize();

		// The screen starts in single-photo mode, with the preview sized for the full display
		// measured just above.
		applyCaptureState(screenWidth, screenHeight, CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO);
	}

	private void bindListeners() {
		captureContainer.setListener(captureListener);
		topContainer.setListener(topContainerListener);
		previewView.setCameraCaptureCallBack(this);
		previewView.setOnTouchListener(previewTouchListener);
		captureContainer.setOnTouchListener(containerTouchListener);
		filterContainer.setListener(filterListener);
	}

	/**
	 * If the fragment is detached, the previous sizes are kept, which are 0 before the first
	 * successful call.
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
	 * Only the two photo states reset the preview ratio and re-initialise the preview size for the
	 * given screen; any other state only changes the capture state.
	 */
	public void applyCaptureState(int nScreenWidth, int nScreenHeight, CameraGLSurfaceView.EnumCameraCaptureState state) {
		if (previewView != null) {
			previewView.setCaptureState(state);
			if ((state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_TAKE_PHOTO) || (state == CameraGLSurfaceView.EnumCameraCaptureState.STATE_CONTINUOUS_PHOTO)) {
				previewView.setPreviewRatio(CameraGLSurfaceView.EnumPreviewRatio.Ratio_none);
				Log.e(CLASSTAG, "initCameraPreviewSize begin");
				previewView.initCameraPreviewSize(nScreenWidth, nScreenHeight);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (previewView != null) {
			previewView.pauseAll();

		}

		// Stops light readings while the screen is paused; onResume registers a fresh listener.
		unregisterLightSensor();
		// A countdown ends with the pause; onResume hides its overlay.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Each resume creates a new listener and stores it in lightListener, which is the one that
		// unregisterLightSensor removes.
		registerLightSensor();

		// The GL view is resumed before the preview is started on it.
		previewView.resumeAll();
		previewView.startPreview();

		// The stored offset is chosen by facing and then added to the live rotation. For example,
		// a stored 90 plus a live 270 gives 360, and 360 % 360 = 0 maps to NORMAL.
		if (previewView.isFrontFacing()) {
			cameraRotation = CameraPrefs.getInt(CameraPrefs.KEY_FRONT_CAMERA_ROTATION, VideoStickerCamApplication.context, 0);
		} else {
			cameraRotation = CameraPrefs.getInt(CameraPrefs.KEY_BACK_CAMERA_ROTATION, VideoStickerCamApplication.context, 0);
		}

		cameraRotation += getCameraRotation();

		Rotation rotationCor = Rotation.NORMAL;

		// Only exact multiples of 90 select a rotation; any other remainder falls through to
		// NORMAL.
		switch (cameraRotation % 360) {
			case 90:
				rotationCor = Rotation.ROTATION_90;
				break;
			case 180:
				rotationCor = Rotation.ROTATION_180;
				break;
			case 270:
				rotationCor = Rotation.ROTATION_270;
				break;
			case 0:
			default:
				break;
		}

		previewView.setRotation(rotationCor, previewView.isFrontFacing(), false);

		// Clears a taking-photo flag left over from before the pause, so takePhoto accepts the
		// next capture.
		previewView.setIsTakingPhoto(false);
		fillLightView.setVisibility(View.INVISIBLE);

		// Reapplies the remembered flash choice: the icon for either camera, and the camera mode
		// as well when the back camera is used.
		updateFlashState(flashIndex);

		reflectTouchContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Turns the display rotation into degrees and combines it with the camera sensor's mounting
	 * angle: a front camera adds the two, a back camera subtracts. For example, a back sensor at
	 * 90 with the display at 90 gives (90 - 90 + 360) % 360 = 0, and a front sensor at 270 with
	 * the display at 90 gives (270 + 90) % 360 = 0. A detached fragment gets 0.
	 */
	public int getCameraRotation() {

		if (getActivity() == null) {
			return 0;
		}

		int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
			case Surface.ROTATION_0:
				degrees = 0;
				break;
			case Surface.ROTATION_90:
				degrees = 90;
				break;
			case Surface.ROTATION_180:
				degrees = 180;
				break;
			case Surface.ROTATION_270:
				degrees = 270;
				break;
		}
		int result = 1;
		if (previewView != null) {
			Camera.CameraInfo info = previewView.getCameraInfo();

			if (info != null) {
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					result = (info.orientation + degrees) % 360;
				} else {
					// back-facing
					result = (info.orientation - degrees + 360) % 360;
				}
			}
		}

		return result;
	}

	private void startCountdown() {
		// The overlay is shown for the countdown; resetCaptureState and onResume hide it again.
		reflectTouchContainer.setVisibility(View.VISIBLE);
		delayImageView.setVisibility(View.VISIBLE);

		// Resetting the counter makes a new countdown start from the first image even after an
		// earlier one has finished.
		countdown = 1;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				switch (countdown) {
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
						takePhoto();
						break;
					default:
						delayImageView.setVisibility(View.INVISIBLE);
						break;
				}

				countdown++;
				if (countdown <= 5) {
					handler.postDelayed(this, 1000);

				}
			}
		};

		// The first step runs at once and each later one 1000 ms after the previous, so the photo
		// is taken about 3 s after the start and the counter is hidden at about 4 s.
		handler.post(runnable);

	}

	/**
	 * On the front camera only the icon changes, because the fill light is decided in
	 * onCaptureStart. On the back camera the mode string at flashIndex picks the icon and is
	 * applied to the camera, with torch sharing the on icon. An index past the end of the list, or
	 * a string other than these four, changes nothing.
	 */
	public void updateFlashState(int flashIndex) {
		ArrayList<String> flashList = previewView.getFlashLightList();

		if (previewView.isFrontFacing()) {
			switch (flashIndex) {
				case 0:
					topContainer.setFlashState(0, R.drawable.btn_cameraflash_auto_l);
					break;
				case 1:
					topContainer.setFlashState(0, R.drawable.btn_cameraflash_off_l);
					break;
				case 2:
					topContainer.setFlashState(0, R.drawable.btn_cameraflash_on_l);
					break;
			}
		} else {
			if (!previewView.isFrontFacing() && flashIndex < flashList.size()) {

				if (flashList.get(flashIndex).equals("auto")) {
					topContainer.setFlashState(0, R.drawable.btn_cameraflash_auto_l);
					previewView.setCameraFlashlight("auto");
				}
				if (flashList.get(flashIndex).equals("off")) {
					topContainer.setFlashState(0, R.drawable.btn_cameraflash_off_l);
					previewView.setCameraFlashlight("off");
				}
				if (flashList.get(flashIndex).equals("on")) {
					topContainer.setFlashState(0, R.drawable.btn_cameraflash_on_l);
					previewView.setCameraFlashlight("on");
				}
				if (flashList.get(flashIndex).equals("torch")) {
					topContainer.setFlashState(0, R.drawable.btn_cameraflash_on_l);
					previewView.setCameraFlashlight("torch");
				}

			}
		}
	}

	private void takePhoto() {
		// Ignored while a capture is already running. Before a new capture starts, any save that
		// ImageSaveManager is still working on is cancelled.
		if (!previewView.getIsTakingPhoto()) {


			if(!ImageSaveManager.getInstance().isIdle()){
				ImageSaveManager.getInstance().cancel();
			}

			showCaptureAnimation();

			// The result comes back through the CaptureCallback methods below, which bindListeners
			// registered on the preview.
			previewView.takePhoto();
		}
	}

	private void showWaitingView() {
		if (waitingContainer != null) {
			waitingContainer.setVisibility(View.VISIBLE);
		}
	}

	private void hideWaitingView() {
		if (waitingContainer != null) {
			waitingContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes takePhoto usable again and removes the overlay that blocks touches during a capture.
	 */
	private void resetCaptureState() {
		previewView.setIsTakingPhoto(false);
		reflectTouchContainer.setVisibility(View.INVISIBLE);
	}

	/**
	 * Called from the worker thread in onPictureTaken and from the save failure callback, so the
	 * work is posted to the UI thread, where the activity is checked again. Without an open camera
	 * there is no preview to restart, and the screen closes instead.
	 */
	private void restartPreviewAfterError() {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (getActivity() != null) {
						if (previewView.getCamera() == null) {
							getActivity().finish();
						} else {
							previewView.startPreview();
							fillLightView.setVisibility(View.INVISIBLE);

							resetCaptureState();
							hideWaitingView();
						}
					}
				}
			});
		}
	}

	/**
	 * The indicator fades from opaque to clear and back, 500 ms each way, until hideFocusIndicator
	 * clears the animation. With bCenter true, x and y are ignored.
	 */
	private void showFocusIndicator(float x, float y, boolean bCenter) {
		focusView.setVisibility(View.VISIBLE);

		Animation fadeInOut = new AlphaAnimation(1.0f, 0.0f);
		fadeInOut.setDuration(500);
		fadeInOut.setInterpolator(new LinearInterpolator());
		fadeInOut.setRepeatCount(Animation.INFINITE);
		fadeInOut.setRepeatMode(Animation.REVERSE);
		focusView.startAnimation(fadeInOut);

		if (bCenter == false) {
			focusView.setX(x);
			focusView.setY(y);
		}
	}

	public void hideFocusIndicator() {
		focusView.setVisibility(View.INVISIBLE);
		focusView.clearAnimation();
	}

	/**
	 * The waiting image pulses between full and 30% alpha every 100 ms until onPictureTaken or
	 * onRetakeClicked stops it.
	 */
	private void showCaptureAnimation() {
		hideFocusIndicator();

		waitPhotoView.setVisibility(View.VISIBLE);

		Animation fadeInOut = new AlphaAnimation(1.0f, 0.3f);
		fadeInOut.setDuration(100);
		fadeInOut.setInterpolator(new LinearInterpolator());
		fadeInOut.setRepeatCount(Animation.INFINITE);
		fadeInOut.setRepeatMode(Animation.REVERSE);
		waitPhotoView.startAnimation(fadeInOut);
	}

	private void hideCaptureAnimation() {
		waitPhotoView.setVisibility(View.INVISIBLE);
		waitPhotoView.clearAnimation();
	}

	/**
	 * Capturing image part.
	 */
	@Override
	public void onPictureTaken(final byte[] data) {

		// Read here, when the callback arrives, so that the worker thread uses the facing of this
		// capture even if the camera is switched while it runs.
		final boolean isFrontFacing = previewView.isFrontFacing();

		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				hideCaptureAnimation();
				playTakePicTip();
				// Ends the fill light that onCaptureStart may have shown for a front-camera shot.
				fillLightView.setVisibility(View.INVISIBLE);
				// The fill light's full brightness gives way to the user's setting again.
				WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
				lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
				getActivity().getWindow().setAttributes(lp);
			}
		});

		showWaitingView();

		// saving image in background thread
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (getActivity() != null) {
					try {
						final File pictureFile = PictureFileHelper.createPictureFile(true, getActivity());
						// This one value bounds the decode and also sets the final height of the
						// picture.
						int maxImageSize = AppConfig.getMaxResolution(-1);
						Bitmap realImage = BitmapUtils.decodeSampledBitmap(data, data, maxImageSize, maxImageSize);
						Matrix mtx = new Matrix();
						// The picture is rotated first and then, for the front camera, flipped
						// horizontally, so the mirror acts in the rotated frame. With the order
						// swapped, a 90 or 270 rotation would end up flipped top to bottom.
						mtx.postRotate(PhotoRotationHelper.getRotation(isFrontFacing, getActivity())); //rotate based on orientation
						if (isFrontFacing == true) {
							mtx.postScale(-1, 1);
						}

						realImage = Bitmap.createBitmap(realImage, 0, 0, realImage.getWidth(), realImage.getHeight(), mtx, true);

						// Scales the image so its height is maxImageSize and its aspect ratio is
						// kept. For example, 3000x4000 with a maximum of 1600 gives a ratio of
						// 0.75 and a result of 1200x1600.
						float scaleRatio = realImage.getWidth() * 1.0f / realImage.getHeight();
						realImage = Bitmap.createScaledBitmap(realImage, (int) (maxImageSize * scaleRatio), maxImageSize, true);


						ImageSaveManager.getInstance().saveBitmap(realImage, pictureFile.getAbsolutePath(), false, new ImageSaveManager.SaveCallback() {
							@Override
							public void onSaveSuccess() {
								// On success the preview is stopped and the saved file's URI is
								// passed to the host, which takes over from here. A fragment that
								// has been left gets nothing.
								if (getActivity() == null) {
									return;
								}
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if (getActivity() != null) {
											previewView.stopPreview();

											listener.onImageSaved(Uri.fromFile(pictureFile).toString());
										}
									}
								});

							}

							@Override
							public void onSaveFailed() {
								// After a failed save, the preview restarts and the screen stays
								// ready for another capture.
								restartPreviewAfterError();
							}
						});



					} catch (Throwable e) {
						// Catching Throwable also covers an OutOfMemoryError thrown while decoding
						// or scaling, and the preview is restarted in that case too.
						e.printStackTrace();

						// restart preview
						restartPreviewAfterError();
					}
				}
			}
		}).start();


	}

	@Override
	public void onCaptureStart(boolean isFrontFacing) {
		// Only the front camera uses the screen as a fill light. flashIndex 2 (on) always lights
		// it, 0 (auto) lights it only when the last reading is below 10, and 1 (off) never does.
		// Full brightness stays on until onPictureTaken restores the user's setting.
		if (isFrontFacing) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (flashIndex == 2) {
						fillLightView.setVisibility(View.VISIBLE);

						WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
						lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
						getActivity().getWindow().setAttributes(lp);

					} else {
						if (flashIndex == 0 && lightValue < 10.0f) {
							fillLightView.setVisibility(View.VISIBLE);

							WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
							lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
							getActivity().getWindow().setAttributes(lp);
						} else {
							fillLightView.setVisibility(View.INVISIBLE);

						}
					}
				}
			});
		}
	}

	@Override
	public void a(Bitmap face) {
		// no need
	}

	/**
	 * On a device without a light sensor nothing is registered, so lightValue keeps its last
	 * value, which is 0 before any reading.
	 */
	private void registerLightSensor() {
		sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
		lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

		if (lightSensor != null) {
			float maximum = lightSensor.getMaximumRange();
			Log.e(CLASSTAG, "light sensor maximum = " + maximum);
			lightListener = new SensorEventListener() {

				@Override
				public void onSensorChanged(SensorEvent event) {
					lightValue = event.values[0];
				}

				@Override
				public void onAccuracyChanged(Sensor sensor, int accuracy) {
					Log.e(CLASSTAG, "accuracy = " + accuracy);
				}
			};

			sensorManager.registerListener(lightListener, lightSensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	private void unregisterLightSensor() {
		// Only the listener from the latest registration is removed.
		if (lightListener != null && lightSensor != null) {
			sensorManager.unregisterListener(lightListener, lightSensor);
		}
	}

	/**
	 * In portrait, fits the camera preview, whose width and height come in landscape order, into
	 * the space between a 45 dp top bar and a 104 dp bottom bar. The bottom bar gets whatever
	 * height the preview leaves below it. The tool container is then placed above the bar, and the
	 * listener removes itself at the end of its first run.
	 */
	private void setupPreviewLayout() {
		takingBarContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				int takingBarMinH, srcW, topBarH, takingBarH, srcH;
				srcH = getResources().getDisplayMetrics().heightPixels;
				srcW = getResources().getDisplayMetrics().widthPixels;

				takingBarMinH = DensityUtils.dip2px(VideoStickerCamApplication.context, 104.0f);
				takingBarH = takingBarMinH;

				topBarH = DensityUtils.dip2px(VideoStickerCamApplication.context, 44.0f);

				FrameLayout.LayoutParams surfaceparams;

				FrameLayout.LayoutParams filterparams;

				FrameLayout.LayoutParams titlebarParams;
				FrameLayout.LayoutParams takingbarparams;

				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) previewContainer.getLayoutParams();
				FrameLayout.LayoutParams layoutParams1 = (FrameLayout.LayoutParams) captureContainer.getLayoutParams();

				int surfaceH, surfaceW;
				int mCameraPreviewWidth, mCameraPreviewHeight;
				mCameraPreviewWidth = previewView.getPreviewWidth();
				mCameraPreviewHeight = previewView.getPreviewHeight();

				// While the camera has not reported a preview size, both values are 0. The bars
				// then keep their XML layout, and only the tool container is placed, from the 104
				// dp minimum.
				if (mCameraPreviewWidth != 0 && mCameraPreviewHeight != 0) {
					topBarH = DensityUtils.dip2px(VideoStickerCamApplication.context, 45.0f);

					int minBarH = DensityUtils.dip2px(VideoStickerCamApplication.context, 104.0f);
					srcW = getResources().getDisplayMetrics().widthPixels;
					srcH = getResources().getDisplayMetrics().heightPixels;

					int adjustSurfaceH = srcH - minBarH - topBarH;
					int adjustSurfaceW = srcW;

					float layoutRatio = adjustSurfaceW * 1.0f / adjustSurfaceH;

					// Compares the free area's width/height with the preview's height/width.
					// Assuming a dp scale of 3 on a 1080x1920 screen, the area is 1080 x (1920 -
					// 312 - 135) = 1080x1473, a ratio of 0.733. A 1280x720 preview (0.5625) takes
					// the else branch: height 1473, width 1473 * 720 / 1280 = 828, and the bar
					// stays 312. A 1440x1080 preview (0.75) takes this branch: width 1080, height
					// 1440, and the bar becomes 1920 - 1440 = 480.
					if (layoutRatio < (mCameraPreviewHeight * 1.0f / mCameraPreviewWidth)) {
						surfaceW = adjustSurfaceW;

						surfaceH = (int) (surfaceW * 1.0f * mCameraPreviewWidth / mCameraPreviewHeight);

						takingBarH = srcH - surfaceH;

					} else {
						surfaceH = adjustSurfaceH;

						surfaceW = (int) (surfaceH * 1.0f * mCameraPreviewHeight / mCameraPreviewWidth);

						takingBarH = takingBarMinH;
					}

					surfaceparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

					// Centres the preview horizontally; in the 828 px example the margin is (1080
					// - 828) / 2 = 126. With a top margin of 0, the top bar overlays the preview.
					surfaceparams.leftMargin = (srcW - surfaceW) / 2;
					surfaceparams.topMargin = 0;

					surfaceparams.height = surfaceH;
					surfaceparams.width = surfaceW;
					surfaceparams.gravity = Gravity.TOP | Gravity.TOP;
					previewContainer.setLayoutParams(surfaceparams);

					surfaceWidth = surfaceW;
					surfaceHeight = surfaceH;

					titlebarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
					titlebarParams.leftMargin = 0;
					titlebarParams.topMargin = 0;
					titlebarParams.gravity = Gravity.TOP | Gravity.TOP;

					titlebarParams.width = srcW;
					titlebarParams.height = topBarH;

					topContainer.setLayoutParams(titlebarParams);

					takingbarparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

					takingbarparams.leftMargin = 0;
					takingbarparams.bottomMargin = 0;
					takingbarparams.height = takingBarH;
					takingbarparams.width = srcW;
					takingbarparams.gravity = Gravity.BOTTOM | Gravity.BOTTOM;

					takingBarContainer.setLayoutParams(takingbarparams);

					// The host gets the final preview box after the views have their new layout
					// params.
					if (listener != null) {
						listener.onPreviewSizeChanged(surfaceW, surfaceH);
					}

					Log.e(CLASSTAG, "srcH=" + srcH + ", srcW=" + srcW);

					Log.e(CLASSTAG, "mCameraPreviewWidth=" + mCameraPreviewWidth + ", mCameraPreviewHeight=" + mCameraPreviewHeight);

					Log.e(CLASSTAG, "mSurfaceContainerWidth=" + surfaceWidth + ", mSurfaceContainerHeight=" + surfaceHeight);

					Log.e(CLASSTAG, "surfaceH=" + surfaceH + ", takingBarH=" + takingBarH);
				}

				// bottom margin of the filter area depends on whether the bottom bar is hidden
				int filterBMargin;
				// With the bottom bar hidden, the tool container sits on the bar's top edge.
				// Otherwise it drops 84 dp into the bar: 312 - 252 = 60 px at a scale of 3.
				if (isBottomBarHidden) {
					filterBMargin = takingBarH;
				} else {
					int offset = DensityUtils.dip2px(VideoStickerCamApplication.context, 84.0f);
					filterBMargin = takingBarH - offset;
				}

				filterparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

				filterparams.leftMargin = 0;

				filterparams.width = srcW;
				filterparams.gravity = Gravity.BOTTOM | Gravity.BOTTOM;
				filterparams.bottomMargin = filterBMargin;
				toolContainer.setLayoutParams(filterparams);

				filterName = CameraPrefs.getString(CameraPrefs.KEY_FILTER_NAME, VideoStickerCamApplication.context, VideoStickerCamApplication.context.getResources().getString(R.string.origin));


				// removeOnGlobalLayoutListener exists from API 16 on, and older versions use the
				// older method name. Removing the listener keeps later layout passes from running
				// the sizing again.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					captureContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					captureContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}

		});
	}

	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			return super.onSingleTapUp(ev);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			PointF pointf = new PointF(e.getX(), e.getY());

			// With tap-to-capture on, every confirmed tap takes a photo and tap focus is never
			// offered.
			if (touchTakePhoto) {
				if (countdownEnabled) {
					/**
					 * 延时拍摄
					 */
					startCountdown();
				} else {
					takePhoto();
				}
			}
			// back camera without auto focus: show the focus indicator at the tap
			else if (!previewView.isFrontFacing() && !previewView.getSupportAutoFocus()) {
				showFocusIndicator(e.getX() - focusView.getHeight() / 2, e.getY(), false);

				if (listener != null) {
					listener.onTouchFocus();
				}
			}

			System.out.println("touchtake:" + touchTakePhoto);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// A horizontal fling of more than 50 px in either direction, while swipes are allowed,
			// only records that the function tip should stay hidden. Returning false leaves the
			// fling unconsumed.
			if ((e1.getX() - e2.getX()) > 50.0f && Math.abs(velocityX) > 0 && isSwipeDisabled == false) {
				CameraPrefs.putBoolean(CameraPrefs.KEY_FUNC_TIP_HIDDEN, VideoStickerCamApplication.context, true);
			} else if ((e2.getX() - e1.getX()) > 50.0f && Math.abs(velocityX) > 0 && isSwipeDisabled == false) {
				CameraPrefs.putBoolean(CameraPrefs.KEY_FUNC_TIP_HIDDEN, VideoStickerCamApplication.context, true);
			}

			return false;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result that carries a data URI is imported, whatever its request or result code.
		// On success the picked URI itself is reported to the host, in the same way a captured
		// file is reported.
		if (data != null) {
			final Uri selectedImageUri = data.getData();
			if (selectedImageUri != null) {

				ImageSaveManager.getInstance().saveImageFromUri(getActivity(), selectedImageUri, new ImageSaveManager.SaveCallback() {
					@Override
					public void onSaveSuccess() {
						if (listener != null) {
							listener.onImageSaved(selectedImageUri.toString());
						}
					}

					@Override
					public void onSaveFailed() {

					}
				});
			}
		}
	}

	private void playTakePicTip() {
		// Passing false hides the tip again when its animation ends.
		animateView(takePicTip, R.anim.anim_takepic_tip, false);
	}

	/**
	 * When keepVisible is false, the view is hidden again as the animation ends.
	 */
	private void animateView(final View view, int anim, final boolean keepVisible) {
		// The view is made visible before the animation starts so that the animation is drawn.
		view.setVisibility(View.VISIBLE);
		Animation framecloseanim = AnimationUtils.loadAnimation(VideoStickerCamApplication.context, anim);
		framecloseanim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (keepVisible == false) {
					view.setVisibility(View.INVISIBLE);
				}
			}
		});
		view.startAnimation(framecloseanim);
	}

}
