/*
 * Encodes the shadowed YuvImage to JPEG by turning its NV21 bytes into ARGB pixels, wrapping them
 * in a Bitmap, cropping that to the requested rectangle and letting Bitmap compression write the
 * JPEG to the stream.
 */
package host;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's part: the device's JPEG encoder for camera (NV21) images, which Robolectric lacks.
 */
@Implements(YuvImage.class)
public class ShadowDeviceYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = image.getYuvData();
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // NV21 puts the full Y plane first, then one interleaved chroma pair per 2x2
                // block; in a 4-wide image, pixel (3,5) reads its pair at width*height + 2*4 +
                // 1*2.
                int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                // V comes before U in each pair, and both are centred on 128.
                int v = (nv21[chroma] & 0xff) - 128;
                int u = (nv21[chroma + 1] & 0xff) - 128;
                int r = clamp(luma + 1.402f * v);
                int g = clamp(luma - 0.344f * u - 0.714f * v);
                int b = clamp(luma + 1.772f * u);
                argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        // The rectangle must lie inside the image, or createBitmap throws.
        Bitmap cropped = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
        return cropped.compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(float value) {
        // Rounds to the nearest integer, then limits it to 0..255, so 263.4 gives 255 and -3.6
        // gives 0.
        return Math.max(0, Math.min(255, Math.round(value)));
    }
}
