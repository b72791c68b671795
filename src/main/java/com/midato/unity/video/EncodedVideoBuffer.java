package com.midato.unity.video;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * Pairs encoder output bytes with their codec index; the index must go back through releaseOutput
 * once written.
 */
public class EncodedVideoBuffer {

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
     * Compares the whole flags word, so this is true only when end-of-stream is the only flag set.
     */
    boolean isEndOfStream() {
        return info.flags == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
    }

}
