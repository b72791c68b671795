/*
 * Turns detection values into strings and passes each one to UnityPlayer.UnitySendMessage with a
 * method name per kind. Arrays are sent as JSON text built by CameraMidatoJSONUtils, and integers
 * as decimal text.
 */
package com.midato.unity.camera;

import com.midato.unity.utils.CameraMidatoJSONUtils;
import com.unity3d.player.UnityPlayer;

/**
 * Sends detection results to the Unity object that receives them, one method per kind.
 */
public class UnityMessageSender {
    /**
     * Every message is addressed to this game object name, so the Unity scene needs an object with
     * exactly this name to receive them.
     */
    private static final String RECEIVER = "MidatoCamera";

    public static void sendMarkerPoints(float[] points) {
        UnityPlayer.UnitySendMessage(RECEIVER, "OnMarkerPoints", CameraMidatoJSONUtils.pointsToJson(points).toString());
    }

    public static void sendRoi(float[] roi) {
        UnityPlayer.UnitySendMessage(RECEIVER, "OnRoi", CameraMidatoJSONUtils.pointsToJson(roi).toString());
    }

    public static void sendPosition(int position) {
        UnityPlayer.UnitySendMessage(RECEIVER, "OnPosition", String.valueOf(position));
    }

    public static void sendSpeedAlert(int speedAlert) {
        UnityPlayer.UnitySendMessage(RECEIVER, "OnSpeedAlert", String.valueOf(speedAlert));
    }

    public static void sendBorderAlert(int borderAlert) {
        UnityPlayer.UnitySendMessage(RECEIVER, "OnBorderAlert", String.valueOf(borderAlert));
    }

    /**
     * The three arrays go out together as one JSON object, whose points and rotation keys the
     * face-data test reads.
     */
    public static void sendFaceData(float[] points, float[] translation, float[] rotation) {
        UnityPlayer.UnitySendMessage(RECEIVER, "OnFaceData",
                CameraMidatoJSONUtils.detectionToJson(points, translation, rotation).toString());
    }
}
