/*
 * Unit tests for single rules of the detection path: bounds from normalized points, JSON output,
 * splitting a face result, pool reuse, the face thread's timestamps and the NV21 to RGBA formula.
 * Each test uses small hand-made inputs whose expected numbers can be traced by hand.
 */
package com.midato.unity.detection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.midato.unity.camera.YUVtoRGBConverter;
import com.midato.unity.utils.CameraMidatoJSONUtils;
import com.midato.unity.utils.GeometryUtils;
import com.midato.unity.utils.RGBConverterPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class DetectionRulesTest {

    @Test
    public void boundsSkipAZeroCoordinateOnItsOwnAxis() {
        // The x values scale to 0.25*200 = 50 and 0.75*200 = 150. The zero y is skipped, so the y
        // bounds come only from 0.5*100 = 50. The result is x 50, y 50, width 100 and height 0.
        float[] bounds = GeometryUtils.computeBounds(new float[] {0.25f, 0f, 0.75f, 0.5f}, 200, 100);
        assertArrayEquals(new float[] {50, 50, 100, 0}, bounds, 0.001f);
    }

    @Test
    public void jsonWritesNaNAsZero() {
        assertEquals("{\"points\":[1.5,0]}", CameraMidatoJSONUtils.pointsToJson(new float[] {1.5f, Float.NaN}).toString());
    }

    @Test
    public void faceResultEndsWithTranslationAndRotation() {
        // From ten values, the last six become translation and rotation, and the four before them
        // become points.
        FaceRecognitionResult result = new FaceRecognitionResult(new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, 10, 10);
        assertArrayEquals(new float[] {1, 2, 3, 4}, result.points, 0);
        assertArrayEquals(new float[] {5, 6, 7}, result.translation, 0);
        assertArrayEquals(new float[] {8, 9, 10}, result.rotation, 0);
    }

    @Test
    public void poolReusesTheOldestPendingConverterButNotTheTakenOne() {
        // The third frame overwrites the converter that held faces[0], so faces[1] is the oldest
        // when taken. The fourth frame must leave the taken converter alone and overwrite the one
        // holding faces[2], so faces[0] ends up the only pending result.
        RGBConverterPool pool = new RGBConverterPool(null, 2, 2, 2);
        FaceRecognitionResult[] faces = new FaceRecognitionResult[3];
        for (int i = 0; i < 3; i++) {
            faces[i] = new FaceRecognitionResult(new float[6], 2, 2);
            pool.processBytes(new byte[6], faces[i]);
        }
        YUVtoRGBConverter taken = pool.takeConverter();
        assertSame(faces[1], taken.getFaceResult());
        pool.processBytes(new byte[6], faces[0]);
        assertSame(faces[1], taken.getFaceResult());
        assertSame(faces[0], pool.takeConverter().getFaceResult());
        assertNull(pool.takeConverter());
    }

    @Test
    public void faceThreadKeepsTheTimestampOfTheFrameItDetected() throws Exception {
        long[] delivered = new long[2];
        FaceDetectionThread thread = new FaceDetectionThread(2, 2, 6, (buffer, result, timestamp) -> delivered[1] = timestamp) {
            @Override
            public float[] faceDetect(ByteBuffer buffer, int height, int width, long timestamp) {
                delivered[0] = timestamp;
                // Submitting timestamp 2 while frame 1 is being detected must not change the
                // timestamp delivered with frame 1's result.
                submitFrame(new byte[6], 2); // the next frame arrives during detection
                return null;
            }
        };
        thread.start();
        Thread.sleep(50);
        thread.submitFrame(new byte[6], 1);
        for (int i = 0; i < 200 && delivered[1] == 0; i++) {
            Thread.sleep(5);
        }
        thread.stopDetection();
        assertArrayEquals(new long[] {1, 1}, delivered);
    }

    @Test
    public void converterGivesNv21AsRgba() {
        YUVtoRGBConverter converter = new YUVtoRGBConverter(null, 2, 2);
        // Y is 100, V is 178-128 = 50 and U is 128-128 = 0. That gives R = 100 + 1.402*50 = 170.1
        // → 170, G = 100 - 0.714136*50 = 64.3 → 64, and B = 100.
        converter.setFrame(new byte[] {100, 100, 100, 100, (byte) 178, (byte) 128});
        byte[] rgba = converter.getRgba();
        assertArrayEquals(new byte[] {(byte) 170, 64, 100, (byte) 255}, java.util.Arrays.copyOf(rgba, 4));
    }
}
