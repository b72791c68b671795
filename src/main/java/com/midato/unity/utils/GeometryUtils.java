package com.midato.unity.utils;

public class GeometryUtils {

    /**
     * Computes the bounding box (x, y, width, height) of the non-zero points.
     *
     * @param width width of the scaled down image in pixels
     * @param height height of the scaled down image in pixels
     */
    public static float[] computeBounds(float[] points, final int width, final int height) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        // Float.MIN_VALUE is the smallest positive float, so the maxima start just above zero.
        float maxX = Float.MIN_VALUE;
        float maxY = Float.MIN_VALUE;

        // Stops at the last complete x,y pair, and an odd trailing value is ignored.
        for (int pixel = 0; pixel + 1 < points.length; pixel += 2) {
            float newX = points[pixel];
            float newY = points[pixel + 1];
            // A zero coordinate is skipped on its own axis only.
            if (newX != 0) {
                minX = Math.min(newX, minX);
                maxX = Math.max(newX, maxX);
            }

            if (newY != 0) {
                minY = Math.min(newY, minY);
                maxY = Math.max(newY, maxY);
            }
        }
        // For example, x values 0.25 to 0.75 with width 200 give x 50 and width 100. An axis with
        // no non-zero value keeps Float.MAX_VALUE as its minimum.
        return new float[] { minX * width, minY * height, (maxX - minX) * width, (maxY - minY) * height };
    }

}
