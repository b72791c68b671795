package com.midato.unity;

import com.midato.unity.deviceinfo.DeviceInfoRecorder;
import com.midato.unity.video.VideoRecordingRunner;
import com.midato.unity.video.VideoSettings;

public class VideoRecorder {
    private VideoRecordingRunner recordingRunner;
    private long startTimestamp;
    private int frameCount;
    private DeviceInfoRecorder deviceInfoRecorder;

    void applySettings(VideoSettings settings) {
    }

    public void onNewFrame(byte[] data, long timestamp) {
        if (recordingRunner != null) {
            // Converts nanoseconds to microseconds since start: 33,000,000 ns after start gives
            // 33,000. Frames are ignored while no runner is set.
            long frameTimestamp = (timestamp - startTimestamp) / 1000;
            recordingRunner.submitFrame(data, frameTimestamp);
            deviceInfoRecorder.recordPass(frameCount);
            frameCount++;
        }
    }
}
