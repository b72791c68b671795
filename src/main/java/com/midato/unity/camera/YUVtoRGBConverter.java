package com.midato.unity.camera;

import android.content.Context;

import com.midato.unity.detection.FaceRecognitionResult;

/**
 * Holds one NV21 frame with its face result, and gives the frame as RGBA (full-range BT.601).
 */
public class YUVtoRGBConverter {
    private final int width;
    private final int height;
    private final byte[] frame;
    private final byte[] rgba;
    private FaceRecognitionResult faceResult;

    public YUVtoRGBConverter(Context context, int w, int h) {
        width = w;
        height = h;
        frame = new byte[w * h * 3 / 2];
        rgba = new byte[w * h * 4];
    }

    /**
     * Copies the frame, because the camera reuses its arrays.
     */
    public void setFrame(byte[] data) {
        System.arraycopy(data, 0, frame, 0, frame.length);
    }

    public void setFaceResult(FaceRecognitionResult faceResult) {
        this.faceResult = faceResult;
    }

    public FaceRecognitionResult getFaceResult() {
        return faceResult;
    }

    public byte[] getRgba() {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = frame[y * width + x] & 0xFF;
                // NV21 chroma: one V,U pair for each 2x2 block, after the luma plane.
                int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (frame[chroma] & 0xFF) - 128;
                int u = (frame[chroma + 1] & 0xFF) - 128;
                int out = (y * width + x) * 4;
                rgba[out] = clamp(luma + 1.402f * v);
                rgba[out + 1] = clamp(luma - 0.344136f * u - 0.714136f * v);
                rgba[out + 2] = clamp(luma + 1.772f * u);
                rgba[out + 3] = (byte) 255;
            }
        }
        return rgba;
    }

    private static byte clamp(float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }
}
