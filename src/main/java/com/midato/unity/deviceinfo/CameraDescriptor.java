package com.midato.unity.deviceinfo;

import java.util.HashMap;

/**
 *  Camera Descriptor
 */
public class CameraDescriptor {

    private static class Capability {
        //TODO fill with capabilities of the camera
    }

    public CameraDescriptor() {
        new HashMap<>();
    }
}
