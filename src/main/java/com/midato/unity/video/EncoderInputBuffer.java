/*
 * Pairs a codec input ByteBuffer with its index, so frame bytes can be written into it and the
 * index passed back when queuing.
 */
package com.midato.unity.video;

import java.nio.ByteBuffer;

public class EncoderInputBuffer {

    private ByteBuffer data;
    private int index;

    EncoderInputBuffer(ByteBuffer data, int index){
        this.data = data;
        this.index = index;
    }

    public ByteBuffer getData() {
        return data;
    }

    public int getIndex() {
        return index;
    }
}
