/*
 * The sound track: mono 16-bit microphone sound at 44,100 Hz, encoded as AAC at 64 kbit/s. start
 * begins recording and marks the start time before the worker thread runs. feed then reads only as
 * much sound as the elapsed time covers and stamps it from the byte count. stop joins the thread
 * before the AudioRecord is released.
 */
package com.epson.moverio.library.moveriorecordlib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * The sound track: the microphone's sound, encoded as AAC.
 */
class SoundEncoder extends Encoder {
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final int SAMPLE_RATE = 44100;
    /**
     * Two bytes per mono 16-bit sample: 88,200 bytes per second.
     */
    private static final int BYTES_PER_SECOND = SAMPLE_RATE * 2;

    private AudioRecord record;
    private byte[] buffer;
    private long bytesRead;
    private long startNanos;

    SoundEncoder(RecordSession session) {
        super(session);
    }

    @Override
    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MIME, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        buffer = new byte[size];
        record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, size * 2);
    }

    @Override
    public void start() {
        record.startRecording();
        // Set before super.start, so the thread's first feed already measures from the recording's
        // start.
        startNanos = System.nanoTime();
        super.start();
    }

    @Override
    public void stop() {
        // The thread is joined first, so feed never reads from a released AudioRecord.
        super.stop();
        record.stop();
        record.release();
    }

    @Override
    protected void feed() throws InterruptedException {
        // Sound comes at the rate it is spoken: take no more than the time since the start holds.
        long due = (System.nanoTime() - startNanos) / 1000L * BYTES_PER_SECOND / 1_000_000L;
        // Elapsed nanoseconds become microseconds before the multiplication, which keeps the
        // product far from long overflow. After 100 ms, due is 8,820 bytes; with 7,056 read and a
        // 3,528-byte buffer, 10,584 exceeds that, so feed sleeps 5 ms.
        if (bytesRead + buffer.length > due) {
            Thread.sleep(5);
            return;
        }
        int count = record.read(buffer, 0, buffer.length);
        if (count > 0) {
            // Timestamp from bytes already read: after 88,200 bytes the next buffer is stamped
            // 1,000,000 µs.
            queue(buffer, count, bytesRead * 1_000_000L / BYTES_PER_SECOND);
            bytesRead += count;
        }
    }
}
