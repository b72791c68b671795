package com.midato.unity.utils;

import android.content.Context;

import com.midato.unity.camera.YUVtoRGBConverter;
import com.midato.unity.detection.FaceRecognitionResult;

import java.nio.ByteBuffer;
import java.util.Deque;
import java.util.LinkedList;

/**
 * Converters move from available to pending when given a frame. A taken converter stays with its
 * consumer until the next one is taken, then goes back to available.
 */
public class RGBConverterPool {

    private static RGBConverterPool instance;

    public Deque<YUVtoRGBConverter> availableConverters;
    public Deque<YUVtoRGBConverter> pendingConverters;
    private YUVtoRGBConverter takenConverter;

    private Object lock;

    public RGBConverterPool(Context context, int size, int w, int h) {
        super();
        lock = new Object();

        availableConverters = new LinkedList<>();
        pendingConverters = new LinkedList<>();

        for (int i=0; i<size; i++) {
            YUVtoRGBConverter converter = new YUVtoRGBConverter(context, w, h);
            availableConverters.add(converter);
        }
    }

    public static void init(Context c, int w, int h) {
        if (instance == null) {
            // The pool always holds five converters. Later init calls are ignored, even with other
            // dimensions.
            instance = new RGBConverterPool(c, 5, w, h);
        }
    }



    private YUVtoRGBConverter acquire() {
        synchronized (lock) {
            YUVtoRGBConverter converter;
            // With none available, the oldest pending converter is reused and its frame is
            // replaced. If the pool is empty, removeFirst throws NoSuchElementException.
            if ((converter = availableConverters.pollFirst()) == null) {
                converter = pendingConverters.removeFirst();
            }
            return converter;
        }
    }

    public static RGBConverterPool getInstance() {
        return instance;
    }

    public YUVtoRGBConverter takeConverter() {
        synchronized (lock) {
            // Returns null when no frame is pending. Otherwise the oldest pending converter is
            // returned.
            if (pendingConverters.isEmpty()) {
                return null;
            }

            YUVtoRGBConverter converter = pendingConverters.removeFirst();
            if (takenConverter != null) {
                availableConverters.addLast(takenConverter);
            }
            takenConverter = converter;
            return converter;
        }
    }

    public void processBuffer(ByteBuffer buffer, FaceRecognitionResult faces) {
        // The face thread's buffer is direct and has no accessible array, so its bytes up to the
        // limit are copied out, leaving the caller's position as it was.
        ByteBuffer source = buffer.duplicate();
        source.rewind();
        byte[] bytes = new byte[source.remaining()];
        source.get(bytes);
        processBytes(bytes, faces);
    }

    public void processBytes(byte[] bytes, FaceRecognitionResult faces) {
        synchronized (lock) {
            // acquire locks the same monitor, and Java monitors are reentrant, so this nested lock
            // does not block.
            YUVtoRGBConverter converter = acquire();
            converter.setFrame(bytes);
            converter.setFaceResult(faces);
            pendingConverters.addLast(converter);
        }
    }
}
