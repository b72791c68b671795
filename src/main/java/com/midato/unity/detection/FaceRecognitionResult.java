/*
 * Splits one native detection array into its landmark values, then translation and rotation.
 */
package com.midato.unity.detection;

import com.midato.unity.utils.GeometryUtils;

import java.util.Arrays;

/**
 *  Face recognition result container
 */
public class FaceRecognitionResult {
    public float[] points;
    public float[] translation;
    public float[] rotation;

    FaceRecognitionResult(float[] pointsData, final int width, final int height) {
        super();
        // The last six floats are translation then rotation: for 142 floats, points take 0..135,
        // translation 136..138 and rotation 139..141. Fewer than six floats makes copyOfRange
        // throw.
        final int pointsLength = pointsData.length - 6;
        points = Arrays.copyOfRange(pointsData, 0, pointsLength);
        translation = Arrays.copyOfRange(pointsData, pointsLength, pointsLength + 3);
        rotation = Arrays.copyOfRange(pointsData, pointsLength + 3, pointsLength + 6);
        GeometryUtils.computeBounds(points, width, height);
    }
}
