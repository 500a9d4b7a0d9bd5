package host;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

/**
 * The host's part: the device's camera, which like a phone's camera can zoom and has a torch.
 */
@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {
    private boolean described;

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
}
