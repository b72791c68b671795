/*
 * Checks CameraNativeLegacy's frame path and resolution check, CameraNativeUtils' permission and
 * environment helpers, and LightSensorRecorder, each on the simulated device from
 * UnityHostExample.device.
 */
package com.midato.unity;

import static com.midato.unity.UnityHostExample.frame;
import static com.midato.unity.UnityHostExample.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.midato.unity.deviceinfo.LightSensorRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class NativeCameraTest {
    private static final int W = 64;
    private static final int H = 48;

    @Test
    public void framesReachTheNativeCallbackAndGoBackToTheCamera() throws Exception {
        UnityHostExample.device(W, H);
        // The request is 2W x 2H, which the device does not offer exactly, so the buffer length is
        // checked against the preview size actually chosen.
        CameraNativeLegacy nativeCamera = new CameraNativeLegacy(7, 2 * W, 2 * H);
        nativeCamera.start();
        Camera camera = ReflectionHelpers.getField(nativeCamera, "legacyCamera");
        Camera.Size chosen = camera.getParameters().getPreviewSize();
        assertEquals(chosen.width * chosen.height * 3 / 2, shadowOf(camera).getAddedCallbackBuffers().get(0).length);
        byte[] frame = frame(W, H, 4, 4);
        String out = printed(() -> UnityHostExample.deliver(nativeCamera, frame));
        // length 4608 is 64*48*3/2, and ptr=7 is the first constructor argument. The mean luma is
        // 20.6 because (63*235 + 250 + 3008*16) / 3072 = 63183 / 3072 ≈ 20.57.
        assertTrue(out, out.contains("onNewFrameCallback ptr=7 length=4608 meanLuma=20.6"));
        assertTrue(shadowOf(camera).getAddedCallbackBuffers().contains(frame));
        nativeCamera.stop();
        // After stop, the camera must be released as well as stopped.
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void resolutionCheckFindsTheVideoSizeAndReleasesTheCamera() {
        UnityHostExample.device(W, H);
        CameraNativeLegacy nativeCamera = new CameraNativeLegacy(7, W, H);
        Camera camera = Camera.open(0);
        // A freshly opened camera is injected by reflection so the test controls its video-size
        // list. The check must release that camera whether it passes or fails.
        ReflectionHelpers.setField(nativeCamera, "legacyCamera", camera);
        assertTrue(nativeCamera.isCameraResolutionSupported());
        assertTrue(shadowOf(camera).isReleased());
        camera = Camera.open(0);
        // Without the video-size-values key, the same check must fail.
        camera.getParameters().remove("video-size-values");
        ReflectionHelpers.setField(nativeCamera, "legacyCamera", camera);
        assertFalse(nativeCamera.isCameraResolutionSupported());
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void permissionIsAskedOnlyWhileNotGranted() {
        Activity activity = UnityHostExample.device(W, H);
        // A fresh activity has no CAMERA permission, so the first call must record a request. Once
        // permission is granted, a second call must leave that same request object as the last
        // one.
        assertFalse(CameraNativeUtils.IsPermissionGranted(activity));
        CameraNativeUtils.RequestCameraPermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(CameraNativeUtils.IsPermissionGranted(activity));
        CameraNativeUtils.RequestCameraPermission(activity);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        assertNotNull(CameraNativeUtils.GetAssetManager(activity));
        assertNotEquals(0, CameraNativeUtils.GetJNIEnv());
    }

    @Test
    public void lightIsReadOnceThenTheRecorderUnregisters() {
        SensorManager sensorManager = (SensorManager) UnityHostExample.device(W, H).getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadow = shadowOf(sensorManager);
        Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadow.addSensor(light);
        // The recorder registers for the light sensor when constructed. After one reading, it must
        // no longer listen on any sensor.
        LightSensorRecorder recorder = new LightSensorRecorder(sensorManager);
        assertTrue(shadow.hasListener(recorder, light));
        shadow.sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {120f}).build());
        assertFalse(shadow.hasListener(recorder));
    }
}
