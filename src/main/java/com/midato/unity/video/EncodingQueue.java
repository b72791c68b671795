package com.midato.unity.video;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Matches raw frames with free encoder input buffers. At any time only one of the two queues holds
 * anything, because each side parks an element only when the other queue is empty.
 */
public class EncodingQueue{

    private final Object lock = new Object();
    private final Queue<RawVideoFrame> frames = new LinkedList<>();
    private final Queue<EncoderInputBuffer> inputBuffers = new LinkedList<>();

    // Takes a waiting element from source, or parks the given element in target when none is waiting.
    private <T1, T2> T1 exchange(Queue<T1> source, Queue<T2> target, T2 element){
        synchronized (lock){
            if (source.isEmpty()){
                target.add(element);
                return null;
            }else{
                return source.remove();
            }
        }
    }

    /**
     * Null means no buffer was free; the frame stays queued until an input buffer arrives.
     */
    public EncoderInputBuffer pollInputBuffer(RawVideoFrame frame){
        return exchange(inputBuffers, frames, frame);
    }

    /**
     * Null means no frame is waiting; the buffer stays queued for the next submitted frame.
     */
    public RawVideoFrame pollFrame(EncoderInputBuffer buffer){
        return exchange(frames, inputBuffers, buffer);
    }

    /**
     * Null means no buffer is waiting.
     */
    public EncoderInputBuffer takeInputBuffer(){
        synchronized (lock){
            return inputBuffers.poll();
        }
    }

    public void clear() {
        inputBuffers.clear();
        frames.clear();
    }

}
