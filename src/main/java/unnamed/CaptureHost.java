/*
 * The calls cover preview size changes, opening the album, switching camera, touch focus, and a
 * picked image reported with its mode, location, soften level, URI, facing, source and request
 * code.
 */
package unnamed;

import com.brinedor.tiezhicam.VideoStickerCaptureFragment;

/** What the video sticker camera fragment asks of its host activity. */
public interface CaptureHost {
    void onPreviewSizeChanged(int surfaceWidth, int surfaceHeight);
    void openAlbum();
    void onSwitchCamera();
    void onTouchFocus();
    void onImagePicked(VideoStickerCaptureFragment.EnumTakePhotoState mode, String location, float softenLevel, String imageUri, boolean isFrontFacing, boolean fromCamera, int requestCode);
}
