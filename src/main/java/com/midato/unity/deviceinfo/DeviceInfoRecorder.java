/*
 * Forwards each pass state to the passes recorder when one is set, and otherwise drops it.
 */
package com.midato.unity.deviceinfo;

public class DeviceInfoRecorder {

    private PassesRecorder passesRecorder;

    public void recordPass(int passState) {
        if (passesRecorder != null) {
            passesRecorder.updateState(passState);
        }
    }

}
