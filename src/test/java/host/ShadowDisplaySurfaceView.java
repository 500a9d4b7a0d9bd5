package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.HashSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The host's part: the display behind a SurfaceView. The surface is announced when the view is
 * attached, and its size once laid out, as on a device, and what the app draws and posts on it is kept as a bitmap.
 */
@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
    private final DisplayHolder holder = new DisplayHolder();
    private Bitmap shown;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        for (SurfaceHolder.Callback callback : realView instanceof GLSurfaceView ? new HashSet<SurfaceHolder.Callback>() : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            // Its size follows once the view is laid out.
            realView.post(() -> callback.surfaceChanged(holder, PixelFormat.RGBA_8888, realView.getWidth(), realView.getHeight()));
        }
    }

    /** The last frame posted to the surface, or null. */
    public Bitmap getShown() {
        return shown;
    }

    private class DisplayHolder extends FakeSurfaceHolder {
        private final Surface surface = new Surface(new SurfaceTexture(false));
        private Bitmap drawing;

        @Override
        public Surface getSurface() {
            return surface;
        }

        private boolean locked;

        @Override
        public Canvas lockCanvas() {
            // As on a device, a surface still locked cannot be locked again.
            if (locked) {
                return null;
            }
            locked = true;
            drawing = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()), Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            locked = false;
            shown = drawing;
        }
    }
}
