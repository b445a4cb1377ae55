/*
 * Hosts one camera fragment chosen from the launch intent and keeps the GL camera view that this
 * fragment hands in through setCameraView. It answers the fragment's callbacks: volume keys,
 * focus, camera switch, rotation correction, album picks and finished photos. A finished photo
 * either opens the makeup editor or is returned to the caller as result data, and returning it
 * finishes this screen. setCameraView must have been called before onSwitchCamera, onTouchFocus or
 * onCorrectFaceClick, because these use cameraView directly. The preview rotation is a per-camera
 * offset stored in CameraPrefs plus the angle that the shown fragment computes.
 */
package com.brinedor.beautyui.gpuimage.sample.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;

import camera.video.msqrd.face.swap.stickers.R;

import com.brinedor.beautyui.newui.CaptureForPhotoFragment;
import com.brinedor.beautyui.newui.EnumTakePhotoState;
import com.brinedor.beautyui.newui.FotoMakeUpActivity;
import com.brinedor.beautyui.newui.SelfieCaptureFragment;
import com.brinedor.tiezhicam.VideoStickerCaptureFragment;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.camera.BeautyCameraGLSurfaceView;
import unnamed.CameraHostListener;
import unnamed.CameraPrefs;
import unnamed.CaptureHost;

/**
 * The camera screen (launcher). It hosts one of the three camera fragments, picked by EXTRA_FRAGMENT, drives
 * their camera view, and ends their jobs: a photo goes on to the makeup editor from the Makeup tab, otherwise
 * it is returned to the caller.
 */
public class ActivityCameraNew extends FragmentActivity implements CameraHostListener, CaptureHost {
    /**
     * Takes the two values below; a missing or different value gives the selfie camera.
     */
    public static final String EXTRA_FRAGMENT = "fragment";
    public static final String FRAGMENT_FACESWAP = "faceswap";
    public static final String FRAGMENT_VIDEOSTICKER = "videosticker";
    /**
     * The pick is started from the fragment, so the fragment, not this activity, receives this
     * request code with the result.
     */
    private static final int REQUEST_PICK = 1;

    public enum SELECT_CAM_PHOTO_USE { STICKER_SWIPEFACE, FACESWAP_NEW }

    private BeautyCameraGLSurfaceView cameraView;
    /**
     * Holds the one hosted fragment. The casts in hideFocus and applyRotation require it to be one
     * of the three camera fragment types.
     */
    private Fragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the fragment is built and added. After recreation the fragment manager
        // has already restored it, so it is looked up instead, which avoids adding a second copy.
        if (savedInstanceState == null) {
            fragment = createFragment(getIntent().getStringExtra(EXTRA_FRAGMENT));
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
        } else {
            fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /** No extra: the selfie camera. FRAGMENT_FACESWAP / FRAGMENT_VIDEOSTICKER: the other two cameras. */
    private Fragment createFragment(String which) {
        if (FRAGMENT_FACESWAP.equals(which)) return CaptureForPhotoFragment.newInstance();
        if (FRAGMENT_VIDEOSTICKER.equals(which)) return new VideoStickerCaptureFragment();
        return SelfieCaptureFragment.newInstance();
    }

    public void setCameraView(BeautyCameraGLSurfaceView view) {
        cameraView = view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys work as a shutter only for the selfie fragment; with the other fragments
        // they fall through to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && fragment instanceof SelfieCaptureFragment) {
            // Only the first key-down starts the countdown; the repeats of a held key are consumed.
            if (event.getRepeatCount() == 0) {
                ((SelfieCaptureFragment) fragment).onVolumeKey(keyCode);
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPhotoReady(EnumTakePhotoState state, String filterName, float softenLevel, String imageUri, boolean isFrontFacing, boolean fromCamera) {
        // Only the Makeup state opens the editor; the beauty, filter and photo states return the
        // image to the caller.
        deliverPhoto(imageUri, state == EnumTakePhotoState.CAPTURE_MAKEUP);
    }

    @Override
    public void onImageSaved(String imageUri) {
        // A saved image is always returned to the caller.
        deliverPhoto(imageUri, false);
    }

    @Override
    public void onImagePicked(VideoStickerCaptureFragment.EnumTakePhotoState mode, String location, float softenLevel, String imageUri, boolean isFrontFacing, boolean fromCamera, int requestCode) {
        // This uses the video fragment's own state enum, where again only CAPTURE_MAKEUP opens the
        // editor.
        deliverPhoto(imageUri, mode == VideoStickerCaptureFragment.EnumTakePhotoState.CAPTURE_MAKEUP);
    }

    /**
     * With makeup true the editor starts and this screen stays open; with false the URI is set as
     * RESULT_OK data and this screen finishes.
     */
    private void deliverPhoto(String imageUri, boolean makeup) {
        if (makeup) {
            // Source 2: the makeup editor decodes the URI.
            startActivity(new Intent(this, FotoMakeUpActivity.class)
                    .putExtra(FotoMakeUpActivity.selectedImageUriKey, imageUri).putExtra(FotoMakeUpActivity.sourceFromKey, 2));
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.parse(imageUri)));
            finish();
        }
    }

    @Override
    public void onSelectCamPhotoUse(SELECT_CAM_PHOTO_USE use) {
        // Every use value leads to the same album pick.
        openAlbum();
    }

    /** Started from the fragment, so that its onActivityResult gets the picked image. */
    @Override
    public void openAlbum() {
        fragment.startActivityForResult(new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*"), REQUEST_PICK);
    }

    @Override
    public void onSwitchCamera() {
        // The camera is switched first because applyRotation reads the new facing and that
        // camera's own stored offset; after that the view_switchcam_use view is taken out of
        // layout.
        cameraView.switchCamera();
        applyRotation();
        findViewById(R.id.view_switchcam_use).setVisibility(View.GONE);
    }

    @Override
    public void onTouchFocus() {
        // The focus marker is hidden once the camera reports that focusing is done, whether it
        // succeeded or not.
        cameraView.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                hideFocus();
            }
        });
    }

    /** The focus has ended: the shown fragment hides its focus marker. */
    private void hideFocus() {
        // Any fragment that is not one of the first two types is cast to
        // VideoStickerCaptureFragment.
        if (fragment instanceof SelfieCaptureFragment) {
            ((SelfieCaptureFragment) fragment).hideFocusIndicator();
        } else if (fragment instanceof CaptureForPhotoFragment) {
            ((CaptureForPhotoFragment) fragment).hideFocusIndicator();
        } else {
            ((VideoStickerCaptureFragment) fragment).hideFocus();
        }
    }

    @Override
    public void onCorrectFaceClick() {
        String key = rotationKey();
        // Each press adds 90 degrees to the open camera's stored offset and wraps at 360 (0, 90,
        // 180, 270, 0). The key follows the current facing, so the front and back cameras keep
        // separate offsets.
        CameraPrefs.putInt(key, this, (CameraPrefs.getInt(key, this, 0) + 90) % 360);
        applyRotation();
    }

    @Override
    public void onPreviewSizeChanged(int surfaceWidth, int surfaceHeight) {
    }

    private String rotationKey() {
        return cameraView.isFrontFacing() ? CameraPrefs.KEY_FRONT_CAMERA_ROTATION : CameraPrefs.KEY_BACK_CAMERA_ROTATION;
    }

    /** The stored offset of the open camera plus the display and sensor angle that the shown fragment computes, as its onResume sets it. */
    private void applyRotation() {
        int base;
        if (fragment instanceof SelfieCaptureFragment) {
            base = ((SelfieCaptureFragment) fragment).getCameraRotation();
        } else if (fragment instanceof CaptureForPhotoFragment) {
            base = ((CaptureForPhotoFragment) fragment).getCameraRotation();
        } else {
            base = ((VideoStickerCaptureFragment) fragment).computeRotation();
        }
        // For example, a stored 270 plus a base of 180 gives 450 % 360 = 90, which becomes
        // ROTATION_90; any result other than 90, 180 or 270 becomes NORMAL.
        int degrees = (CameraPrefs.getInt(rotationKey(), this, 0) + base) % 360;
        Rotation rotation = degrees == 90 ? Rotation.ROTATION_90 : degrees == 180 ? Rotation.ROTATION_180
                : degrees == 270 ? Rotation.ROTATION_270 : Rotation.NORMAL;
        cameraView.setRotation(rotation, cameraView.isFrontFacing(), false);
    }
}
