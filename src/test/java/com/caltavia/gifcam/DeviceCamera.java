package com.caltavia.gifcam;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's camera made to act as a device's does where it differs: opening fails while
 * another app holds the camera, and getParameters hands out a copy, so a change reaches the camera
 * only through setParameters.
 */
@Implements(Camera.class)
public class DeviceCamera extends ShadowCamera {
    static boolean heldByAnotherApp;

    @Implementation
    protected static Camera open() {
        return open(0);
    }

    @Implementation
    protected static Camera open(int cameraId) {
        if (heldByAnotherApp) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        return ShadowCamera.open(cameraId);
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters copy = ReflectionHelpers.callConstructor(Camera.Parameters.class,
                ReflectionHelpers.ClassParameter.from(Camera.class, null));
        copy.unflatten(super.getParameters().flatten());
        return copy;
    }
}
