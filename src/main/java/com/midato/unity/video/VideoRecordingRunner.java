/*
 * Camera frames from submitFrame and free encoder input buffers from onInputReady meet in an
 * EncodingQueue. Whichever of the two arrives second finds its partner waiting, and the pair is
 * converted and queued into the encoder. Encoder output goes to the sink once onFormatChanged has
 * added the track. The end-of-stream output releases the encoder, clears the queue and finishes
 * the sink. The recording flag is shared by submitFrame, stop and the codec callbacks, so it is an
 * AtomicBoolean.
 */
package com.midato.unity.video;

import android.content.Context;
import android.media.MediaFormat;
import android.util.Log;

import com.midato.unity.utils.NV21toNV12Converter;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Feeds camera frames into the encoder and writes its output to the sink. Once recording is false,
 * the next input buffer carries end-of-stream. The encoder's end-of-stream output then triggers
 * shutdown.
 */
public class VideoRecordingRunner implements VideoEncoder.Callback {

    private EncodingQueue queue;
    private VideoEncoder encoder;
    private VideoSink sink;

    private NV21toNV12Converter converter;

    private AtomicBoolean recording;

    public VideoRecordingRunner(Context context, VideoSettings settings, String path) throws IOException {
        queue = new EncodingQueue();
        converter = new NV21toNV12Converter(context, settings.width, settings.height);
        sink = new VideoSink(path, settings);
        recording = new AtomicBoolean(true);
        encoder = new VideoEncoder(settings, this);
    }

    public void stop() {
        recording.set(false);
        // A buffer already waiting for a frame would not come back: it carries end-of-stream now.
        EncoderInputBuffer waiting = queue.takeInputBuffer();
        if (waiting != null){
            encoder.queueEndOfStream(waiting);
        }
    }

    private void shutdown() {
        encoder.release();
        queue.clear();
        sink.finish();
    }

    private void convertAndEncode(EncoderInputBuffer inputBuffer, RawVideoFrame rawVideoFrame) {
        converter.convert(rawVideoFrame.getData());
        // The flag is read at this point, so a frame paired after stop() carries end-of-stream and
        // becomes the last input.
        encoder.queueFrame(rawVideoFrame, inputBuffer, !recording.get());
    }

    @Override
    public void onError(Exception exception){
        Log.e(getClass().getCanonicalName(), exception.getMessage());
        exception.printStackTrace();
    }

    @Override
    public void onInputReady(EncoderInputBuffer inputBuffer) {
        // After stop, every buffer that arrives goes to queueEndOfStream, which queues only the
        // first and ignores the rest.
        if (! recording.get()){
            encoder.queueEndOfStream(inputBuffer);
            return;
        }

        RawVideoFrame rawVideoFrame = queue.pollFrame(inputBuffer);
        if (rawVideoFrame != null){
            convertAndEncode(inputBuffer, rawVideoFrame);
        }
    }

    @Override
    public void onFormatChanged(MediaFormat format){
        sink.addVideoTrack(format);
    }

    @Override
    public void onOutputAvailable(EncodedVideoBuffer encodedVideoBuffer) {
        if (encodedVideoBuffer.isEndOfStream()){
            shutdown();
        }else{
            sink.writeSample(encodedVideoBuffer);
            // Released only after writeSample, because the muxer reads the codec-owned buffer
            // directly.
            encoder.releaseOutput(encodedVideoBuffer);
        }
    }

    public void submitFrame(byte[] data, long timestamp) {
        if (! recording.get()){
            return;
        }
        // The clone keeps the frame independent of later writes to the caller's array while it
        // waits in the queue.
        byte[] copy = data.clone();
        RawVideoFrame videoFrame = new RawVideoFrame(copy, timestamp);
        EncoderInputBuffer inputBuffer = queue.pollInputBuffer(videoFrame);
        if (inputBuffer != null){
            convertAndEncode(inputBuffer, videoFrame);
        }
    }
}
