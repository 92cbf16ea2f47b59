/*
 * Base for one recording track. start runs the codec, counts the encoder in the session and starts
 * a worker thread that calls the subclass's feed and drains the encoded output into the session's
 * muxer. When stop clears running and joins the thread, the thread queues end of stream, drains
 * the rest, releases the codec and reports to the session. The session stops the muxer after the
 * last encoder has stopped. prepare must create the codec before start.
 */
package com.epson.moverio.library.moveriorecordlib;

import android.media.MediaCodec;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One track of a recording: a MediaCodec encoder fed and drained on its own thread, whose output
 * goes to the session's muxer.
 */
public abstract class Encoder {
    /**
     * Every dequeue waits at most 10 ms, so the loop checks running often.
     */
    private static final long TIMEOUT_US = 10_000;

    public final String tag = getClass().getSimpleName();

    protected final RecordSession session;
    protected MediaCodec codec;
    private Thread thread;
    private volatile boolean running;
    /**
     * Stays -1 until the codec reports its output format; samples before that are not written.
     */
    private int track = -1;

    Encoder(RecordSession session) {
        this.session = session;
    }

    /** Creates and configures the codec. */
    public abstract void prepare() throws IOException;

    /** Queues the next input, if there is one. */
    protected abstract void feed() throws InterruptedException;

    public void start() {
        codec.start();
        running = true;
        // Counted before the thread starts, so the thread's encoderStopped can never run before
        // the matching encoderStarted.
        session.encoderStarted();
        thread = new Thread(this::encode, tag);
        thread.start();
    }

    /** Ends the input, drains what is left into the file and releases the codec. */
    public void stop() {
        running = false;
        if (thread == null) {
            return;
        }
        try {
            // Returns after the thread has drained end of stream and released the codec, so the
            // codec is unusable once stop returns.
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
    }

    /** Queues one input buffer with the bytes and presentation time. */
    protected void queue(byte[] data, int length, long presentationTimeUs) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        // With no free input buffer within 10 ms, this input is dropped, not retried.
        if (index < 0) {
            return;
        }
        ByteBuffer input = codec.getInputBuffer(index);
        // Input longer than the buffer is cut to what fits.
        int size = Math.min(length, input.remaining());
        input.put(data, 0, size);
        codec.queueInputBuffer(index, 0, size, presentationTimeUs, 0);
    }

    private void encode() {
        try {
            while (running) {
                feed();
                drain(false);
            }
            int index;
            // While waiting for an input buffer to carry end of stream, output is drained so the
            // codec can free its buffers.
            while ((index = codec.dequeueInputBuffer(TIMEOUT_US)) < 0) {
                drain(false);
            }
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            drain(true);
        } catch (InterruptedException | RuntimeException e) {
            Log.e(tag, "Encoding stopped.", e);
        } finally {
            codec.stop();
            codec.release();
            session.encoderStopped();
        }
    }

    private void drain(boolean toEnd) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
            // When draining to the end, an empty wait loops again until the buffer with the
            // end-of-stream flag arrives.
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!toEnd) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                track = session.addTrack(codec.getOutputFormat());
            } else if (index >= 0) {
                // Codec-config buffers are skipped because the muxer gets that data from the
                // output format passed to addTrack.
                boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && info.size > 0 && track >= 0) {
                    session.writeSample(track, codec.getOutputBuffer(index), info);
                }
                codec.releaseOutputBuffer(index, false);
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }
}
