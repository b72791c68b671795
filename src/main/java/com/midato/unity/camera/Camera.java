package com.midato.unity.camera;

import android.graphics.SurfaceTexture;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;

import com.midato.unity.CameraNativeLegacy;
import com.midato.unity.detection.FaceRecognitionResult;
import com.midato.unity.utils.RGBConverterPool;
import com.midato.unity.video.VideoSettings;

import java.io.IOException;

/**
 * The device camera driven by CameraController, on the legacy API. Each NV21 preview frame goes to
 * the listener, then its buffer goes back to the camera.
 */
@SuppressWarnings("deprecation")
public class Camera implements android.hardware.Camera.PreviewCallback {

    public interface MidatoCameraListener {
        void OnNewFrame(byte[] data);
    }

    private static final int NUMBER_CAMERA_BUFFER = 5;
    // Matches the 30 fps range asked for by CameraNativeLegacy.setCameraCustomParameters.
    private static final int FPS = 30;
    private static final int BITRATE = 4000000;

    private final android.hardware.Camera legacyCamera;
    private final int width;
    private final int height;
    private final int orientation;
    private final boolean mirrored;
    private MidatoCameraListener listener;
    private SurfaceTexture previewTexture;
    private CameraOutTexture texture;
    private FaceRecognitionResult lastResult;

    Camera(int cameraId, int targetW, int targetH) {
        legacyCamera = android.hardware.Camera.open(cameraId);
        Parameters parameters = CameraNativeLegacy.setCameraCustomParameters(legacyCamera.getParameters(), targetW, targetH);
        legacyCamera.setParameters(parameters);
        android.hardware.Camera.Size size = legacyCamera.getParameters().getPreviewSize();
        width = size.width;
        height = size.height;
        CameraInfo info = new CameraInfo();
        android.hardware.Camera.getCameraInfo(cameraId, info);
        orientation = info.orientation;
        mirrored = info.facing == CameraInfo.CAMERA_FACING_FRONT;
    }

    public void setListener(MidatoCameraListener listener) {
        this.listener = listener;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public VideoSettings getVideoSettings() {
        return new VideoSettings(width, height, orientation, FPS, BITRATE);
    }

    public void startPreview() {
        for (int i = 0; i < NUMBER_CAMERA_BUFFER; ++i) {
            legacyCamera.addCallbackBuffer(new byte[width * height * 3 / 2]);
        }
        try {
            if (previewTexture == null) {
                // Detached: frames are read through the preview callback, not from GL.
                previewTexture = new SurfaceTexture(false);
            }
            legacyCamera.setPreviewTexture(previewTexture);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        legacyCamera.setPreviewCallbackWithBuffer(this);
        legacyCamera.startPreview();
    }

    public void stopPreview() {
        legacyCamera.stopPreview();
    }

    @Override
    public void onPreviewFrame(byte[] data, android.hardware.Camera camera) {
        if (listener != null) {
            listener.OnNewFrame(data);
        }
        camera.addCallbackBuffer(data);
    }

    /**
     * Made on first call, so it must come from the GL thread that reads it.
     */
    public CameraOutTexture getTexture() {
        if (texture == null) {
            texture = new CameraOutTexture(width, height);
        }
        return texture;
    }

    /**
     * Uploads the oldest converted frame into the texture and returns its face result; the previous
     * result while no frame is pending, null before any.
     */
    public FaceRecognitionResult getLastResult() {
        YUVtoRGBConverter converter = RGBConverterPool.getInstance().takeConverter();
        if (converter != null) {
            getTexture().upload(converter.getRgba());
            lastResult = converter.getFaceResult();
        }
        return lastResult;
    }
}
