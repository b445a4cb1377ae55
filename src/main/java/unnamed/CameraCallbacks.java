package unnamed;

/** Camera capture callbacks under their readable name. */
public class CameraCallbacks {
    public interface Callback {
        void onCaptureFinished();
    }
}
