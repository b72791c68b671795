package com.midato.unity.video;

/**
 * Fields are final, so the dimensions are fixed at construction.
 */
public class VideoSettings {
    public final int width;
    public final int height;

    public VideoSettings(int width, int height, int rotation, int fps, int bitrate){
        this.width = width;
        this.height = height;
    }
}
