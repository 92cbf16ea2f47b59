/*
 * Tests VideoSimulatorController under Robolectric by registering a fake video track with
 * ShadowMediaExtractor and a decoder with ShadowMediaCodec, then checking what the controller
 * hands to the tracker through the frames, fusion frames and calibration that ShadowMaxstARJNI
 * records. setUp clears those records and registers the video track and decoder before each test.
 * The fusion test also adds a data track to the same path. Every playback goes through play(),
 * which calls setup, then start, then idles the main looper, then waitForStop.
 */
package com.jalvolix.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaFormat;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import standin.ShadowMaxstARJNI;

@RunWith(RobolectricTestRunner.class)
public class VideoSimulatorControllerTest {

    /**
     * FRAME is a YUV 4:2:0 frame size: a full 16x8 luma plane of 128 bytes plus two quarter-size
     * chroma planes, 192 bytes in all. The video track holds FRAMES samples of SAMPLE bytes each.
     */
    private static final int WIDTH = 16, HEIGHT = 8, FRAME = WIDTH * HEIGHT * 3 / 2, SAMPLE = 512, FRAMES = 3;
    private final File file = new File("walk.mp4");
    private byte frameNumber;

    @Before
    public void setUp() {
        ShadowMaxstARJNI.reset();
        // The track is keyed by the path string, so the extractor serves these 1536 zero bytes as
        // three samples of video/avc.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.toString()),
                MediaFormat.createVideoFormat("video/avc", WIDTH, HEIGHT), new byte[SAMPLE * FRAMES]);
        // the decoder turns each sample into a frame whose bytes all hold the frame's number
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(SAMPLE, FRAME, (in, out) -> {
            // JUnit 4 makes a new test instance per test method, so the counter starts at 0 each
            // time and the first decoded frame is filled with 1.
            frameNumber++;
            while (out.hasRemaining()) {
                out.put(frameNumber);
            }
        }));
    }

    @Test
    public void eachDecodedFrameGoesToTheTrackerUntilTheEnd() throws Exception {
        AtomicBoolean stopped = play(false);

        assertTrue(stopped.get());
        assertEquals(FRAMES, ShadowMaxstARJNI.frames.size());
        for (int i = 0; i < FRAMES; i++) {
            ShadowMaxstARJNI.Frame frame = ShadowMaxstARJNI.frames.get(i);
            assertEquals(WIDTH, frame.width);
            assertEquals(HEIGHT, frame.height);
            assertEquals(ColorFormat.YUV420_888.getValue(), frame.colorFormat);
            assertEquals(FRAME, frame.length);
            byte[] expected = new byte[FRAME];
            // Frame i, counting from 0, was filled after the counter reached i + 1. For example,
            // the third frame holds byte 3.
            Arrays.fill(expected, (byte) (i + 1));
            // Only the first FRAME bytes are compared.
            assertArrayEquals(expected, Arrays.copyOf(frame.data, FRAME));
        }
    }

    @Test
    public void withFusionEachFrameCarriesThePoseOfTheDataTrackAndTheCalibrationIsSetOnce() throws Exception {
        ByteBuffer metadata = ByteBuffer.allocate(1024 * FRAMES);
        for (int i = 0; i < FRAMES; i++) {
            StringBuilder fields = new StringBuilder("1280,720,1000,1002,640,360");
            for (int p = 0; p < 16; p++) {
                fields.append(',').append(i * 100 + p);
            }
            // Each data record gets its own 1024-byte slot. Its text starts 8 bytes in, and the
            // bytes before it stay zero. The first six fields are followed by 16 pose values
            // i*100+p, so record 2 carries 200..215.
            metadata.position(i * 1024 + 8);
            metadata.put(fields.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A second track on the same path, with a non-video mime type, carries the per-frame
        // metadata used when fusion is on.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.toString()),
                MediaFormat.createSubtitleFormat("application/octet-stream", null), metadata.array());

        play(true);

        // Each expected value is half of the corresponding first-six field, e.g. 1280 gives 640
        // and 1002 gives 501.
        assertArrayEquals(new int[] {640, 360, 500, 501, 320, 180}, ShadowMaxstARJNI.calibration);
        // There are three records but only one calibration call.
        assertEquals(1, ShadowMaxstARJNI.calibrationCount);
        assertEquals(FRAMES, ShadowMaxstARJNI.frames.size());
        assertEquals(FRAMES, ShadowMaxstARJNI.fusionFrames.size());
        ShadowMaxstARJNI.Frame last = ShadowMaxstARJNI.frames.get(FRAMES - 1);
        // With fusion the tracker gets only the luma plane as GRAY8, WIDTH*HEIGHT = 128 bytes
        // instead of 192.
        assertEquals(ColorFormat.GRAY8.getValue(), last.colorFormat);
        assertEquals(WIDTH * HEIGHT, last.length);
        // The intrinsic values are fields three to six as written, not halved.
        assertArrayEquals(new float[] {1000, 1002, 640, 360}, last.intrinsic, 0);
        // 215 = 2*100 + 15, the last pose value of the third record, so each frame carries its own
        // record's pose.
        assertEquals(215, ShadowMaxstARJNI.fusionFrames.get(FRAMES - 1).pose[15], 0);
    }

    @Test
    public void aFileWithNoVideoTrackThrows() {
        VideoSimulatorController controller = new VideoSimulatorController();
        RuntimeException thrown = assertThrows(RuntimeException.class,
                () -> controller.setup(new File("none.mp4"), false, () -> { }));
        // The message names the file that was passed in.
        assertEquals("No video track found in none.mp4", thrown.getMessage());
    }

    private AtomicBoolean play(boolean fusion) throws Exception {
        AtomicBoolean stopped = new AtomicBoolean();
        VideoSimulatorController controller = new VideoSimulatorController();
        // The callback only flips a flag, which the first test checks to confirm playback reported
        // its end.
        controller.setup(file, fusion, () -> stopped.set(true));
        controller.start();
        // Runs the work already queued on the main looper before the test blocks in waitForStop.
        shadowOf(Looper.getMainLooper()).idle();
        controller.waitForStop();
        return stopped;
    }
}
