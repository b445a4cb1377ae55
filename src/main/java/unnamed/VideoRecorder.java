package unnamed;

/** Stand-in for the video recorder (a codec): callers only hold a field of this type. */
public class VideoRecorder {
}
