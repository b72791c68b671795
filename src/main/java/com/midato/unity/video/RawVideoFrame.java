/*
 * Holds one camera frame's bytes and its timestamp; both references are final and set once in the
 * constructor.
 */
package com.midato.unity.video;

public class RawVideoFrame {

    private final byte[] data;
    private final long timestamp;

    public RawVideoFrame(byte[] data, long timestamp){
        this.data = data;
        this.timestamp = timestamp;
    }

    public byte[] getData() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

}
