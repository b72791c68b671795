/*
 * Wraps one MediaCodec output buffer: its encoded bytes, the codec's BufferInfo, and the index the
 * codec needs when the buffer is released.
 */
package com.midato.unity.video;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class EncodedVideoBuffer {

    /**
     * Supplies the size, offset, presentation time and flags that isEndOfStream reads.
     */
    private MediaCodec.BufferInfo info;
    private ByteBuffer data;
    private int index;

    public EncodedVideoBuffer(MediaCodec.BufferInfo info, ByteBuffer data, int index){
        this.info = info;
        this.data = data;
        this.index = index;
    }

    ByteBuffer getData(){
        return data;
    }


    int getIndex(){
        return index;
    }

    MediaCodec.BufferInfo getInfo() {
        return info;
    }


    /**
     * True when the end-of-stream flag is set, whatever other flags come with it.
     */
    boolean isEndOfStream() {
        return (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
    }

}
