/*
 * Records a camera stream, and optionally an audio source, into an MPEG-4 file through MediaCodec
 * encoders and a MediaMuxer. Frames arrive through writeFrame and PCM through writeAudio, after
 * start() registers this object as the camera's controller and as the audio capture's codec. Each
 * queueVideoFrame or queueAudioFrame call bumps a counter and wakes a worker thread, which runs
 * one drainOutput pass on one encoder. The muxer starts only once every active encoder has
 * reported its output format, and drains holding data block on muxerLock until then. stop() flags
 * the workers, waits briefly on finishLock for their reply, then stops and releases the encoders
 * and the muxer.
 */
package com.epson.moverio.library.usb;

import com.epson.moverio.library.usb.CodecUtil.ConversionType;
import com.epson.moverio.library.usb.CodecUtil.PixelFormat;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public final class UsbRecorder implements DeviceController {

    /**
     * True from a successful start until stop. The worker loops and drainOutput exit when it
     * clears, and writeFrame and writeAudio then return false.
     */
    public boolean recording;

    public UvcVideoStream cameraConfig;
    public NativeHandle source;
    public long nativeHandle;

    /**
     * Despite its name, audioLock guards pendingVideoFrames and the video encoder's stop and
     * release. AudioWriteTask waits on it.
     */
    public static final Object audioLock = new Object();
    /**
     * Despite its name, videoLock guards pendingAudioFrames and the audio encoder's stop and
     * release. VideoWriteTask waits on it.
     */
    public static final Object videoLock = new Object();
    /**
     * Drains holding a real sample wait on this until the muxer starts; startMuxerIfReady and
     * stop() notify it.
     */
    public static final Object muxerLock = new Object();
    /**
     * stop() waits on this for up to one second per encoder. Workers, writeFrame and writeAudio
     * notify it once they see a stopping flag.
     */
    public static final Object finishLock = new Object();
    /**
     * Static, so every recorder shares it. It holds System.nanoTime()/1000, which is microseconds,
     * and is subtracted from the current time to give presentation times that start near zero at
     * start().
     */
    public static long timeBaseNanos = 0;

    public MediaMuxer muxer;
    public boolean muxerStarted = false;
    /**
     * Track indexes returned by MediaMuxer.addTrack. They are -1 until startMuxerIfReady adds the
     * tracks and are reset to -1 by stop().
     */
    public int videoTrack = -1;
    public int audioTrack = -1;

    /**
     * Video-encoder output buffers that arrived before the muxer started, held with their buffer
     * indexes in matching order. startMuxerIfReady writes them out.
     */
    public LinkedList<MediaCodec.BufferInfo> pendingVideoInfos;
    public LinkedList<Integer> videoBufferIndexes;
    /**
     * Count of queueVideoFrame signals not yet taken by AudioWriteTask; guarded by audioLock.
     */
    public int pendingVideoFrames = 0;

    /**
     * Audio-encoder buffers parked by writeVideoSample before the muxer started, with their
     * indexes.
     */
    public LinkedList<MediaCodec.BufferInfo> pendingAudioInfos;
    public LinkedList<Integer> audioBufferIndexes;
    /**
     * Count of queueAudioFrame signals not yet taken by VideoWriteTask; guarded by videoLock.
     */
    public int pendingAudioFrames = 0;

    public boolean fileOpened;
    public boolean audioStopping = false;
    public boolean videoStopping = false;
    /**
     * Set once both encoders have been started. stop() checks it before calling MediaCodec.stop(),
     * so a start that failed before this point skips that call.
     */
    public boolean codecsStarted = false;
    /**
     * Video KEY_BIT_RATE in bits per second, read by prepareCodecs at each start.
     */
    public int bitrate = 1000000;

    // video
    public MediaCodec videoEncoder;
    public MediaCodec.BufferInfo videoInfo;
    public int frameWidth;
    public int frameHeight;
    /**
     * Despite the name, holds cameraConfig.getFrameWidth() and is passed to convertFrame as the
     * source stride.
     */
    public int frameFormat;
    /**
     * Converted YUV 4:2:0 frame of width*height*3/2 bytes, copied whole into each encoder input
     * buffer.
     */
    public byte[] frameBuffer;
    public ConversionType pixelConversion;
    /**
     * Frames-per-second cap, where 0 means no cap. prepareCodecs reads it, so it must be set
     * before start.
     */
    public int frameRateLimit = 0;
    /**
     * Time of the last accepted frame and the minimum gap writeFrame enforces. prepareCodecs
     * derives the gap as 1000/rate - 3.
     */
    public long lastFrameTimeMs = 0;
    public int minFrameIntervalMs = 0;

    // audio
    public MediaCodec audioEncoder;
    public MediaCodec.BufferInfo audioInfo;

    /**
     * Set by openFile and used by prepareCodecs to create the muxer, so it must be set before
     * start.
     */
    public String outputPath;

    /**
     * Output formats reported by the encoders. startMuxerIfReady needs videoFormat, and
     * audioFormat as well when there is an audio source.
     */
    public MediaFormat videoFormat;
    public MediaFormat audioFormat;

    /**
     * The camera is required. On the MediaCodec path the constructor only picks a default planar
     * conversion and keeps the audio capture, if given, as the audio source; prepareCodecs later
     * replaces the conversion to match the encoder's color format.
     */
    public UsbRecorder(UvcVideoStream camera, UsbAudioCapture audio)
            throws UsbException {

        if (camera == null)
            throw new IllegalArgumentException();

        cameraConfig = camera;

        if (CodecUtil.isNativeAvailable()) {
            long[] handle = new long[1];
            long hAudio = 0;
            if (audio != null) {
                hAudio = UsbJNI.getHandleValue(audio);
            }
            {
                int ret = UsbJNI.n700(handle, cameraConfig.nativeHandle, hAudio, 0);
                UsbJNI.checkError(ret);
            }

            nativeHandle = handle[0];
        } else {
            pixelConversion = ConversionType.RGB565_TO_YUV420P;

            if (audio != null) {
                source = audio;
            }
        }
    }

    /**
     * Order matters here. The encoders are built and started before recording is set, and
     * recording is set before the workers start, because both worker loops exit at once while it
     * is false. Any failure in prepareCodecs runs stop() to release what was already created, and
     * an IOException is wrapped in a UsbException.
     */
    public void start() throws UsbException {

        checkNotRecording();

        cameraConfig.controller = this;

        if (CodecUtil.isNativeAvailable()) {
            if (cameraConfig.isH264Streaming()) {
                throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
            }

            if (!fileOpened) {
                throw new UsbException(UsbError.FILE_NOT_OPENED);
            }

            UsbJNI.readStatus(nativeHandle);
        } else {
            // Only RGB565 input, or an unset color format, can be converted, and H.264 streaming
            // is allowed only with fastPath. Otherwise the controller link is undone before
            // throwing.
            PixelFormat colorSpace = cameraConfig.colorFormat;

            if ((cameraConfig.isH264Streaming() && !cameraConfig.fastPath) ||
                    colorSpace != null && colorSpace != PixelFormat.RGB565)
            {
                cameraConfig.controller = null;
                throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
            }

            try {
                prepareCodecs();

            } catch (IOException ex) {
                stop();
                throw new UsbException("start error", ex);
            } catch (UsbException | RuntimeException ex) {
                stop();
                throw ex;
            }

            videoEncoder.start();

            // A UsbAudioCapture source is given this recorder as its codec; stop() clears that
            // link again.
            if (source != null) {
                if (source instanceof StreamHandle) {
                    StreamHandle audio = (StreamHandle)source;
                } else if (source instanceof UsbAudioCapture) {
                    UsbAudioCapture audio = (UsbAudioCapture)source;
                    audio.codec = this;
                }
                audioEncoder.start();
            }

            {
                codecsStarted = true;
            }
        }

        recording = true;

        if (!CodecUtil.isNativeAvailable()) {
            videoStopping = false;
            audioStopping = false;

            // The time base is taken just before the workers start; writeFrame and writeAudio
            // subtract it to get presentation times.
            timeBaseNanos = System.nanoTime() / 1000;

            // AudioWriteTask drains the video encoder, so it runs for every recording.
            // VideoWriteTask drains the audio encoder and starts only when there is an audio
            // source.
            Thread audioThread = new Thread(new AudioWriteTask());
            audioThread.start();

            if (source != null) {
                Thread videoThread = new Thread(new VideoWriteTask());
                videoThread.start();
            }
        }
    }

    /**
     * Also called from start() when prepareCodecs fails, so each part checks for null first. Each
     * worker is flagged and given up to one second to answer. Its encoder is then stopped and
     * released under the same lock its queue call uses.
     */
    public void stop() {
        recording = false;
        timeBaseNanos = 0;

        cameraConfig.controller = null;

        if (source != null) {
            if (source instanceof StreamHandle) {
                StreamHandle audio = (StreamHandle)source;
            } else if (source instanceof UsbAudioCapture) {
                UsbAudioCapture audio = (UsbAudioCapture)source;
                audio.codec = null;
            }
        }

        if (CodecUtil.isNativeAvailable()) {
            if (nativeHandle == 0) {
                return;
            }

            UsbJNI.startStream(nativeHandle);
        } else {
            if (videoEncoder != null) {
                videoStopping = true;
                synchronized (finishLock) {
                    // Wakes the worker waiting for frames and any drain waiting for the muxer;
                    // finishLock is held, so the worker's answer comes only once this waits.
                    synchronized (audioLock) {
                        audioLock.notifyAll();
                    }
                    synchronized (muxerLock) {
                        muxerLock.notifyAll();
                    }
                    try {
                        finishLock.wait(1000);
                    } catch (InterruptedException e) {
                    }
                }

                // The pending lists are dropped before the codec is released, so buffers still
                // parked for an unstarted muxer are discarded, not written.
                videoBufferIndexes = null;
                pendingVideoInfos = null;
                videoTrack = -1;
                pendingVideoFrames = 0;
                videoFormat = null;
                synchronized (audioLock) {
                    try {
                        // Skipped unless start() got as far as starting the codecs. An
                        // IllegalStateException from stop is ignored so that release still runs.
                        if (codecsStarted) {
                            videoEncoder.stop();
                        }
                    } catch (IllegalStateException e) {
                    }

                    videoEncoder.release();
                    videoEncoder = null;
                    frameBuffer = null;
                }
            }

            if (audioEncoder != null) {
                // Same handshake for the audio side, but only videoLock is notified, which wakes
                // VideoWriteTask.
                audioStopping = true;
                synchronized (finishLock) {
                    synchronized (videoLock) {
                        videoLock.notifyAll();
                    }
                    try {
                        finishLock.wait(1000);
                    } catch (InterruptedException e) {
                    }
                }

                audioBufferIndexes = null;
                pendingAudioInfos = null;
                audioTrack = -1;
                pendingAudioFrames = 0;
                audioFormat = null;
                synchronized (videoLock) {
                    try {
                        if (codecsStarted) {
                            audioEncoder.stop();
                        }
                    } catch (IllegalStateException e) {
                    }
                    audioEncoder.release();
                    audioEncoder = null;
                    audioInfo = null;
                }
            }

            codecsStarted = false;

            // muxer.stop() runs only after a successful start, and its failures are printed and
            // ignored.
            if (muxer != null) {
                try {
                    if (muxerStarted) {
                        muxer.stop();
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
                // Released also when it never started or its stop failed.
                muxer.release();
                muxerStarted = false;
                muxer = null;
            }
        }
    }

    @Override
    public void finalize() {
        if (nativeHandle == 0) {
            return;
        }
        nativeHandle = 0;
    }

    /**
     * On the MediaCodec path this only stores the path. The file is created when start() builds
     * the muxer, so a bad path surfaces there as a UsbException wrapping the IOException.
     */
    public void openFile(String fileName) throws UsbException {
        if (!CodecUtil.isNativeAvailable()) {
            outputPath = fileName;
        } else {
            checkNativeHandle();

            if (fileOpened) {
                throw new UsbException(UsbError.FILE_ALREADY_OPENED);
            }

            UsbJNI.setDeviceName(nativeHandle, fileName);
            fileOpened = true;
        }
    }

    /**
     * Returns whether recording continues. Once videoStopping is set it notifies finishLock, which
     * answers stop()'s wait, and returns false.
     */
    public boolean writeFrame(byte[] pixels, int length)
            throws UsbException {
        if (videoStopping) {
            synchronized (finishLock) {
                finishLock.notifyAll();
            }
            return false;
        }

        // Rate limit by wall clock. With a limit of 30, minFrameIntervalMs is 1000/30 - 3 = 30, so
        // a frame arriving 20 ms after the last accepted one is dropped. The timestamp moves only
        // on accepted frames.
        if (frameRateLimit > 0) {
            long curTime = System.currentTimeMillis();
            long interval = curTime - lastFrameTimeMs;
            if (interval < minFrameIntervalMs) {
                return recording;
            }
            lastFrameTimeMs = System.currentTimeMillis();
        }

        // Makes up to 12 attempts (i from 0 to 11) with a 10 ms dequeue timeout each. A frame
        // therefore waits at most about 120 ms for an input buffer before it is dropped.
        for (int i = 0; recording; ++i) {

            int index = videoEncoder.dequeueInputBuffer(10000);
            if (index >= 0) {
                // Presentation time in microseconds since start().
                long pts = System.nanoTime() / 1000 - timeBaseNanos;

                ByteBuffer data = videoEncoder.getInputBuffer(index);
                ((Buffer) data).clear();


                // Null pixels or a length of 0 or less skip conversion, so frameBuffer still holds
                // the previous frame when it is queued.
                if (pixels != null && length > 0) {

                    ConversionType conversionType = pixelConversion;

                    int i7 = frameWidth;

                    CodecUtil.convertFrame(conversionType,
                            i7, frameHeight,
                            frameFormat, pixels,
                            frameWidth, frameBuffer);
                }

                    data.put(frameBuffer);

                    int eof;
                    // A length of 0 or less queues an empty buffer flagged end of stream.
                    // Otherwise the full converted frame size is queued, whatever length the
                    // caller passed.
                    if (length <= 0) {
                        eof = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        length = 0;
                    } else {
                        eof = 0;
                        length = frameBuffer.length;
                    }

                    videoEncoder.queueInputBuffer(index, 0, length, pts, eof);

                break;
            }

            if (i > 10) {
                break;
            }
        }

        return recording;
    }

    /**
     * Unlike writeFrame, it retries without limit while recording. It copies the whole pcm array
     * but queues only length bytes.
     */
    public boolean writeAudio(byte[] pcm, int length) {
        if (audioStopping) {
            synchronized (finishLock) {
                finishLock.notifyAll();
            }
            return false;
        }

        while (recording) {
            int index = audioEncoder.dequeueInputBuffer(10000);
            if (index >= 0) {

                long pts = System.nanoTime() / 1000 - timeBaseNanos;
                ByteBuffer data = audioEncoder.getInputBuffer(index);
                ((Buffer) data).clear();
                if (pcm != null) {
                    data.put(pcm);
                }

                int eof;
                // Same end-of-stream rule as writeFrame: a length of 0 or less queues an empty
                // buffer flagged END_OF_STREAM.
                if (length <= 0) {
                    eof = MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                    length = 0;
                } else {
                    eof = 0;
                }

                audioEncoder.queueInputBuffer(index, 0, length, pts, eof);

                break;
            }
        }

        return recording;
    }

    /**
     * Counts one more video output to drain and wakes AudioWriteTask, which waits on audioLock.
     * Returns false once recording has stopped.
     */
    public boolean queueVideoFrame() {
        synchronized (audioLock) {
            if (!recording) {
                return false;
            }

            pendingVideoFrames++;
            audioLock.notifyAll();
            return true;
        }
    }

    /**
     * Audio counterpart: the count is kept under videoLock and taken by VideoWriteTask.
     */
    public boolean queueAudioFrame() {
        synchronized (videoLock) {
            if (!recording) {
                return false;
            }

            pendingAudioFrames++;
            videoLock.notifyAll();
            return true;
        }
    }

    /**
     * On the MediaCodec path the value is stored unchecked and read only by prepareCodecs, so it
     * takes effect at the next start; 0 or less disables the limit. The native branch accepts only
     * 1 to 59.
     */
    public void setFrameRateLimit(int rateLimit) throws UsbException {
        if (!CodecUtil.isNativeAvailable()) {
            this.frameRateLimit = rateLimit;
        } else {
            checkNotRecording();
            if (rateLimit <= 0 || rateLimit >= 60) {
                throw new UsbException(UsbError.INVALID_VALUE);
            }

            UsbJNI.setFormat(nativeHandle, rateLimit);
        }
    }

    /**
     * Stored unchecked on the MediaCodec path and applied as KEY_BIT_RATE at the next start. The
     * native branch rejects values of 0 or less.
     */
    public void setBitrate(int bitrate) throws UsbException {
        if (!CodecUtil.isNativeAvailable()) {
            this.bitrate = bitrate;
        } else {
            checkNotRecording();

            if (bitrate > 0) {
                UsbJNI.setPriority(nativeHandle, bitrate);
            } else {
                throw new UsbException(UsbError.INVALID_VALUE);
            }
        }
    }

    /**
     * Returns at once when isNativeAvailable() is false, so it guards only the native handle.
     */
    public final void checkNativeHandle() throws UsbException {
        if (!CodecUtil.isNativeAvailable()) {
            return;
        }

        if (nativeHandle == 0) {
            throw new UsbException(UsbError.INVALID_CALLING_SEQUENCE);
        }
    }

    /**
     * Throws RECORDING_STARTED while a recording runs, so a second start() fails before it touches
     * the codecs.
     */
    public final void checkNotRecording() throws UsbException {
        checkNativeHandle();

        if (recording) {
            throw new UsbException(UsbError.RECORDING_STARTED);
        }
    }

    /**
     * Builds a fresh muxer for outputPath, an AVC encoder sized from the camera and, when there is
     * an audio source, an AAC encoder. The encoders are configured but not started; start() starts
     * them next. Track and format state is reset first, so startMuxerIfReady waits for the new
     * formats.
     */
    public final void prepareCodecs() throws IOException, UsbException {
        muxerStarted = false;
        videoTrack = -1;
        audioTrack = -1;

        videoFormat = null;
        audioFormat = null;

        muxer = new MediaMuxer(outputPath,
                MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

        videoBufferIndexes = new LinkedList<Integer>();
        pendingVideoInfos = new LinkedList<MediaCodec.BufferInfo>();
        MediaCodecInfo codecInfo = CodecUtil.findEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        videoEncoder = MediaCodec.createByCodecName(codecInfo.getName());
        frameWidth = cameraConfig.getWidth();
        frameHeight = cameraConfig.getHeight();
        frameFormat = cameraConfig.getFrameWidth();
        // YUV 4:2:0 needs 1.5 bytes per pixel, so 640x480 gives 640*480*3/2 = 460800 bytes.
        frameBuffer = new byte[(frameWidth * frameHeight) * 3 / 2];

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                frameWidth, frameHeight);

        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

        int frameRate;
        if (frameRateLimit > 0) {
            frameRate = frameRateLimit;
            // Integer division followed by 3 ms of slack: 15 fps gives 66 - 3 = 63 ms.
            minFrameIntervalMs = 1000 / frameRate;
            minFrameIntervalMs -= 3;
        } else {
            UvcVideoStream.StreamFormat videoFormat = cameraConfig.format;
            int frameIntervalInFrames;
            // Without a limit, the rate is 10,000,000 divided by the format's value, so 333333
            // gives 30. A missing format or a value of 0, which would divide by zero, falls back
            // to 10.
            if (videoFormat != null && (frameIntervalInFrames = videoFormat.getMaxFrameSize()) != 0) {
                frameRate = 10000000 / frameIntervalInFrames;
            } else {
                frameRate = 10;
            }
        }

        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
        ConversionType conversionType;
        // the first supported YUV 4:2:0 format wins; 0 if there is none
        int colorFormat = 0;
        // Only plain YUV420Planar selects the planar conversion; all packed and semi-planar
        // variants select the semi-planar one. With no match, pixelConversion keeps its earlier
        // value.
        for (int i = 0; i < capabilities.colorFormats.length; ++i) {
            int candidate = capabilities.colorFormats[i];
            switch (candidate) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                    conversionType = ConversionType.RGB565_TO_YUV420P;
                    break;
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                    conversionType = ConversionType.RGB565_TO_YUV420SP;
                    break;
                default:
                    continue;
            }
            pixelConversion = conversionType;
            colorFormat = candidate;
            break;
        }
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);


        // Requests one key frame per second.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
                1);

        videoEncoder.configure(mediaFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        videoInfo = new MediaCodec.BufferInfo();

        if (source != null) {
            codecInfo = CodecUtil.findEncoder(MediaFormat.MIMETYPE_AUDIO_AAC);

            if (codecInfo == null) {
                throw new UsbException("Error: can not get audio codec info.");
            }


            NativeHandle audioHandle = source;

            int maxInputSize = 0;
            int audioBitrate = -1;
            int sampleRate = 44100;

            int channelCodes = 2;
            // A UsbAudioCapture supplies the rate, the channel value and the buffer size directly,
            // with a fixed bitrate of 131072.
            if (audioHandle instanceof UsbAudioCapture) {
                UsbAudioCapture audioCapture = (UsbAudioCapture)audioHandle;
                sampleRate = audioCapture.sampleRate;
                channelCodes = audioCapture.channelConfig;
                maxInputSize = audioCapture.bufferSize;
                audioBitrate = 131072;
            } else if (audioHandle instanceof StreamHandle) {
                StreamHandle audioStreamHandle = (StreamHandle)audioHandle;

                sampleRate = 0;
                if (audioStreamHandle.rateKnown) {
                    sampleRate = audioStreamHandle.rate;
                }
                StreamHandle inputStream = (StreamHandle)source;
                if (inputStream.rateEntries == null) {
                    LittleEndianBuffer leb = new LittleEndianBuffer(10000);
                    byte[] data = leb.buffer.array();
                    UsbJNI.sendCommand(inputStream.nativeHandle, data);
                    int rateCount = leb.buffer.get();
                    int channelCount = leb.buffer.get();

                    inputStream.rateEntries = new ArrayList<>(rateCount);
                    inputStream.channelEntries = new ArrayList<>(channelCount);

                    for (int index = 0; index < rateCount; index++) {
                        inputStream.rateEntries.add(new StreamHandle.Entry(leb));
                    }
                    for (int index = 0; index < channelCount; index++) {
                        inputStream.channelEntries.add(new StreamHandle.Entry(leb));
                    }
                }

                // The channel value comes from the first rate entry whose key equals the sample
                // rate; with no match it stays 2.
                for (StreamHandle.Entry entry : inputStream.rateEntries) {
                    if (entry.key == sampleRate) {
                        channelCodes = entry.value;
                        break;
                    }
                }
                ((StreamHandle)source).finish();
                maxInputSize = 16384;
                audioBitrate = 59625;
            }

            // A negative buffer size from the capture is rejected here, before any audio codec
            // exists.
            if (maxInputSize < 0) {
                throw new IllegalStateException("Please start audio.");
            }

            audioEncoder = MediaCodec.createByCodecName(codecInfo.getName());
            audioBufferIndexes = new LinkedList<Integer>();
            pendingAudioInfos = new LinkedList<MediaCodec.BufferInfo>();
            MediaFormat audioEncoderFormat = MediaFormat.createAudioFormat(
                    MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channelCodes);

            audioEncoderFormat.setInteger(MediaFormat.KEY_BIT_RATE, audioBitrate);

            // HE-AAC profile, with the same channel value given both to createAudioFormat and to
            // KEY_CHANNEL_COUNT.
            audioEncoderFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectHE);
            audioEncoderFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);

            audioEncoderFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT,
                    channelCodes);

            audioEncoder.configure(audioEncoderFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioInfo = new MediaCodec.BufferInfo();
        }
    }

    /**
     * Static bridge used by the worker tasks; it forwards to drainOutput.
     */
    public static void drainEncoder(UsbRecorder paramUsbRecorder, MediaCodec paramMediaCodec,
            MediaCodec.BufferInfo paramBufferInfo, boolean isAudio) throws UsbException {
        paramUsbRecorder.drainOutput(paramMediaCodec, paramBufferInfo, isAudio);
    }

    public static boolean isRecording(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.recording;
    }

    public static int getPendingVideoFrames(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.pendingVideoFrames;
    }

    /**
     * Post-decrement, so it returns the count before it drops. The workers call it while holding
     * the matching lock.
     */
    public static int decrementPendingVideoFrames(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.pendingVideoFrames--;
    }

    public static boolean isVideoStopping(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.videoStopping;
    }

    public static MediaCodec getVideoEncoder(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.videoEncoder;
    }

    public static MediaCodec.BufferInfo getVideoInfo(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.videoInfo;
    }

    public static int getPendingAudioFrames(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.pendingAudioFrames;
    }

    /**
     * Post-decrement like decrementPendingVideoFrames; VideoWriteTask calls it while holding
     * videoLock.
     */
    public static int decrementPendingAudioFrames(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.pendingAudioFrames--;
    }

    public static boolean isAudioStopping(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.audioStopping;
    }

    public static MediaCodec getAudioEncoder(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.audioEncoder;
    }

    public static MediaCodec.BufferInfo getAudioInfo(UsbRecorder paramUsbRecorder) {

        return paramUsbRecorder.audioInfo;
    }

    /**
     * Handles at most one encoded sample per call. A try-again result sleeps 1 ms and returns. A
     * format change stores the format, tries to start the muxer and loops. Other negative results
     * are logged and retried. A real buffer is written or skipped, and that ends the call. isAudio
     * selects both the format slot and the writer.
     */
    public final void drainOutput(MediaCodec codec, MediaCodec.BufferInfo bufferInfo, boolean isAudio) throws UsbException {
        if (codec == null) {
            return;
        }

        while (recording) {
            int index = codec.dequeueOutputBuffer(bufferInfo, 10000);

            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                try {
                    Thread.sleep(1L);
                    break;
                } catch (InterruptedException localInterruptedException) {
                    break;
                }
            } else {
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat outputFormat = codec.getOutputFormat();
                    if (isAudio) {
                        this.audioFormat = outputFormat;
                    } else {
                        this.videoFormat = outputFormat;
                    }
                    startMuxerIfReady();
                    continue;
                } else if (index < 0) {
                    Log.d("UsbLib", "error audio output. " + index);
                } else {
                    // Codec-config data is not a media sample, so its size is zeroed and the write
                    // below is skipped.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    if (bufferInfo.size != 0) {
                        // Blocks until startMuxerIfReady() notifies, which happens only after the
                        // other encoder has also reported its format. The flag is read under the
                        // lock, so a start cannot slip in before the wait; stop() wakes it too.
                        synchronized (muxerLock) {
                            if (!muxerStarted) {
                                try {
                                    muxerLock.wait();
                                } catch (InterruptedException e) {
                                    return;
                                }
                                if (!muxerStarted) {
                                    return;
                                }
                            }
                        }

                        // Writers are chosen by track: writeVideoSample writes audioTrack and
                        // writeAudioSample writes videoTrack.
                        if (isAudio) {
                            writeVideoSample(codec, index, bufferInfo);
                        } else {
                            writeAudioSample(codec, index, bufferInfo);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Synchronized on this so that the two drain threads cannot both add tracks. MediaMuxer needs
     * every track added before start(), so it waits for the video format and, with an audio
     * source, the audio format too. After starting it wakes drains blocked on muxerLock and
     * flushes the parked buffers in arrival order.
     */
    public final synchronized void startMuxerIfReady() {
        if (muxer == null) {
            return;
        }
        if (!muxerStarted) {
            if (videoFormat != null && (source == null || audioFormat != null)) {
                videoTrack = muxer.addTrack(videoFormat);
                if (source != null) {
                    audioTrack = muxer.addTrack(audioFormat);
                }
                muxer.start();

                muxerStarted = true;

                synchronized (muxerLock) {
                    muxerLock.notifyAll();
                }

                while (true) {
                    MediaCodec.BufferInfo info = pendingVideoInfos.poll();
                    if (info == null) {
                        break;
                    }
                    int index = videoBufferIndexes.poll();
                    writeAudioSample(videoEncoder, index, info);
                }
                if (source != null) {
                    while (true) {
                        MediaCodec.BufferInfo info = pendingAudioInfos.poll();
                        if (info == null) {
                            break;
                        }
                        int index = audioBufferIndexes.poll();
                        writeVideoSample(audioEncoder, index, info);
                    }
                }
            }
        }
    }

    /**
     * Despite the name, writes one audio-encoder buffer to audioTrack. Before the muxer starts it
     * parks the buffer in pendingAudioInfos. Config buffers are released unwritten, and each
     * written buffer is released to the codec afterwards. With no audio source it does nothing.
     */
    public final void writeVideoSample(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        if (source == null) {
            return;
        }

        if (!muxerStarted) {
            pendingAudioInfos.add(info);
            audioBufferIndexes.add(index);
            return;
        }

        ByteBuffer data = codec.getOutputBuffer(index);
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            codec.releaseOutputBuffer(index, false);
            return;
        }

        if (info.size != 0) {
            muxer.writeSampleData(audioTrack, data, info);
        }

        codec.releaseOutputBuffer(index, false);
    }

    /**
     * Video-encoder counterpart that writes to videoTrack and parks buffers in pendingVideoInfos
     * until the muxer starts.
     */
    public final void writeAudioSample(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
        if (!muxerStarted) {
            pendingVideoInfos.add(info);
            videoBufferIndexes.add(index);
            return;
        }

        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            codec.releaseOutputBuffer(index, false);
            return;
        }

        ByteBuffer data = codec.getOutputBuffer(index);
        if (info.size != 0) {
            muxer.writeSampleData(videoTrack, data, info);
        }

        codec.releaseOutputBuffer(index, false);
    }

    /**
     * Worker that drains the audio encoder. Each queueAudioFrame signal taken under videoLock
     * allows one drainOutput pass, and with no signal it waits on videoLock. It exits when
     * recording stops, on interrupt, on a UsbException, or once audioStopping is seen.
     */
    private class VideoWriteTask implements Runnable {

        @Override
        public void run() {

            while (isRecording(UsbRecorder.this)) {

                boolean isTargetFrame;
                synchronized (videoLock) {
                    isTargetFrame = getPendingAudioFrames(UsbRecorder.this) > 0;
                    if (isTargetFrame) {
                        decrementPendingAudioFrames(UsbRecorder.this);
                    }
                }

                // Checked after taking a signal, so the notify from stop() on videoLock ends the
                // loop instead of starting another drain, and finishLock answers stop()'s wait.
                if (isAudioStopping(UsbRecorder.this)) {
                    synchronized (finishLock) {
                        finishLock.notifyAll();
                    }
                    break;
                }

                if (!isTargetFrame) {
                    synchronized (videoLock) {
                        try {
                            videoLock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    continue;
                }

                try {
                    drainEncoder(UsbRecorder.this,
                            getAudioEncoder(UsbRecorder.this),
                            getAudioInfo(UsbRecorder.this),
                            true);
                } catch (UsbException ex) {
                    ex.printStackTrace();
                    break;
                }
            }

            // A loop that ended for another reason still answers stop()'s wait if audioStopping is
            // already set.
            if (isAudioStopping(UsbRecorder.this)) {
                synchronized (finishLock) {
                    finishLock.notifyAll();
                }
            }
        }
    }

    /**
     * Worker for the video encoder, mirroring VideoWriteTask with audioLock, pendingVideoFrames
     * and videoStopping.
     */
    private class AudioWriteTask implements Runnable {

        @Override
        public void run() {
            while (isRecording(UsbRecorder.this)) {
                boolean isTargetFrame;
                synchronized (audioLock) {
                    isTargetFrame = getPendingVideoFrames(UsbRecorder.this) > 0;
                    if (isTargetFrame) {
                        decrementPendingVideoFrames(UsbRecorder.this);
                    }
                }

                if (isVideoStopping(UsbRecorder.this)) {
                    synchronized (finishLock) {
                        finishLock.notifyAll();
                    }

                    break;
                }

                if (!isTargetFrame) {
                    synchronized (audioLock) {
                        try {
                            audioLock.wait();
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                    continue;
                }

                try {
                    drainEncoder(UsbRecorder.this,
                            getVideoEncoder(UsbRecorder.this),
                            getVideoInfo(UsbRecorder.this),
                            false);
                } catch (UsbException ex) {
                    ex.printStackTrace();
                    break;
                }

            }

            // A loop that ended for another reason still answers stop()'s wait if videoStopping is
            // already set.
            if (isVideoStopping(UsbRecorder.this)) {
                synchronized (finishLock) {
                    finishLock.notifyAll();
                }
            }
        }
    }
}
