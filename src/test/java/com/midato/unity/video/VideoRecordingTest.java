/*
 * Tests the video path from camera frames to file, along with the recording pieces on their own:
 * the runner's stop, the frame/buffer queue and end-of-stream detection. The encoder registered by
 * UnityHostExample.encoder copies input to output, so the written file can be compared byte for
 * byte with the expected frames.
 */
package com.midato.unity.video;

import static com.midato.unity.UnityHostExample.deliver;
import static com.midato.unity.UnityHostExample.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaCodec;
import android.os.Looper;

import com.midato.unity.CameraController;
import com.midato.unity.UnityHostExample;
import com.midato.unity.VideoRecorder;
import com.midato.unity.utils.RGBConverterPool;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {
    private static final int W = 64;
    private static final int H = 48;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void recordsTheCameraFramesAsNv12() throws Exception {
        // Clearing the pool singleton keeps pending converters from other tests out of this
        // recording.
        ReflectionHelpers.setStaticField(RGBConverterPool.class, "instance", null);
        Activity activity = UnityHostExample.device(W, H);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Encoder buffers hold exactly one NV21 frame of W x H.
        UnityHostExample.encoder(W * H * 3 / 2);
        CameraController controller = CameraController.GetNewInstance();
        controller.InitializeCamera(activity, 5, W, H);
        controller.StartCamera();
        String path = folder.newFile("video.mp4").getPath();
        VideoRecorder recorder = new VideoRecorder(activity, path);
        controller.AddVideoRecorder(recorder);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        for (int i = 0; i < 3; i++) {
            // Three frames with the block at x = 0, 8 and 16. The main looper is idled after each
            // one so the work posted by its delivery runs before the next frame.
            byte[] frame = frame(W, H, 8 * i, 4);
            deliver(ReflectionHelpers.getField(controller, "camera"), frame);
            shadowOf(Looper.getMainLooper()).idle();
            // The bytes are swapped only after delivery, turning each V,U pair into U,V, so the
            // expected data is the NV12 form of what the camera delivered.
            for (int c = W * H; c < frame.length; c += 2) {
                byte v = frame[c];
                frame[c] = frame[c + 1];
                frame[c + 1] = v;
            }
            expected.write(frame);
        }
        recorder.stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(new java.io.File(path).toPath()));
    }

    @Test
    public void addVideoRecorderRefusesAnythingElse() {
        // AddVideoRecorder accepts any object, and anything other than a VideoRecorder, such as a
        // path string, must be refused.
        assertThrows(IllegalArgumentException.class, () -> CameraController.GetNewInstance().AddVideoRecorder("video.mp4"));
    }

    @Test
    public void runnerQueuesEndOfStreamOnceStopped() throws Exception {
        UnityHostExample.encoder(W * H * 3 / 2);
        // No frame is ever queued. Even so, stop must carry the runner through to the point where
        // its sink's muxer state reads -1.
        VideoRecordingRunner runner = new VideoRecordingRunner(RuntimeEnvironment.getApplication(),
                new VideoSettings(W, H, 270, 30, 1000000), folder.newFile("stopped.mp4").getPath());
        shadowOf(Looper.getMainLooper()).idle();
        runner.stop();
        shadowOf(Looper.getMainLooper()).idle();
        Object muxer = ReflectionHelpers.getField(ReflectionHelpers.getField(runner, "sink"), "muxer");
        assertEquals(-1, (int) ReflectionHelpers.getField(muxer, "mState"));
    }

    @Test
    public void queueHoldsFramesOrBuffersNeverBoth() {
        // Offering a frame with no buffer waiting stores it and returns null. A buffer offered
        // next takes that frame and leaves the queue empty. A buffer offered with no frame waiting
        // is stored, the next frame takes it, and nothing is left.
        EncodingQueue queue = new EncodingQueue();
        RawVideoFrame frame = new RawVideoFrame(new byte[1], 0);
        EncoderInputBuffer buffer = new EncoderInputBuffer(null, 0);
        assertNull(queue.pollInputBuffer(frame));
        assertSame(frame, queue.pollFrame(buffer));
        assertNull(queue.pollFrame(buffer));
        assertSame(buffer, queue.pollInputBuffer(frame));
        assertNull(queue.takeInputBuffer());
    }

    @Test
    public void endOfStreamWhateverOtherFlagsComeWithIt() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // A key frame flag alone is not end of stream. Combined with the key frame flag, end of
        // stream is still detected, so the check tests that one bit.
        info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        assertFalse(new EncodedVideoBuffer(info, null, 0).isEndOfStream());
        info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM | MediaCodec.BUFFER_FLAG_KEY_FRAME);
        assertTrue(new EncodedVideoBuffer(info, null, 0).isEndOfStream());
    }
}
