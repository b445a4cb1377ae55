// Stand-in: no video codec runs here. The video sticker camera only holds a field of this type.
package unnamed;

/**
 * Declares no members, so an instance carries no state or behaviour.
 */
public class VideoRecorder {
}
