/*
 * Connects a selected camera to face and toothbrush detection threads, a video recorder and Unity
 * messages. InitializeCamera must run first, because most other methods dereference the camera it
 * picks. Each raw frame reaches OnNewFrame, gets a timestamp, and goes to the face thread (or
 * straight to the converter when detection is off) and to any recorder. The face thread calls back
 * OnFaceDataAvailable, which passes frames that have a face result to the toothbrush thread along
 * with the current game hint. Toothbrush results come back through the static handler and are sent
 * to Unity.
 */
package com.midato.unity;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.midato.unity.camera.Camera;
import com.midato.unity.camera.CameraOutTexture;
import com.midato.unity.camera.CameraSelector;
import com.midato.unity.camera.UnityMessageSender;
import com.midato.unity.detection.FaceDetectionThread;
import com.midato.unity.detection.FaceRecognitionResult;
import com.midato.unity.detection.ToothbrushDetectionThread;
import com.midato.unity.detection.ToothbrushRecognitionResult;
import com.midato.unity.utils.RGBConverterPool;
import com.midato.unity.wrapper.BridgeTo6klop;

import java.nio.ByteBuffer;

/**
 * This class controls a camera implementation which is used to generate video frames or bytes and deliver them to provided listener.
 */
@Keep
public class CameraController implements Camera.MidatoCameraListener, FaceDetectionThread.FaceDetectionListener {
    /**
     * Uses the no-argument constructor, so handleMessage runs on the looper of the thread that
     * initializes this class. It accepts only what equal to 2 with a ToothbrushRecognitionResult
     * in obj; any other code throws.
     */
    private static Handler handleToothbrushDetected = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            switch (inputMessage.what) {
                case 2:
                    ToothbrushRecognitionResult result = (ToothbrushRecognitionResult) inputMessage.obj;
                    UnityMessageSender.sendMarkerPoints(result.markerPoints);
                    UnityMessageSender.sendPosition(result.position);
                    UnityMessageSender.sendRoi(result.roi);
                    UnityMessageSender.sendSpeedAlert(result.speedAlert);
                    UnityMessageSender.sendBorderAlert(result.borderAlert);
                    break;
                default:
                    throw new IllegalArgumentException("Should be a callback for brush detection!");
            }
        }
    };
    private FaceDetectionThread faceDetectionThread = null;
    private ToothbrushDetectionThread toothbrushDetectionThread = null;
    private Camera camera = null;
    private VideoRecorder recorder = null;
    /**
     * Sent with every frame to the toothbrush thread. It starts at 5 and UpdateGameHint replaces
     * it.
     */
    private int currentGameHint = 5;
    private CameraSelector cameraSelector = new CameraSelector();
    private int length;
    private Activity currentActivity;

    @NonNull
    public static CameraController GetNewInstance() {
        return new CameraController();
    }

    /**
     * Takes Object so callers need not name VideoRecorder; null or any other type throws
     * IllegalArgumentException. Applying the camera's video settings starts the recording, so
     * InitializeCamera must have succeeded.
     */
    public void AddVideoRecorder(Object videoRecorder) {
        if (!(videoRecorder instanceof VideoRecorder)) {
            throw new IllegalArgumentException();
        }
        recorder = (VideoRecorder) videoRecorder;
        recorder.applySettings(camera.getVideoSettings());
    }

    public int CameraOrientation() {
        return camera.getOrientation();
    }

    public CameraOutTexture GetCameraTexture() {
        return camera.getTexture();
    }

    /**
     * Any exception from camera selection is printed and treated like no camera, giving false. On
     * success the converter pool is sized from the camera's own width and height rather than from
     * w and h.
     */
    public boolean InitializeCamera(Activity activity, int length, int w, int h) {
        this.length = length;
        try {
            currentActivity = activity;
            camera = cameraSelector.selectCamera(activity, w, h);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (camera == null) {
            return false;
        }
        camera.setListener(this);
        RGBConverterPool.init(activity.getApplicationContext(), camera.getWidth(), camera.getHeight());
        return camera != null;
    }

    /**
     * The marker detector gets the length stored by InitializeCamera and the camera's orientation,
     * mirroring and size, and treats frames as full-range NV21.
     */
    public void InitializePlugin(Activity activity, int modelIndex, String markerCode, long firmwareVersion) {
        AssetManager assets = activity.getApplicationContext().getAssets();
        BridgeTo6klop.initMarkerDetector(assets, modelIndex, length, markerCode, camera.getOrientation(),
                camera.isMirrored(), camera.getWidth(), camera.getHeight(), BridgeTo6klop.ImageEncoding.YCbCr_full_NV21,
                firmwareVersion);
    }

    @Override
    public void OnFaceDataAvailable(@NonNull ByteBuffer buffer, FaceRecognitionResult faceResult, long timestamp) {
        RGBConverterPool.getInstance().processBuffer(buffer, faceResult);
        // Read once: StopDetection may clear the field on another thread.
        ToothbrushDetectionThread toothbrushThread = toothbrushDetectionThread;
        if (faceResult != null && toothbrushThread != null) {
            toothbrushThread.submitFrame(buffer, faceResult, currentGameHint, timestamp);
        }
    }

    @Override
    public void OnNewFrame(byte[] data) {
        // Detection and recording share this one arrival timestamp, on the same
        // elapsedRealtimeNanos clock VideoRecorder uses for its start time.
        long timestamp = SystemClock.elapsedRealtimeNanos();
        FaceDetectionThread faceThread = faceDetectionThread;
        if (faceThread != null) {
            faceThread.submitFrame(data, timestamp);
        } else {
            RGBConverterPool.getInstance().processBytes(data, null);
        }
        if (recorder != null) {
            recorder.onNewFrame(data, timestamp);
        }
    }

    public void SetToothbrushModel(int i) {
        BridgeTo6klop.selectModel(i);
    }

    /**
     * Returns without starting when the CAMERA permission is missing;
     * CameraNativeUtils.RequestCameraPermission can ask for it first.
     */
    public void StartCamera() {
        if (ContextCompat.checkSelfPermission(currentActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        camera.startPreview();
    }

    public void StartDetection() {
        BridgeTo6klop.reset();
        // The threads' buffers hold one NV21 frame: width * height luma plus half as much chroma.
        int frameSize = camera.getWidth() * camera.getHeight() * 3 / 2;
        faceDetectionThread = new FaceDetectionThread(camera.getWidth(), camera.getHeight(), frameSize, this);
        toothbrushDetectionThread = new ToothbrushDetectionThread(handleToothbrushDetected, camera.getWidth(), camera.getHeight(), frameSize);
        // Both fields are assigned before either thread starts, so the first face callback already
        // finds the toothbrush thread.
        faceDetectionThread.start();
        toothbrushDetectionThread.start();
    }

    public void StopCamera() {
        camera.stopPreview();
    }

    public void StopDetection() {
        // The face thread field guards both threads because StartDetection creates them as a pair.
        // Clearing the fields makes the frame callbacks stop submitting.
        if (faceDetectionThread != null) {
            faceDetectionThread.stopDetection();
            faceDetectionThread = null;
            toothbrushDetectionThread.stopDetection();
            toothbrushDetectionThread = null;
        }
    }

    public void UpdateCamera() {
        // Meant for polling: it sends the camera's latest face result to Unity, or nothing while
        // there is none.
        FaceRecognitionResult currentResult = camera.getLastResult();
        if (currentResult != null) {
            UnityMessageSender.sendFaceData(currentResult.points, currentResult.translation, currentResult.rotation);
        }
    }

    public void UpdateGameHint(int hint) {
        currentGameHint = hint;
    }
}
