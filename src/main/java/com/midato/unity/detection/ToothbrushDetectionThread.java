/*
 * Runs native toothbrush marker detection on a worker thread, fed with frames and face results
 * from another thread. submitFrame copies the frame into the pending buffer, stores the face
 * result, hint and timestamp under the lock, then notifies. The worker swaps the pending and
 * current buffers, snapshots those values, and runs the detection calls outside the lock. Each
 * pass is posted to the handler as a message.
 */
package com.midato.unity.detection;

import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class ToothbrushDetectionThread extends Thread {

    //============ Native Methods ============
    public native float[] markerDetectorDetect(ByteBuffer buffer, int height, int width, float[] points, float[] translation, float[] rotation, int gameHint, long timestamp);
    public native float[] markerDetectorGetROI();
    public native int positionDetectorDetect();
    public native int brushBorderAlert();
    public native int speedAlertTracking();

    private ByteBuffer frameBuffer;
    private ByteBuffer pendingBuffer;
    private int gameHint;
    private long timestamp;
    private AtomicBoolean running;
    private FaceRecognitionResult faceResult;
    private final Object lock = new Object();
    private final int width;
    private final int height;
    private final Handler handler;

    public ToothbrushDetectionThread(@NonNull Handler handler, int w, int h, int size) {
        super();
        this.handler = handler;
        this.running = new AtomicBoolean();
        this.width = w;
        this.height = h;
        this.pendingBuffer = ByteBuffer.allocateDirect(size);
        this.frameBuffer = ByteBuffer.allocateDirect(size);
        running.set(true);
    }

    /**
     * Give input image and face recognition result to detection Thread
     * @param buffer
     * @param faces
     * @param gameHint
     * @param timestamp
     */
    public void submitFrame(@NonNull ByteBuffer buffer, @NonNull FaceRecognitionResult faces, final int gameHint, final long timestamp) {
        synchronized (lock) {
            // The source's capacity must not exceed this buffer's size, or limit throws; the
            // source's bytes from zero up to its limit are copied.
            pendingBuffer.limit(buffer.capacity());
            pendingBuffer.position(0);
            buffer.rewind();
            pendingBuffer.put(buffer);
            // Puts the caller's position back to zero, not to where it was before.
            buffer.rewind();//==> careful with this rewind

            // flip sets the limit to the number of bytes copied and the position to zero, so a
            // source with limit 800 leaves 800 readable bytes.
            pendingBuffer.flip();

            this.faceResult = faces;
            this.gameHint = gameHint;
            this.timestamp = timestamp;
            lock.notify();
        }
    }

    /**
     * Stops the running thread
     */
    public void stopDetection() {
        interrupt();
        running.set(false);
    }


    @Override
    public void run() {
        while(running.get()) {
            ByteBuffer localFrame;
            FaceRecognitionResult faces = null;
            int hint = 0;
            long stamp = 0;
            synchronized (lock) {
                try {
                    lock.wait();
                    localFrame = frameBuffer;
                    frameBuffer = pendingBuffer;
                    pendingBuffer = localFrame;
                    hint = gameHint;
                    stamp = timestamp;
                    faces = faceResult;
                } catch (InterruptedException e) {
                    return;
                }
            }

            ToothbrushRecognitionResult result = new ToothbrushRecognitionResult();

            // frameBuffer now holds the newest submitted frame, while submitFrame can fill the
            // other buffer during detection.
            result.markerPoints = markerDetectorDetect(frameBuffer, height, width, faces.points, faces.translation, faces.rotation, hint, stamp);

            // These native calls take no input, so they report state held on the native side after
            // the detect call above.
            result.position = positionDetectorDetect();
            result.roi = markerDetectorGetROI();
            result.speedAlert = speedAlertTracking();
            result.borderAlert = brushBorderAlert();

            // Message code 2 carries the result to the handler's thread.
            Message msg = handler.obtainMessage(2, result);
            handler.sendMessage(msg);
        }
    }

}
