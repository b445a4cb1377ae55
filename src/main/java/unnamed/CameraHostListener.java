/*
 * The calls cover user actions (choosing a photo use, correct face, camera switch, touch focus),
 * preview size changes, and a photo reported with its state, filter name, soften level, image URI,
 * facing and source.
 */
package unnamed;

import com.brinedor.beautyui.gpuimage.sample.activity.ActivityCameraNew;
import com.brinedor.beautyui.newui.EnumTakePhotoState;

/** What the photo camera fragments ask of their host activity. */
public interface CameraHostListener {
    void onSelectCamPhotoUse(ActivityCameraNew.SELECT_CAM_PHOTO_USE use);
    void onCorrectFaceClick();
    void onSwitchCamera();
    void onPhotoReady(EnumTakePhotoState state, String filterName, float softenLevel, String imageUri, boolean isFrontFacing, boolean fromCamera);
    void onImageSaved(String imageUri);
    void onTouchFocus();
    void onPreviewSizeChanged(int surfaceWidth, int surfaceHeight);
}
