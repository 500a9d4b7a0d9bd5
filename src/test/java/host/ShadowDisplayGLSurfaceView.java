package host;

import android.opengl.GLSurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part: a GL surface. The host has no GPU, so its GL thread is never given a surface
 * and pausing or resuming leaves it alone.
 */
@Implements(GLSurfaceView.class)
public class ShadowDisplayGLSurfaceView extends ShadowDisplaySurfaceView {
    @Implementation
    protected void onPause() {
    }

    @Implementation
    protected void onResume() {
    }
}
