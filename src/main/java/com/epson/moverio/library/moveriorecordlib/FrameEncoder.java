/*
 * The video track. prepare sizes an H.264 encoder from width, height and frameRate, which must be
 * set, and frameRate nonzero, before it runs. Then each feed takes one queued Bitmap, converts it
 * to NV12 in a reused buffer and queues it with a timestamp from its frame number.
 */
package com.epson.moverio.library.moveriorecordlib;

import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The video track: encodes the Bitmaps queued in encodeQueue, one per frame, as H.264.
 */
public class FrameEncoder extends Encoder {
    private static final String MIME = MediaFormat.MIMETYPE_VIDEO_AVC;

    public final LinkedBlockingQueue<Bitmap> encodeQueue = new LinkedBlockingQueue<>();
    public int width;
    public int height;
    public int frameRate;

    private long frameCount;
    private byte[] yuv;

    FrameEncoder(RecordSession session) {
        super(session);
    }

    @Override
    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MIME, width, height);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Bit rate is width × height × frameRate / 8; for example 1280×720 at 30 fps gives
        // 3,456,000 bits per second.
        format.setInteger(MediaFormat.KEY_BIT_RATE, width * height * frameRate / 8);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(MIME);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // NV12 needs width×height luma bytes plus half as many chroma bytes: 1280×720 gives
        // 1,382,400.
        yuv = new byte[width * height * 3 / 2];
    }

    @Override
    protected void feed() throws InterruptedException {
        // The 10 ms poll lets the loop return and recheck running when no frame is queued.
        Bitmap frame = encodeQueue.poll(10, TimeUnit.MILLISECONDS);
        if (frame == null) {
            return;
        }
        toNv12(frame);
        // Timestamps count frames, not clock time: at 30 fps the fourth frame (frameCount 3) is
        // stamped 100,000 µs.
        queue(yuv, yuv.length, frameCount++ * 1_000_000L / frameRate);
    }

    /** The frame, scaled to the track's size, as a Y plane then interleaved U and V. */
    private void toNv12(Bitmap frame) {
        if (frame.getWidth() != width || frame.getHeight() != height) {
            frame = Bitmap.createScaledBitmap(frame, width, height, true);
        }
        int[] argb = new int[width * height];
        frame.getPixels(argb, 0, width, 0, 0, width, height);
        // Chroma starts right after the Y plane and is written as U then V pairs.
        int uv = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                // Integer BT.601 studio-range conversion: white (255,255,255) gives Y 235, U 128
                // and V 128.
                yuv[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                // One U/V pair per 2×2 block, taken from its top-left pixel only.
                if ((y & 1) == 0 && (x & 1) == 0) {
                    yuv[uv++] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    yuv[uv++] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
    }
}
