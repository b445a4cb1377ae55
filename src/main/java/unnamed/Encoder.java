// Stand-in: no video codec runs here. The base of the encoders, keeping the members their callers use.
package unnamed;

public abstract class Encoder {
    /**
     * Listeners receive the encoder itself, once when it is prepared and once when it stops.
     */
    public interface Listener {
        void onPrepared(Encoder enc);
        void onStopped(Encoder enc);
    }
}
