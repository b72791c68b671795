/*
 * Runs face detection on a worker thread over frames submitted from other threads. submitFrame
 * copies a frame into the write buffer under the lock and notifies. The waiting worker swaps that
 * buffer with the idle one, takes the timestamp, and runs native detection outside the lock, so
 * the next frame can be written meanwhile. Each result, or null, goes to the listener with the
 * analysed buffer.
 */
package com.midato.unity.detection;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class FaceDetectionThread extends Thread {

/**
 *  Asynchronous face tracker
 *
 * Uses internal image buffers to perform face detection on a different
 * thread than the RenderThread
 */
    public interface FaceDetectionListener {
        /**
         * buffer is the frame that was analysed; result is null when native detection returned no
         * data.
         */
        void OnFaceDataAvailable(@NonNull ByteBuffer buffer, FaceRecognitionResult result, long timestamp);
    }

    private ByteBuffer frameBuffer;
    private ByteBuffer idleBuffer;
    private AtomicBoolean running;
    private final Object lock = new Object();
    private final int width;
    private final int height;
    private FaceDetectionListener listener;
    private long timestamp;


    /**
     * size is the byte capacity of each of the two buffers; direct buffers let native code read
     * the bytes without a copy.
     */
    public FaceDetectionThread(int width, int height, int size, FaceDetectionListener faceListener) {
        super();
        running = new AtomicBoolean();
        this.width = width;
        this.height = height;
        this.frameBuffer = ByteBuffer.allocateDirect(size);
        this.idleBuffer = ByteBuffer.allocateDirect(size);
        this.listener = faceListener;
        running.set(true);
    }

    //============ Native Methods ============
    public native float[] faceDetect(ByteBuffer buffer,int height, int width, long timestamp);

    public void submitFrame(@NonNull byte[] data, long timestamp) {
        synchronized (lock) {
            frameBuffer.position(0);
            // Throws BufferOverflowException if data is longer than this buffer's limit, which is
            // its last frame's length, so frames are expected to keep one size.
            frameBuffer.put(data);
            frameBuffer.limit(data.length);
            frameBuffer.rewind();
            this.timestamp = timestamp;
            lock.notify();
        }
    }


    /**
     * Stops the running thread
     */
    public void stopDetection() {
        // Interrupting wakes a worker blocked in wait, which then returns; the flag ends the loop
        // if the worker is between frames.
        interrupt();
        running.set(false);
    }

    @Override
    public void run() {
        while(running.get()) {
            ByteBuffer localFrame;
            long localTimestamp;
            synchronized (lock) {
                try {
                    lock.wait();
                    // The submitted frame becomes the idle buffer that is analysed
                    ByteBuffer previousIdle = idleBuffer;
                    localFrame = idleBuffer = frameBuffer;
                    frameBuffer = previousIdle;
                    // Read under the lock, before a newer frame can replace it
                    localTimestamp = timestamp;
                } catch (InterruptedException e) {
                    return;
                }
            }


            float[] points = faceDetect(localFrame, height, width, localTimestamp);
            if (points != null) {
                FaceRecognitionResult result = new FaceRecognitionResult(points, width, height);
                // idleBuffer is reassigned only on this thread, so it still holds the frame just
                // analysed.
                listener.OnFaceDataAvailable(idleBuffer, result, localTimestamp);
            } else {
                listener.OnFaceDataAvailable(idleBuffer, null, localTimestamp);
            }
        }
    }

}
