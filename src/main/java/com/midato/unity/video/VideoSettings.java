package com.midato.unity.video;

/**
 * Fields are final, so the settings are fixed at construction.
 */
public class VideoSettings {
    public final int width;
    public final int height;
    public final int rotation;
    public final int fps;
    public final int bitrate;

    public VideoSettings(int width, int height, int rotation, int fps, int bitrate){
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.fps = fps;
        this.bitrate = bitrate;
    }
}
