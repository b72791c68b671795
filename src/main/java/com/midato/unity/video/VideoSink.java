/*
 * Writes encoded samples to an MPEG-4 file through MediaMuxer, with the rotation set as an
 * orientation hint at construction. The muxer starts only in addVideoTrack, so that call must come
 * before writeSample, and finish comes last.
 */
package com.midato.unity.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoSink {

    private MediaMuxer muxer;
    private int trackIndex;

    public VideoSink(String path, VideoSettings settings) throws IOException {
        muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer.setOrientationHint(settings.rotation);
    }

    public void finish(){
        muxer.stop();
        muxer.release();
    }

    public void addVideoTrack(MediaFormat format){
        trackIndex = muxer.addTrack(format);
        // Starting right after the single addTrack means no further tracks can be added, and
        // writeSample can only succeed after this start.
        muxer.start();
    }

    public void writeSample(EncodedVideoBuffer encodedVideoBuffer) {
        ByteBuffer byteBuffer = encodedVideoBuffer.getData();
        MediaCodec.BufferInfo bufferInfo = encodedVideoBuffer.getInfo();
        muxer.writeSampleData(trackIndex, byteBuffer, bufferInfo);
    }
}
