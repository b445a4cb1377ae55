// Stand-in: no video codec or muxer runs here. It keeps the shared EGL context and texture it is given and
// encodes nothing.
package unnamed;

import android.opengl.EGLContext;

public class MuxerEncoder extends Encoder {
    private EGLContext eglContext;
    private int textureId;

    /**
     * Only stores the shared context and texture id. Nothing in this class reads them back or
     * draws with them.
     */
    public void setEglContext(EGLContext sharedContext, int textureId) {
        this.eglContext = sharedContext;
        this.textureId = textureId;
    }
}
