/*
 * Names two camera detection modes: faces only, or complete detection.
 */
package com.midato.unity.detection;

public enum CameraDetectionType {
    FaceOnly,
    CompleteDetection
}
