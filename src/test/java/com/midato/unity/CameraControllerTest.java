/*
 * Robolectric tests that drive CameraController only through its public calls, on the one front
 * camera set up by UnityHostExample.device. They check the results through shadow camera state,
 * the pool's pending converters and the text that printed captures while calls run. Each test
 * starts from an empty pool singleton, a granted CAMERA permission and a new controller.
 */
package com.midato.unity;

import static com.midato.unity.UnityHostExample.awaitDetection;
import static com.midato.unity.UnityHostExample.deliver;
import static com.midato.unity.UnityHostExample.frame;
import static com.midato.unity.UnityHostExample.printed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;

import com.midato.unity.utils.RGBConverterPool;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CameraControllerTest {
    private static final int W = 64;
    private static final int H = 48;
    private Activity activity;
    private CameraController controller;

    @Before
    public void setUp() {
        // Clearing the singleton by reflection keeps converters left pending by an earlier test
        // out of this test's counts, such as the size of 1 expected after one frame.
        ReflectionHelpers.setStaticField(RGBConverterPool.class, "instance", null);
        activity = UnityHostExample.device(W, H);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller = CameraController.GetNewInstance();
    }

    /**
     * Follows the controller's camera field to the android Camera it opened, so shadow state such
     * as previewing and added callback buffers can be checked.
     */
    private Camera deviceCamera() {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(controller, "camera"), "legacyCamera");
    }

    /**
     * Calls setup, preview and detection in that order, then waits 50 ms after StartDetection
     * before any frame is delivered.
     */
    private void startDetection() throws Exception {
        assertTrue(controller.InitializeCamera(activity, 5, W, H));
        controller.StartCamera();
        controller.StartDetection();
        Thread.sleep(50);
    }

    @Test
    public void cameraSetupOpensTheFrontCamera() {
        assertTrue(controller.InitializeCamera(activity, 5, W, H));
        // device() gives the only camera orientation 270 and offers exactly W x H, so the chosen
        // preview size must equal the request.
        assertEquals(270, controller.CameraOrientation());
        assertEquals(W + "x" + H, deviceCamera().getParameters().get("preview-size"));
    }

    @Test
    public void cameraSetupWithoutCameraFails() {
        // With the camera info cleared, the device reports no camera, and InitializeCamera must
        // report false.
        ShadowCamera.clearCameraInfo();
        assertFalse(controller.InitializeCamera(activity, 5, W, H));
    }

    @Test
    public void pluginSetupReachesTheNativeDetectors() throws Exception {
        controller.InitializeCamera(activity, 5, W, H);
        String out = printed(() -> {
            controller.InitializePlugin(activity, 1, "MARKER-01", 3L);
            controller.SetToothbrushModel(2);
        });
        // spin=270 and mirrored=1 follow from the front camera of orientation 270. The hfov and
        // vfov values equal W and H in this setup, and cameraHeight=5 is InitializeCamera's second
        // argument. model, asset and maxAddedLagMs echo the InitializePlugin arguments.
        assertTrue(out, out.contains("model=1 asset=MARKER-01 spin=270 mirrored=1 hfov=64 vfov=48 encoding=4 "
                + "maxAddedLagMs=3 cameraHeight=5"));
        assertTrue(out, out.contains("setModel 2"));
    }

    @Test
    public void previewDeliversFramesAndGivesBuffersBack() {
        controller.InitializeCamera(activity, 5, W, H);
        controller.StartCamera();
        assertTrue(shadowOf(deviceCamera()).isPreviewing());
        // One delivered frame must leave exactly one converter pending, and the same array must go
        // back to the camera as a callback buffer.
        byte[] frame = frame(W, H, 4, 4);
        deliver(ReflectionHelpers.getField(controller, "camera"), frame);
        assertEquals(1, RGBConverterPool.getInstance().pendingConverters.size());
        assertTrue(shadowOf(deviceCamera()).getAddedCallbackBuffers().contains(frame));
        controller.StopCamera();
        assertFalse(shadowOf(deviceCamera()).isPreviewing());
    }

    @Test
    public void startCameraWithoutPermissionStartsNothing() {
        // Permission is revoked after device() granted nothing yet; the camera is still opened, so
        // deviceCamera works, but the preview must not start.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        controller.InitializeCamera(activity, 5, W, H);
        controller.StartCamera();
        assertFalse(shadowOf(deviceCamera()).isPreviewing());
    }

    @Test
    public void detectionSendsTheMarkerResultsToUnity() throws Exception {
        startDetection();
        controller.UpdateGameHint(3);
        Object camera = ReflectionHelpers.getField(controller, "camera");
        String first = printed(() -> {
            deliver(camera, frame(W, H, 4, 4));
            awaitDetection();
        });
        String second = printed(() -> {
            deliver(camera, frame(W, H, 56, 40));
            awaitDetection();
        });
        controller.StopDetection();
        // The 8x8 block at (4,4) has its brightest pixel at column 8, row 7, which gives 8/64 =
        // 0.125 and 7/48 = 0.1458. Its corner gives the ROI values 4/64 = 0.0625 and 4/48 =
        // 0.0833.
        assertTrue(first, first.contains("OnMarkerPoints({\"points\":[0.125,0.1458"));
        assertTrue(first, first.contains("OnPosition(0)"));
        assertTrue(first, first.contains("OnRoi({\"points\":[0.0625,0.0833"));
        assertTrue(first, first.contains("OnSpeedAlert(0)"));
        assertTrue(first, first.contains("OnBorderAlert(0)"));
        // The second block, at (56,40), is flush with the right and bottom edges of the 64x48
        // frame. These assertions expect both alerts raised and position 3, the hint set before
        // the frames.
        assertTrue(second, second.contains("OnPosition(3)"));
        assertTrue(second, second.contains("OnSpeedAlert(1)"));
        assertTrue(second, second.contains("OnBorderAlert(1)"));
    }

    @Test
    public void updateCameraSendsTheFaceDataOfTheConvertedFrame() throws Exception {
        startDetection();
        // Before any frame has been converted, UpdateCamera prints nothing.
        assertEquals("", printed(controller::UpdateCamera));
        deliver(ReflectionHelpers.getField(controller, "camera"), frame(W, H, 4, 4));
        awaitDetection();
        controller.StopDetection();
        String out = printed(controller::UpdateCamera);
        assertTrue(out, out.contains("OnFaceData({\"points\":[0.0625,0.0833"));
        assertTrue(out, out.contains("\"rotation\":[0,0,0]"));
        // With no new converter pending, Camera.getLastResult returns the previous result, so a
        // repeated call prints the same face data again.
        assertEquals(out, printed(controller::UpdateCamera));
        assertNotNull(controller.GetCameraTexture());
    }

    /**
     * 640x480 is offered exactly and wins. 1920x1080 has no exact match, so the 16:9 size 1280x720
     * is chosen. The FPS range lower bound is expected as 15000, in the API's thousandths of a
     * frame per second.
     */
    @Test
    public void previewSizeExactWinsElseClosestRatio() {
        Camera.Parameters parameters = Camera.open(0).getParameters();
        parameters.set("preview-size-values", "320x240,1280x720,640x480");
        CameraNativeLegacy.setCameraCustomParameters(parameters, 640, 480);
        assertEquals(640, parameters.getPreviewSize().width);
        CameraNativeLegacy.setCameraCustomParameters(parameters, 1920, 1080);
        assertEquals(1280, parameters.getPreviewSize().width);
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        assertEquals(15000, fps[0]);
    }
}
