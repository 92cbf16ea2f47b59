/*
 * Plays a recorded video file through an asynchronous MediaCodec decoder and hands each decoded
 * frame to CameraController as if it came from a live camera. setup must run first: it stores the
 * file, the fusion flag and the feedback, creates the pacing callback and the handler, and reads
 * the video size. start then opens the extractors, configures the decoder for flexible YUV output
 * at 60 fps and starts it. From then on the codec's callback thread reads samples, copies each
 * output Image into yuvBuffer and, with fusion on, pairs it with one sample of the file's data
 * track. A stop request, the end of the stream or a codec error releases everything in
 * finishPlayback, which wakes waitForStop and posts playbackStopped through the handler.
 */
package com.jalvolix.ar;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class VideoSimulatorController {
    public static final String TAG = VideoSimulatorController.class.getName();
    private static final boolean VERBOSE = true;

    /**
     * Set by setup and reopened by path in start, so setup must run before start.
     */
    private File videoFile;
    private PlayerFeedback feedback;
    private MediaCodec codec;
    private MediaExtractor extractor;
    private MediaExtractor metadataExtractor;
    private MediaFormat videoFormat = null;
    /**
     * Frame bytes reused across output buffers; it is reallocated only when the planes no longer
     * fit, or replaced by the converted array when rows are padded.
     */
    private byte[] yuvBuffer = null;

    private SpeedControlCallback frameCallback;
    /**
     * Written by the caller's thread in requestStop and read on the codec callback thread, so
     * volatile makes the write visible there without a lock.
     */
    private volatile boolean isStopRequested;

    private final Object stopLock = new Object();
    /**
     * Guarded by stopLock; set only in finishPlayback.
     */
    private boolean stopped;

    private static final int MSG_PLAY_STOPPED = 0;

    private LocalHandler localHandler;

    /**
     * Stays -1 until start finds the video track; input callbacks compare each sample's track
     * against it.
     */
    private int videoTrackIndex = -1;

    private int videoWidth;
    private int videoHeight;

    private boolean isFusionEnable;
    /**
     * Makes the calibration from the first metadata sample the only one sent to CameraDevice.
     */
    private boolean isCalibrationDataInitialized;

    /**
     * Callback invoked when playback has stopped.
     */
    public interface PlayerFeedback {
        void playbackStopped();
    }

    /**
     * Created with the no-argument Handler constructor, so it posts to the Looper of the thread
     * that called setup, and that thread needs a Looper.
     */
    private static class LocalHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;
            if (what == MSG_PLAY_STOPPED) {
                // msg.obj carries the feedback passed to setup, as set in finishPlayback.
                PlayerFeedback fb = (PlayerFeedback) msg.obj;
                fb.playbackStopped();
            } else {
                throw new RuntimeException("Unknown msg " + what);
            }
        }
    }

    /**
     * Opens the file only long enough to check for a video track and read its width and height;
     * the extractor is released in the finally block whether or not a track was found.
     */
    public void setup(File videoFile, boolean isFusionEnable, PlayerFeedback feedback) throws IOException {
        this.videoFile = videoFile;
        this.isFusionEnable = isFusionEnable;
        frameCallback = new SpeedControlCallback();
        localHandler = new LocalHandler();
        this.feedback = feedback;

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(videoFile.toString());
            int trackIndex = selectTrack(extractor, MimeType.VIDEO);
            if (trackIndex < 0) {
                throw new RuntimeException("No video track found in " + videoFile);
            }
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);

            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (VERBOSE) {
                Log.d(TAG, "Video size is " + videoWidth + "x" + videoHeight);
            }
        } finally {
            // release everything we grabbed
            if (extractor != null) {
                extractor.release();
            }
        }
    }

    /**
     * setCallback is called before configure, as asynchronous MediaCodec mode needs; IOException
     * from creating the decoder is caught here, releases the codec and extractor, and is not
     * passed on, so feedback is not told.
     */
    public void start() throws IOException {
        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(videoFile.toString());
            videoTrackIndex = selectTrack(extractor, MimeType.VIDEO);
            if (videoTrackIndex < 0) {
                throw new RuntimeException("No video track found in " + videoFile);
            }
            extractor.selectTrack(videoTrackIndex);

            videoFormat = extractor.getTrackFormat(videoTrackIndex);

            videoWidth = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
            videoHeight = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);

            // Asks the decoder for its flexible YUV 4:2:0 output so each frame can be read as an
            // Image with separate Y, U and V planes.
            final int MAXST_COLOR_FORMAT_YUV_420_FLEXIBLE = 0x7F420888;
            videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MAXST_COLOR_FORMAT_YUV_420_FLEXIBLE);

            videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, 6_000);
            videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, 60);
            videoFormat.setInteger(MediaFormat.KEY_CAPTURE_RATE, 60);
            // 1000_000 / 60 is 16666 microseconds in integer division, one frame period at 60 fps.
            videoFormat.setInteger(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 1000_000 / 60);

            videoFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            frameCallback.setFixedPlaybackRate(60);

            if (isFusionEnable) {
                // metadata extractor: reads per-frame metadata from the data track of the file
                metadataExtractor = new MediaExtractor();
                metadataExtractor.setDataSource(videoFile.toString());
                // The index is looked up through the video extractor but applied to
                // metadataExtractor; both are opened on the same file, so track indices agree.
                int dataTrackIndex = selectTrack(extractor, MimeType.APPLICATION);
                if (dataTrackIndex < 0) {
                    throw new RuntimeException("No data track found in " + videoFile);
                }

                metadataExtractor.selectTrack(dataTrackIndex);
                MediaFormat auxFormat = metadataExtractor.getTrackFormat(dataTrackIndex);
                String mime = auxFormat.getString(MediaFormat.KEY_MIME);
                Log.d(TAG, "metadataMime: " + mime);
            }

            codec = MediaCodec.createDecoderByType(videoFormat.getString(MediaFormat.KEY_MIME));

            codec.setCallback(new MediaCodec.Callback() {
                @Override
                public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
                    // With no end-of-stream yet, each free input slot is filled with one sample; a
                    // negative size from readSampleData means the extractor has no more samples.
                    ByteBuffer inputBuf = mediaCodec.getInputBuffer(index);
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    if (chunkSize < 0) {
                        // End of stream -- send empty frame with EOS flag set.
                        mediaCodec.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        if (VERBOSE) {
                            Log.d(TAG, "sent input EOS");
                        }
                    } else {
                        if (extractor.getSampleTrackIndex() != videoTrackIndex) {
                            Log.w(TAG, "WEIRD: got sample from track " +
                                    extractor.getSampleTrackIndex() + ", expected " + videoTrackIndex);
                        }
                        long presentationTimeUs = extractor.getSampleTime();

                        // The sample's own presentation time goes with it, so the output
                        // BufferInfo later carries it to frameCallback.preRender.
                        mediaCodec.queueInputBuffer(index, 0, chunkSize, presentationTimeUs, 0);
                        extractor.advance();
                    }
                }

                @Override
                public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo info) {
                    // On a stop request or end of stream, the codec and both extractors are released
                    // here on the callback thread. Setting stopped under stopLock wakes
                    // waitForStop, and the feedback is posted through the handler.
                    if (isStopRequested || (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        if (mediaCodec != null) {
                            mediaCodec.stop();
                            mediaCodec.release();
                        }

                        finishPlayback();
                        return;
                    }

                    Image image = mediaCodec.getOutputImage(index);
                    // Without an Image there is nothing to copy, so the buffer is handed back to
                    // the codec straight away.
                    if (null == image) {
                        mediaCodec.releaseOutputBuffer(index, false);
                        return;
                    }

                    Image.Plane[] planes = image.getPlanes();

                    final Image.Plane Y = planes[0];
                    final Image.Plane U = planes[1];
                    final Image.Plane V = planes[2];

                    final ByteBuffer UBuffer = U.getBuffer();
                    final ByteBuffer VBuffer = V.getBuffer();
                    final ByteBuffer YBuffer = Y.getBuffer();

                    final int uSize = UBuffer.remaining();
                    final int vSize = VBuffer.remaining();
                    final int ySize = YBuffer.remaining();

                    // Used only in the last branch to place U after V. For a 640x480 planar frame,
                    // ySize 307200 and vSize 76800 give margin 153600 - 76800 = 76800, so U starts
                    // at 307200 + 76800 + 76800 = 460800.
                    final int margin = ySize / 2 - vSize;
                    int marginFlag = margin > 0 ? 1 : 0;

                    ColorFormat colorFormat;
                    int frameLength = ySize + uSize + vSize;

                    // A row stride wider than the image means padded rows, which a straight plane
                    // copy would carry into the frame, so the frame is converted by
                    // ARCoreCameraController.YUV_420_888toNV21 and sent as YUV420sp.
                    if (Y.getRowStride() > videoWidth) {
                        yuvBuffer = ARCoreCameraController.YUV_420_888toNV21(image);
                        colorFormat = ColorFormat.YUV420sp;
                        frameLength = yuvBuffer.length;
                    } else {
                        if (yuvBuffer == null || yuvBuffer.length < ySize + uSize + vSize) {
                            // The 100 spare bytes let slightly larger later frames reuse the
                            // array.
                            yuvBuffer = new byte[ySize + uSize + vSize + 100];
                        }

                        // Copies exactly width times height luma bytes; the chroma planes below
                        // start at ySize, which matches when rows are unpadded.
                        YBuffer.get(yuvBuffer, 0, videoWidth * videoHeight);

                        if (image.getFormat() == ImageFormat.YUV_420_888) {
                            colorFormat = ColorFormat.YUV420_888;
                            final int chromaRowSize = image.getWidth() * image.getHeight() / 2;

                            // U is placed first and V after it at ySize + uSize, each copied as
                            // its buffer's full remaining length.
                            UBuffer.get(yuvBuffer, ySize, uSize);
                            VBuffer.get(yuvBuffer, ySize + uSize, vSize);
                        } else {
                            colorFormat = ColorFormat.YUV420;
                            // Here V goes first at ySize and U follows after the margin gap.
                            VBuffer.get(yuvBuffer, ySize, vSize);
                            UBuffer.get(yuvBuffer, ySize + vSize + marginFlag * margin, uSize);
                        }
                    }


                    if (isFusionEnable) {
                        // Each metadata sample is read into a fresh 1024-byte buffer; a longer
                        // sample would not fit.
                        ByteBuffer buffer = ByteBuffer.allocate(1024);
                        int len = metadataExtractor.readSampleData(buffer, 0);
                        if (len > 0) {
                            // The first 8 bytes of the sample are skipped and the rest is read as
                            // UTF-8 text.
                            buffer.position(8);

                            Charset charset = Charset.forName("UTF-8");
                            String metadata = charset.decode(buffer).toString();
                            // Fields are comma-separated: 0 width, 1 height, 2 to 5 four
                            // intrinsics, 6 to 21 a 16-value pose, so 22 numbers are read in that
                            // order.
                            String[] elements = metadata.split(",");
                            if (elements != null && elements.length > 0) {

                                // The frame is stamped with wall-clock time, not with the decoded
                                // presentation time.
                                long timeStamp = System.currentTimeMillis();

                                long width = Long.parseLong(elements[0]);
                                long height = Long.parseLong(elements[1]);

                                float[] intrinsic = new float[4];

                                int index1 = 2;
                                for (int i = 0; i < intrinsic.length; i++) {
                                    intrinsic[i] = Float.parseFloat(elements[index1++]);
                                }

                                float[] pose = new float[16];
                                for (int i = 0; i < pose.length; i++) {
                                    pose[i] = Float.parseFloat(elements[index1++]);
                                }

                                if (!isCalibrationDataInitialized) {
                                    // Scale that brings the recorded size down: 1920 divides by
                                    // 640 giving 3, so 640 wide with intrinsics divided by 3; 1440
                                    // fails 640 but divides by 720 giving 2; any other width keeps
                                    // 1.
                                    int resixe = 1;
                                    if (width % 640 == 0) {
                                        resixe = (int) (width / 640);
                                    } else if (width % 720 == 0) {
                                        resixe = (int) (width / 720);
                                    }

                                    CameraDevice.getInstance().setCalibrationData((int) (width / resixe), (int) (height / resixe), (int) (intrinsic[0] / resixe),
                                            (int) (intrinsic[1] / resixe), (int) (intrinsic[2] / resixe), (int) (intrinsic[3] / resixe));

                                    isCalibrationDataInitialized = true;
                                }

                                // Passes only the first width times height bytes, the luma plane,
                                // labelled GRAY8, together with pose and intrinsics.
                                CameraController.setNewCameraFrameAndPoseAndIntrinsicAndTimestamp(yuvBuffer, videoWidth * videoHeight,
                                        videoWidth, videoHeight, ColorFormat.GRAY8.getValue(), pose, intrinsic, timeStamp);

                                // The full frame in its detected color format goes to the fusion
                                // path with the same pose and timestamp.
                                CameraController.setNewFusionCameraFrameAndPoseAndTimestamp(yuvBuffer, frameLength,
                                        videoWidth, videoHeight, colorFormat.getValue(), pose, timeStamp);
                            }
                        }

                        // Advances once for every decoded frame, even when nothing was read, so
                        // data samples stay in step with video frames.
                        metadataExtractor.advance();

                    } else {
                        CameraController.setNewCameraFrame(yuvBuffer, frameLength, videoWidth, videoHeight, colorFormat.getValue());
                    }

                    frameCallback.preRender(info.presentationTimeUs);
                    // The frame was already copied out of the Image, so the buffer is returned
                    // without rendering; after release the Image's planes belong to the codec
                    // again.
                    mediaCodec.releaseOutputBuffer(index, false);
                    frameCallback.postRender();
                }

                @Override
                public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
                    Log.e(TAG, "MediaCodec " + mediaCodec.getName() + " onError:", e);
                    // The codec and the file are let go, as at the end of the stream.
                    mediaCodec.release();
                    finishPlayback();
                }

                @Override
                public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
                    if (VERBOSE) {
                        Log.d(TAG, "Output Format changed");
                    }
                }
            });

            // No output surface is given, which is what lets getOutputImage hand decoded frames
            // back as Images.
            codec.configure(videoFormat, null, null, 0);
            codec.start();
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to play movie", ioe);
            if (codec != null) {
                codec.stop();
                codec.release();
                codec = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
        }
    }

    /**
     * Releases both extractors once the codec is released, then marks playback stopped, which wakes
     * waitForStop, and posts the feedback through the handler.
     */
    private void finishPlayback() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (metadataExtractor != null) {
            metadataExtractor.release();
            metadataExtractor = null;
        }

        synchronized (stopLock) {
            stopped = true;
            stopLock.notifyAll();
        }
        // playbackStopped runs later on the handler's looper thread, not on the codec thread.
        localHandler.sendMessage(localHandler.obtainMessage(MSG_PLAY_STOPPED, feedback));
    }

    public void requestStop() {
        // Takes effect only when the next output buffer arrives.
        isStopRequested = true;
    }

    /**
     * Wait for the playback to stop.
     */
    public void waitForStop() {
        synchronized (stopLock) {
            // Loops to ride out spurious wakeups and swallowed interrupts; it returns only once
            // finishPlayback has set stopped.
            while (!stopped) {
                try {
                    stopLock.wait();
                } catch (InterruptedException ie) {
                    // discard
                }
            }
        }
    }

    /**
     * Selects the first track whose mime type belongs to the given type, if any.
     *
     * @return the track index, or -1 if no matching track is found.
     */
    private static int selectTrack(MediaExtractor extractor, MimeType type) {
        // Select the first matching track we find, ignore the rest.
        int numTracks = extractor.getTrackCount();
        // Every track up to the match is logged, so a failed search logs them all.
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            // Matches on the mime prefix plus a slash, so a type description "video" would match
            // "video/avc" but not "videos/x".
            if (mime.startsWith(type.getDescription() + "/")) {
                if (VERBOSE) {
                    Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
                }
                return i;
            } else {
                if (VERBOSE) {
                    Log.d(TAG, "Extractor selected track " + i + " (" + mime + "): " + format);
                }
            }
        }

        return -1;
    }
}
