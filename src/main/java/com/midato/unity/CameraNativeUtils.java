/*
 * Static helpers called by the native camera code: asset access, the JNI environment pointer, and
 * the CAMERA permission check and request. Loading the library when the class initializes makes
 * its native method available before any helper runs.
 */
package com.midato.unity;

import static android.Manifest.permission.CAMERA;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.content.res.AssetManager;

import androidx.annotation.Keep;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * This class manage resources and used natively for camera access.
 */
@Keep
public class CameraNativeUtils {
    static {
        System.loadLibrary("unity_android_camera_sdk");
    }

    public static AssetManager GetAssetManager(Activity activity) {
        return activity.getApplicationContext().getAssets();
    }

    /**
     * Returns the native environment pointer as a long, obtained through the native method.
     */
    public static long GetJNIEnv() {
        return getJNIEnv();
    }

    public static boolean IsPermissionGranted(Activity activity) {
        return ContextCompat.checkSelfPermission(activity, CAMERA) == PERMISSION_GRANTED;
    }

    public static void RequestCameraPermission(Activity activity) {
        if (!IsPermissionGranted(activity)) {
            // Request code 0; the outcome is delivered to the activity's permission callback.
            ActivityCompat.requestPermissions(activity, new String[]{CAMERA}, 0);
        }
    }

    private static native long getJNIEnv();
}
