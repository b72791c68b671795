/*
 * Holds one frame's toothbrush detection outputs, posted by the detection thread.
 */
package com.midato.unity.detection;

public class ToothbrushRecognitionResult {
    public float[] markerPoints;
    public int position;
    public float[] roi;
    public int speedAlert;
    public int borderAlert;
}
