// The camera view with beauty (soften) and colour filters. The filters go to the GL renderer, a stand-in here
// (unnamed.GLRenderer) that keeps them without drawing.
package jp.co.cyberagent.android.gpuimage.camera;

import android.content.Context;
import android.util.AttributeSet;

import jp.co.cyberagent.android.gpuimage.grafika.GPUImageBeautyFilterFactory;

/**
 * Each setter stores its value on the shared renderer, then calls requestRender. The parent only
 * renders when dirty, so without that call nothing would redraw.
 */
public class BeautyCameraGLSurfaceView extends CameraGLSurfaceView {
    public BeautyCameraGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getNeedTestFPS() {
        return false;
    }

    /**
     * The level is stored as given, with no clamping.
     */
    public void setSoftenLevel(float level) {
        renderer.softenLevel = level;
        requestRender();
    }

    /** null removes the filter. */
    public void setFilterType(GPUImageBeautyFilterFactory.BEAUTYCAM_FILTER_TYPE type) {
        renderer.filterType = type;
        requestRender();
    }

    public void setFilterLevel(float level) {
        renderer.filterLevel = level;
        requestRender();
    }
}
