/*
 * Builds JSON objects from float arrays, either points alone or points with translation and
 * rotation, and each array passes through toJsonArray. JSON errors are logged under the Unity tag,
 * and whatever was built so far is returned.
 */
package com.midato.unity.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraMidatoJSONUtils {
    /**
     *
     * @param points Array of points to transform to JSON. Points[i] = x, points[i+1] = y, etc...
     */
    public static JSONObject pointsToJson(float[] points) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("points", toJsonArray(points));
        } catch (JSONException e) {
            android.util.Log.i("Unity", e.getMessage());
        }
        return obj;
    }

    public static JSONObject detectionToJson(float[] points, float[] translation, float[] rotation) {
        JSONObject detectionObject = new JSONObject();

        try {
            // If a put throws, the keys after it are missing from the returned object.
            detectionObject.put("points", toJsonArray(points));
            detectionObject.put("translation", toJsonArray(translation));
            detectionObject.put("rotation", toJsonArray(rotation));
        } catch (JSONException jsone) {
            android.util.Log.i("Unity", "Unable to create Json for DetectionPointsResult");
        }

        return detectionObject;
    }


    private static JSONArray toJsonArray(float[] points)  {
        //points[i] = x, points[i+1] = y
        JSONArray pointsArray = new JSONArray();
        try {
            for(int i = 0; i < points.length; i++) {
                // JSONArray rejects NaN, so NaN is written as 0: [1.5, NaN, 2] becomes [1.5, 0,
                // 2]. An infinite value still throws, which leaves the array cut off at that
                // index.
                if (!Float.isNaN(points[i])) {
                    pointsArray.put(points[i]);
                } else {
                    pointsArray.put(0);
                }
            }
        } catch(JSONException e) {
            android.util.Log.i("Unity", e.getMessage());
        }
        return pointsArray;
    }
}
