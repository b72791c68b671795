package com.midato.unity.camera;

import android.app.Activity;
import android.hardware.Camera.CameraInfo;

import com.midato.unity.CameraNativeLegacy;

@SuppressWarnings("deprecation")
public class CameraSelector {

    /**
     * The first front-facing camera, else camera 0; null when the device has no camera.
     */
    public Camera selectCamera(Activity activity, int w, int h) {
        if (android.hardware.Camera.getNumberOfCameras() == 0) {
            return null;
        }
        return new Camera(CameraNativeLegacy.findFirstCameraFacing(CameraInfo.CAMERA_FACING_FRONT), w, h);
    }
}
