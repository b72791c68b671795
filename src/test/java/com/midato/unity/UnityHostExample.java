package com.midato.unity;

import static android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start: does the part of the hosts (Unity and its native camera plug-in) and of the device,
 * and no more. Reads NV21 frames of -Dsize=WxH from -Dframes=FILE; -Dvideo=FILE also records them.
 * Run: mvn -B test -Dtest=UnityHostExample -Dframes=FILE -Dsize=WxH [-Dvideo=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * The device: one front camera of orientation 270 that offers w x h and lists 1280x720 among
     * its video sizes, and an activity.
     */
    @SuppressWarnings("deprecation")
    public static Activity device(int w, int h) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = CAMERA_FACING_FRONT;
        info.orientation = 270;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).addSupportedPreviewSize(w, h);
        parameters.set("video-size-values", "640x480,1280x720");
        camera.release();
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The device's H.264 encoder: buffers of one frame, output a copy of the input. */
    public static void encoder(int frameSize) {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(frameSize, frameSize, (in, out) -> out.put(in)));
    }

    /** The camera frame callback, as the device calls it on the camera a class opened. */
    public static void deliver(Object cameraUser, byte[] frame) {
        Camera camera = ReflectionHelpers.getField(cameraUser, "legacyCamera");
        shadowOf(camera).invokePreviewCallback(frame);
    }

    /** Waits, bounded, for the detection threads' result of the last frame, then runs it. */
    public static void awaitDetection() throws InterruptedException {
        Handler handler = ReflectionHelpers.getStaticField(CameraController.class, "handleToothbrushDetected");
        for (int i = 0; i < 200 && !handler.hasMessages(2); i++) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A dark NV21 frame with a bright 8x8 block at x, y, brightest one pixel in from its middle. */
    public static byte[] frame(int w, int h, int x, int y) {
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, 0, w * h, (byte) 16);
        for (int i = w * h; i < frame.length; i += 2) {
            frame[i] = (byte) 200; // V
            frame[i + 1] = (byte) 60; // U
        }
        for (int row = y; row < y + 8; row++) {
            java.util.Arrays.fill(frame, row * w + x, row * w + x + 8, (byte) 235);
        }
        frame[(y + 3) * w + x + 4] = (byte) 250;
        return frame;
    }

    public interface Action {
        void run() throws Exception;
    }

    /** What is printed, by the stand-ins among others, while the action runs. */
    public static String printed(Action action) throws Exception {
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(bytes, true));
        try {
            action.run();
        } finally {
            System.setOut(out);
        }
        return bytes.toString();
    }

    @Test
    public void run() throws Exception {
        String[] size = System.getProperty("size").split("x");
        int w = Integer.parseInt(size[0]);
        int h = Integer.parseInt(size[1]);
        int frameSize = w * h * 3 / 2;
        byte[] all = Files.readAllBytes(Paths.get(System.getProperty("frames")));
        String video = System.getProperty("video");
        Activity activity = device(w, h);
        encoder(frameSize);

        // Unity's native camera plug-in
        System.out.println("IsPermissionGranted: " + CameraNativeUtils.IsPermissionGranted(activity));
        if (!CameraNativeUtils.IsPermissionGranted(activity)) {
            CameraNativeUtils.RequestCameraPermission(activity);
            System.out.println("permission asked: " + shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        System.out.println("GetAssetManager: " + CameraNativeUtils.GetAssetManager(activity));
        System.out.println("GetJNIEnv: " + CameraNativeUtils.GetJNIEnv());
        CameraNativeLegacy nativeCamera = new CameraNativeLegacy(42, w, h);
        System.out.println("getCameraOrientation: " + nativeCamera.getCameraOrientation());
        System.out.println("isCameraResolutionSupported: " + nativeCamera.isCameraResolutionSupported());
        nativeCamera.start();
        for (int offset = 0; offset + frameSize <= all.length; offset += frameSize) {
            deliver(nativeCamera, java.util.Arrays.copyOfRange(all, offset, offset + frameSize));
        }
        nativeCamera.stop();

        // Unity
        CameraController controller = CameraController.GetNewInstance();
        System.out.println("InitializeCamera: " + controller.InitializeCamera(activity, 5, w, h));
        controller.InitializePlugin(activity, 1, "MARKER-01", 3L);
        controller.SetToothbrushModel(2);
        controller.StartCamera();
        VideoRecorder recorder = null;
        if (video != null) {
            recorder = new VideoRecorder(activity, video);
            controller.AddVideoRecorder(recorder);
        }
        controller.StartDetection();
        Thread.sleep(50);
        controller.UpdateGameHint(3);
        Object camera = ReflectionHelpers.getField(controller, "camera");
        for (int offset = 0; offset + frameSize <= all.length; offset += frameSize) {
            System.out.println("frame " + offset / frameSize);
            deliver(camera, java.util.Arrays.copyOfRange(all, offset, offset + frameSize));
            awaitDetection();
            controller.UpdateCamera();
        }
        controller.StopDetection();
        controller.StopCamera();
        if (recorder != null) {
            recorder.stop();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("video " + video + ": " + new File(video).length() + " bytes");
        }
        System.out.println("CameraOrientation: " + controller.CameraOrientation());
    }
}
