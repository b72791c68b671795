package com.midato.unity.video;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Adapts the codec's asynchronous callbacks to Callback, wrapping each buffer with its index.
 */
public class VideoEncoder extends MediaCodec.Callback{

    public interface Callback{
        void onInputReady(EncoderInputBuffer inputBuffer);
        void onError(Exception exception);

        void onFormatChanged(MediaFormat format);
        void onOutputAvailable(EncodedVideoBuffer encodedVideoBuffer);
    }

    private Callback callback;
    private MediaCodec codec;
    private boolean endOfStreamQueued;

    /**
     * Starts an H.264 encoder for the settings; frames arrive as NV12, so YUV420 semi-planar.
     */
    public VideoEncoder(VideoSettings settings, Callback callback) throws IOException {
        this.callback = callback;
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, settings.width, settings.height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, settings.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, settings.fps);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        codec.setCallback(this);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
    }

    /**
     * Stops the codec before releasing it.
     */
    public void release(){
        codec.stop();
        codec.release();
    }

    public void releaseOutput(EncodedVideoBuffer encodedVideoBuffer){
        codec.releaseOutputBuffer(encodedVideoBuffer.getIndex(), false);
    }

    /**
     * Queues an empty buffer (size 0, time 0) whose only job is to carry the end-of-stream flag.
     * The codec takes no input after end-of-stream, so it is queued once and later buffers are kept.
     */
    public synchronized void queueEndOfStream(EncoderInputBuffer inputBuffer){
        if (!endOfStreamQueued) {
            endOfStreamQueued = true;
            codec.queueInputBuffer(inputBuffer.getIndex(), 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
    }

    /**
     * Writes at the buffer's current position but tells the codec the data starts at offset 0. A
     * frame larger than the remaining space throws BufferOverflowException. The timestamp goes in
     * unchanged as the presentation time, which MediaCodec reads as microseconds. Nothing is queued
     * once end-of-stream was.
     */
    public synchronized void queueFrame(RawVideoFrame rawVideoFrame, EncoderInputBuffer inputBuffer, boolean stopped){
        if (endOfStreamQueued) {
            return;
        }
        endOfStreamQueued = stopped;

        ByteBuffer inputBytes = inputBuffer.getData();

        byte[] data = rawVideoFrame.getData();
        inputBytes.put(data);

        int endOfStream = stopped ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
        codec.queueInputBuffer(inputBuffer.getIndex(), 0, data.length, rawVideoFrame.getTimestamp(), endOfStream);
    }


    @Override
    public void onError(@NonNull MediaCodec codec, @NonNull MediaCodec.CodecException e) {
        callback.onError(e);
    }

    @Override
    public void onInputBufferAvailable(@NonNull MediaCodec codec, int index){
        ByteBuffer buffer = this.codec.getInputBuffer(index);
        callback.onInputReady(new EncoderInputBuffer(buffer, index));
    }

    @Override
    public void onOutputBufferAvailable(@NonNull MediaCodec codec, int index, @NonNull MediaCodec.BufferInfo info) {
        ByteBuffer buffer = this.codec.getOutputBuffer(index);
        callback.onOutputAvailable(new EncodedVideoBuffer(info, buffer, index));
    }

    @Override
    public void onOutputFormatChanged(@NonNull MediaCodec codec, @NonNull MediaFormat format) {
        callback.onFormatChanged(format);
    }
}
