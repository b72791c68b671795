/*
 * Writes camera frames to a video file at path through VideoRecordingRunner and records a
 * device-info pass for each frame. applySettings must run first; until then, or if creating the
 * runner fails, onNewFrame and stop do nothing.
 */
package com.midato.unity;

import android.content.Context;
import android.os.SystemClock;

import com.midato.unity.deviceinfo.DeviceInfoRecorder;
import com.midato.unity.video.VideoRecordingRunner;
import com.midato.unity.video.VideoSettings;

import java.io.IOException;

public class VideoRecorder {
    private VideoRecordingRunner recordingRunner;
    private long startTimestamp;
    private int frameCount;
    private DeviceInfoRecorder deviceInfoRecorder;
    private final Context context;
    private final String path;

    public VideoRecorder(Context context, String path) {
        this.context = context;
        this.path = path;
        deviceInfoRecorder = new DeviceInfoRecorder();
    }

    /**
     * Starts recording to the path; the start time is on the frames' clock.
     */
    void applySettings(VideoSettings settings) {
        startTimestamp = SystemClock.elapsedRealtimeNanos();
        try {
            // On IOException the runner is left unassigned, so frames are ignored.
            recordingRunner = new VideoRecordingRunner(context, settings, path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop() {
        if (recordingRunner != null) {
            recordingRunner.stop();
        }
    }

    public void onNewFrame(byte[] data, long timestamp) {
        if (recordingRunner != null) {
            // Nanoseconds since start, divided by 1000, give microseconds. Start 2,000,000,000 and
            // frame 2,000,500,000 yield 500.
            long frameTimestamp = (timestamp - startTimestamp) / 1000;
            recordingRunner.submitFrame(data, frameTimestamp);
            // The pass index counts only frames that reached the runner, starting from 0.
            deviceInfoRecorder.recordPass(frameCount);
            frameCount++;
        }
    }
}
