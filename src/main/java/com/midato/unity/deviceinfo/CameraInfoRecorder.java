package com.midato.unity.deviceinfo;

public class CameraInfoRecorder {
    //TODO record Autofocus state
    //TODO record distance to pointed object (ie FRONT CAM)
    //TODO record Exposure time
}
