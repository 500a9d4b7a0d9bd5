package host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part: the device's camera, which like a phone's camera can zoom, has a torch, and
 * while previewing delivers NV21 frames of its preview size at its frame rate.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static ShadowDeviceCamera previewing;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean described;
    private Camera.PreviewCallback callback;
    private byte[] frame;

    private final Runnable deliver = new Runnable() {
        @Override
        public void run() {
            Camera.PreviewCallback current = callback;
            if (current == null || !isPreviewing()) {
                return;
            }
            Camera.Size size = getParameters().getPreviewSize();
            if (frame == null || frame.length != size.width * size.height * 3 / 2) {
                frame = new byte[size.width * size.height * 3 / 2];
                java.util.Arrays.fill(frame, (byte) 128);
            }
            current.onPreviewFrame(frame, null);
            handler.postDelayed(this, 1000 / Math.max(1, getParameters().getPreviewFrameRate()));
        }
    };

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (!described) {
            described = true;
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", "30");
            parameters.set("zoom", "0");
            parameters.set("flash-mode-values", "off,torch");
            parameters.set("flash-mode", "off");
        }
        return parameters;
    }

    @Implementation
    @Override
    protected void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        super.setPreviewCallback(previewCallback);
        callback = previewCallback;
    }

    /** The settings of the camera that previews now, as a test reads them off the device. */
    public static Camera.Parameters previewingParameters() {
        return previewing.getParameters();
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
        handler.removeCallbacks(deliver);
        handler.post(deliver);
    }
}
