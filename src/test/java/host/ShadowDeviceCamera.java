package host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part: the device's camera, which like a phone's camera can zoom, has a torch, and
 * while previewing delivers NV21 frames of its preview size at its frame rate: a grey wall, with a
 * QR code in the middle while someone holds one in front of it.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private static ShadowDeviceCamera previewing;
    /** The text of the QR code held in front of the camera, or null. */
    private static String inFront;
    @RealObject
    private Camera camera;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean described;
    private Camera.PreviewCallback callback;
    private boolean oneShot;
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
            }
            java.util.Arrays.fill(frame, (byte) 128);
            if (inFront != null) {
                showCode(size);
            }
            if (oneShot) {
                callback = null;
            }
            current.onPreviewFrame(frame, camera);
            handler.removeCallbacks(this);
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
        oneShot = false;
    }

    @Implementation
    @Override
    protected void setOneShotPreviewCallback(Camera.PreviewCallback previewCallback) {
        super.setOneShotPreviewCallback(previewCallback);
        callback = previewCallback;
        oneShot = true;
        if (isPreviewing()) {
            handler.removeCallbacks(deliver);
            handler.postDelayed(deliver, 1000 / Math.max(1, getParameters().getPreviewFrameRate()));
        }
    }

    /** Someone holds a QR code with this text in front of the camera (null: takes it away). */
    public static void holdInFront(String text) {
        inFront = text;
    }

    /** The code, black on white, in the middle of the frame's grey plane, a third of its height. */
    private void showCode(Camera.Size size) {
        int side = size.height / 3;
        try {
            BitMatrix code = new QRCodeWriter().encode(inFront, BarcodeFormat.QR_CODE, side, side);
            int left = (size.width - side) / 2;
            int top = (size.height - side) / 2;
            for (int y = 0; y < side; y++) {
                for (int x = 0; x < side; x++) {
                    frame[(top + y) * size.width + left + x] = (byte) (code.get(x, y) ? 0 : 255);
                }
            }
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The settings of the camera that previews now, as a test reads them off the device; null while none does. */
    public static Camera.Parameters previewingParameters() {
        return previewing == null ? null : previewing.getParameters();
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        previewing = this;
        handler.removeCallbacks(deliver);
        handler.post(deliver);
    }

    @Implementation
    @Override
    protected void stopPreview() {
        super.stopPreview();
        if (previewing == this) {
            previewing = null;
        }
    }
}
