/*
 * Drives the deprecated android.hardware.Camera API for a native consumer identified by a pointer.
 * The constructor picks the first front camera and creates a SurfaceTexture on a new GL texture as
 * the preview target, so it needs a current GL context. start opens the camera and applies
 * parameters: the preview size closest to the target aspect ratio, NV21 format and an fps range
 * near 30. It then queues reusable callback buffers and starts the preview. Each frame is handed
 * to the native callback and its buffer is returned to the camera; stop releases the camera.
 */
package com.midato.unity;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES30;
import android.util.Size;

import androidx.annotation.Keep;

import java.io.IOException;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import timber.log.Timber;

@Keep
@SuppressWarnings("deprecation")
public class CameraNativeLegacy implements Camera.PreviewCallback {
    private Size targetSize;
    private Camera legacyCamera;
    private SurfaceTexture openGLTexture;
    /**
     * Buffers kept in rotation with the camera. With none queued, setPreviewCallbackWithBuffer
     * delivers no frames.
     */
    private int NumberCameraBuffer = 5;
    /**
     * Opaque value handed back unchanged to every native frame callback.
     */
    private long nativePtr;
    private int cameraID;

    public CameraNativeLegacy(long ptr, int width, int height) {
        nativePtr = ptr;
        targetSize = new Size(width, height);
        cameraID = findFirstCameraFacing(Camera.CameraInfo.CAMERA_FACING_FRONT);
        initOpenGLTexture();
    }

    private void allocateCallbackBuffers() {
        // Notify the camera to allocate some intermediate buffers, to minimize the dynamic allocations
        Camera.Size previewSize = legacyCamera.getParameters().getPreviewSize();
        for (int i = 0; i < NumberCameraBuffer; ++i) {
            // NV21 takes 12 bits per pixel: w*h luma plus w*h/2 chroma of the chosen preview size.
            // For example, 1280x720 gives 1,382,400 bytes.
            byte[] imageCallbackBuffer = new byte[previewSize.width * previewSize.height * 3 / 2];
            legacyCamera.addCallbackBuffer(imageCallbackBuffer);
        }
    }

    /**
     * Ranges are in fps times 1000. The score is how far a range reaches below the target's low
     * end plus above its high end. Against 30000-30000: 15000-30000 scores 15000, 24000-60000
     * scores 6000+30000=36000, and 30000-30000 scores 0. Because the comparison is strictly less,
     * the first of tied ranges wins, and an empty list returns {0, 0}.
     */
    private static int[] findBestFPSRange(int[] targetRange, List<int[]> supportedRanges) {
        int nearest = Integer.MAX_VALUE;
        int[] bestFpsRange = new int[2];
        for (int[] range : supportedRanges) {
            Timber.d("FPS Range available : " + range[0] + " - " + range[1]);

            int newNearest = Math.max(targetRange[0] - range[0], 0) + Math.max(range[1] - targetRange[1], 0);
            if (newNearest < nearest) {
                bestFpsRange = range;
                nearest = newNearest;
            }
        }
        Timber.d("FPS : %dx%d", bestFpsRange[0], bestFpsRange[1]);
        return bestFpsRange;
    }

    /**
     * Returns the first matching id, or falls back to camera 0 when none faces that way.
     */
    public static int findFirstCameraFacing(int cameraFacing) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, cameraInfo);
            if (cameraInfo.facing == cameraFacing)
                return id;
        }
        return 0;
    }

    /**
     * GL calls here act on the context current on the calling thread. The texture uses linear
     * filtering and edge clamping.
     */
    private void initOpenGLTexture() {
        int[] textures = new int[1];
        GLES30.glGenTextures(1, textures, 0);
        int textureId = textures[0];
        // Create and initialize surface texture
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textureId);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        GLES30.glTexParameterf(GLES30.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
        openGLTexture = new SurfaceTexture(textureId);
        openGLTexture.setOnFrameAvailableListener(null);
    }

    /**
     * Implemented natively; receives the pointer and the frame bytes.
     */
    private static native void onNewFrameCallback(long ptr, byte[] data);

    /**
     * Changes and returns the same Parameters object. The preview size is chosen by aspect ratio,
     * not area. For a 1280x720 target (ratio about 1.78), 640x480 (1.33) loses to 1920x1080 (delta
     * 0). An exact 1280x720 is taken even on a tied delta and ends the search. Otherwise the first
     * size with the smallest delta is kept.
     */
    public static Camera.Parameters setCameraCustomParameters(Camera.Parameters parameters, int targetW, int targetH) {
        int[] bestSize = new int[2];

        float targetRatio = (float) targetW / targetH;
        float minRatio = Float.MAX_VALUE;
        for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
            Timber.d("Try size : %d x %d", size.width, size.height);
            float otherRatio = (float) size.width / size.height;
            float currentDelta = Math.abs(targetRatio - otherRatio);
            if (currentDelta < minRatio || (targetW == size.width && targetH == size.height)) {
                bestSize[0] = size.width;
                bestSize[1] = size.height;
                minRatio = currentDelta;
                if (targetW == size.width && targetH == size.height)
                    break;
            }
        }
        // Enable video stabilization
        if (parameters.isVideoStabilizationSupported()) {
            parameters.setVideoStabilization(true);
        }

        // Enable continuous autofocus: nothing calls autoFocus, so the auto mode would never refocus
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // Disable exposure & white balance autolocks
        if (parameters.isAutoExposureLockSupported()) {
            parameters.setAutoExposureLock(false);
        }
        if (parameters.isAutoWhiteBalanceLockSupported()) {
            parameters.setAutoWhiteBalanceLock(false);
        }
        // Zero compensation leaves auto exposure at its metered level.
        parameters.setExposureCompensation(0);

        List<int[]> supportedRanges = parameters.getSupportedPreviewFpsRange();
        int[] targetRange = new int[2];
        targetRange[0] = 30000;
        targetRange[1] = 30000;
        int[] bestFpsRange = findBestFPSRange(targetRange, supportedRanges);

        // Preview size, format and fps range are set only after every check has run. With no
        // supported sizes, the size stays 0x0.
        parameters.setPreviewSize(bestSize[0], bestSize[1]);
        parameters.setPreviewFormat(ImageFormat.NV21);
        parameters.setPreviewFpsRange(bestFpsRange[0], bestFpsRange[1]);
        return parameters;
    }

    public int getCameraOrientation() {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraID, cameraInfo);
        return cameraInfo.orientation;
    }

    public boolean isCameraResolutionSupported() {
        if (legacyCamera == null) {
            try {
                legacyCamera = Camera.open(cameraID);
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        if (legacyCamera == null) {
            return false;
        }
        // Camera.Size compares by width and height, so contains matches any listed 1280x720 entry.
        Camera.Size preferredVideoSize = legacyCamera.new Size(1280, 720);
        Camera.Parameters parameters = legacyCamera.getParameters();
        List<Camera.Size> supportedVideoSizes = parameters.getSupportedVideoSizes();
        if (supportedVideoSizes == null) {
            // Null means the camera records at its preview sizes.
            supportedVideoSizes = parameters.getSupportedPreviewSizes();
        }
        boolean result = supportedVideoSizes.contains(preferredVideoSize);
        // The camera is released and the field cleared even when it was opened earlier, so this
        // check belongs before start or after stop.
        legacyCamera.release();
        legacyCamera = null;
        return result;
    }

    @Override
    public void onPreviewFrame(byte[] bytes, Camera camera) {
        // Frames arriving after stop has cleared the field are neither forwarded nor requeued.
        if (legacyCamera != null) {
            onNewFrameCallback(nativePtr, bytes);
            // Requeuing after the native call lets the camera overwrite this array, so native code
            // must copy any data it keeps.
            camera.addCallbackBuffer(bytes);
        }
    }

    /**
     * Parameters must be applied before allocateCallbackBuffers, which sizes buffers from the
     * applied preview size. Buffers must be queued before the buffered callback starts delivering
     * frames.
     */
    public void start() {
        try {
            // Open camera & set custom parameters
            legacyCamera = Camera.open(cameraID);
            Camera.Parameters param = legacyCamera.getParameters();
            setCameraCustomParameters(param, targetSize.getWidth(), targetSize.getHeight());
            legacyCamera.setParameters(param);
            // Allocate buffers & surface texture
            allocateCallbackBuffers();
            legacyCamera.setPreviewTexture(openGLTexture);
            legacyCamera.setPreviewCallbackWithBuffer(this);
            legacyCamera.startPreview();
        } catch (RuntimeException e) {
            // Camera.open throws RuntimeException when the camera is busy or absent; start then
            // only logs it.
            Timber.w("Camera is not available (in use or does not exist): %s", e.getMessage());
        } catch (IOException e) {
            Timber.e(e);
        }
    }

    public void stop() {
        // legacyCamera is null when start could not open the camera.
        if (legacyCamera == null) {
            return;
        }
        legacyCamera.stopPreview();
        legacyCamera.release();
        legacyCamera = null;
    }
}
