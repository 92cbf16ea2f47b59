package com.epson.moverio.library.moveriorecordlib;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One recording into an MP4 file: a video track from the queued frames and a sound track, muxed
 * once both have started.
 */
public class RecordSession {
    /** Mode 0: video and sound. */
    public static final int MODE_VIDEO_AND_SOUND = 0;

    public final String tag = "RecordSession";
    public Encoder videoEncoder;
    public Encoder audioEncoder;

    private final MediaMuxer muxer;
    private final int trackCount;
    private int tracksAdded;
    private int encodersRunning;
    private boolean muxing;

    public RecordSession(File file, int mode, Context context) throws IOException {
        muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        videoEncoder = new FrameEncoder(this);
        if (mode == MODE_VIDEO_AND_SOUND) {
            audioEncoder = new SoundEncoder(this);
        }
        trackCount = audioEncoder == null ? 1 : 2;
    }

    /** True from the start of the encoders until the last of them has stopped. */
    public synchronized boolean isActive() {
        return encodersRunning > 0;
    }

    synchronized void encoderStarted() {
        encodersRunning++;
    }

    synchronized int addTrack(MediaFormat format) {
        int track = muxer.addTrack(format);
        if (++tracksAdded == trackCount) {
            muxer.start();
            muxing = true;
        }
        return track;
    }

    /** Samples that come before every track has its format are dropped. */
    synchronized void writeSample(int track, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (muxing) {
            muxer.writeSampleData(track, data, info);
        }
    }

    synchronized void encoderStopped() {
        if (--encodersRunning > 0) {
            return;
        }
        if (muxing) {
            muxer.stop();
            muxing = false;
        } else {
            Log.w(tag, "Nothing was recorded.");
        }
        muxer.release();
    }
}
