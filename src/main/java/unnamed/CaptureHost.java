package unnamed;

/** What the video sticker camera fragment asks of its host activity. */
public interface CaptureHost {
    void onPreviewSizeChanged(int surfaceWidth, int surfaceHeight);
    void openAlbum();
    void onSwitchCamera();
    void onTouchFocus();
    /** mode: the fragment's own capture-state enum (VideoStickerCaptureFragment.EnumTakePhotoState). */
    void onImagePicked(Enum<?> mode, String location, float softenLevel, String imageUri, boolean isFrontFacing, boolean fromCamera, int requestCode);
}
