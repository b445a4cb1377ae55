// Stand-in: GL rendering does not run here (no GL under Robolectric). This renderer keeps the state that the
// camera view hands it (filter, levels, rotation) and the members its callers use, and draws nothing.
package unnamed;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.cyberagent.android.gpuimage.Rotation;
import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

/**
 * Holds render state that callers set directly through public fields: filterType starts null,
 * filterLevel 1, softenLevel 0, rotation NORMAL, and both flips false.
 */
public class GLRenderer implements GLSurfaceView.Renderer {
    /**
     * null until a caller assigns an encoder.
     */
    public MuxerEncoder videoEncoder;
    public GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE filterType;
    public float filterLevel = 1f;
    public float softenLevel;
    public Rotation rotation = Rotation.NORMAL;
    public boolean flipHorizontal, flipVertical;

    /** No texture: nothing is drawn. */
    public int getTextureId() {
        return 0;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    @Override
    public void onDrawFrame(GL10 gl) {
    }
}
