/*
 * Holds only a nested callback interface that is invoked once a capture has finished.
 */
package unnamed;

/** Callbacks of a camera capture. */
public class CameraCallbacks {
    public interface Callback {
        void onCaptureFinished();
    }
}
