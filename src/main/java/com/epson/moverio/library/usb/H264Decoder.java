/*
 * Decodes an H.264 stream from a UvcVideoStream with a MediaCodec that has no output surface, and
 * passes each decoded frame to a FrameSink either as raw YUV bytes or as RGB565 bytes made by
 * CodecUtil.encodeFrame. start() resets per-session state, picks and configures an AVC decoder and
 * launches an OutputDrainer thread that calls drainOutput() again and again. Callers feed encoded
 * data through queueInput(), which refuses input until an IDR NAL unit appears. The chroma layout
 * (I420, NV12 or NV21) is worked out at the first output buffer. stop() sets stopping, waits up to
 * one second on lock for a notify, then releases the codec.
 */
package com.epson.moverio.library.usb;

import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/*
 * Class to decode H264 stream.
 * Output from the class will be RGB565 format when conversion is enabled.
 */
public class H264Decoder
{
    public MediaCodec decoder;
    public UvcVideoStream stream;
    public FrameSink sink;
    public MediaCodec.BufferInfo bufferInfo;
    /**
     * MediaCodecInfo color format constant to ask the decoder for; 0, set by the constructor,
     * makes start() request COLOR_FormatYUV420Flexible and leaves the layout to be detected from
     * output.
     */
    public int requestedColorFormat;
    /**
     * Conversion handed to CodecUtil.encodeFrame; null until chosen at the first output buffer,
     * and reset to null by start() and stop().
     */
    public CodecUtil.ConversionType conversion;
    public int width;
    public int height;
    public long lastOutputTimeMs = 0; // to skip frame.
    public int skipThresholdMs; // to skip frame.
    /** Output frame rate that applyFps turns into the skip threshold; 0 keeps the decoder's own. */
    public int fps;
    /**
     * running keeps the drainer loop and drainOutput going and gates queueInput; stop() clears it
     * before setting stopping.
     */
    public boolean running = false;
    public boolean stopping = false;
    /**
     * Monitor that stop() waits on; the drainer thread and queueInput notify it once they see
     * stopping.
     */
    public Object lock = new Object();
    /**
     * Allocated together in drainOutput whenever rgbBuffer is null, so clearing rgbBuffer alone is
     * enough to resize both.
     */
    public byte[] rgbBuffer = null;
    public byte[] yuvBuffer = null;
    /**
     * True only once the chroma layout is settled; while false, drainOutput re-detects at every
     * output even if conversion already holds a fallback.
     */
    public boolean conversionSet;
    public boolean convertFrames = false;
    /**
     * Row pitch and row count of luma in the output buffer; chroma starts at stride * sliceHeight
     * bytes and a frame spans stride * sliceHeight * 3 / 2 bytes, e.g. 1920 * 1088 * 3 / 2 =
     * 3133440.
     */
    public int stride = 0;
    public int sliceHeight = 0;
    /**
     * Set by queueInput at the first IDR NAL unit; until then every input is refused, so decoding
     * begins at a key frame.
     */
    public boolean keyFrameFound = false;
    public ColorFormat detectedFormat;

    /**
     * Receives each decoded frame from drainOutput().
     */
    public interface FrameSink
    {
        /**
         * The buffer is either the codec's own output buffer, released right after this call, or
         * the reused rgbBuffer, so its contents change with the next frame.
         */
        void onOutput(ByteBuffer frameBuffer, int frameSize);
    }

    public enum ColorFormat
    {
        UNKNOWN,
        NV12,
        NV21,
        I420
    }

    // Thread draining decoded output.
    public static long baseTimeMicros = -1L;
    /**
     * Polls drainOutput() until running is cleared, stopping is set or the thread is interrupted;
     * after a delivered buffer (non-negative index) it polls again at once, otherwise it sleeps 1
     * ms.
     */
    private class OutputDrainer implements Runnable {
        @Override
        public void run()
        {
            if(decoder == null)
                return;

            int idx;
            while (running)
            {
                if (Thread.interrupted())
                    break;
                if (stopping)
                {
                    synchronized (lock)
                    {
                        lock.notifyAll();    // stop() may be waiting on the lock.
                    }
                    break;
                }
                idx = drainOutput(decoder, bufferInfo);
                if (idx >= 0)
                    continue;   // Detect next output at now.

                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException ex)
                {
                    break;
                }
            }
        }
    }

    /**
     * Maps requestedColorFormat to a chroma layout and matching RGB565 conversion, e.g.
     * COLOR_FormatYUV420Planar gives I420 and YUV420P_TO_RGB565. Any other value, including the
     * default 0, sets detectedFormat to UNKNOWN and returns without touching conversion or
     * conversionSet, so drainOutput falls back to inspecting the output image.
     */
    public final void configureColorFormat()
    {
        ColorFormat colorFormat = ColorFormat.UNKNOWN;
        switch(requestedColorFormat)
        {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                colorFormat = ColorFormat.NV12;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                colorFormat = ColorFormat.NV21;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                colorFormat = ColorFormat.NV12;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                colorFormat = ColorFormat.I420;
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                colorFormat = ColorFormat.NV12;
                break;
        }

        CodecUtil.ConversionType conversionType;
        switch (colorFormat)
        {
            case I420:
                conversionType = CodecUtil.ConversionType.YUV420P_TO_RGB565;
                detectedFormat = ColorFormat.I420;
                break;
            case NV21:
                conversionType = CodecUtil.ConversionType.YVU420SP_TO_RGB565;
                detectedFormat = ColorFormat.NV21;
                break;
            case NV12:
                conversionType = CodecUtil.ConversionType.YUV420SP_TO_RGB565;
                detectedFormat = ColorFormat.NV12;
                break;
            default:
                detectedFormat = ColorFormat.UNKNOWN;
                return;
        }
        conversion = conversionType;
        conversionSet = true;
    }

    /**
     * Create class of video decoder.
     * @param stream : must
     * @param sink : must
     * @param convertFrames : If true, image format will be converted to RGB565.
     * @throws UsbException
     */
    public H264Decoder(UvcVideoStream stream, FrameSink sink, boolean convertFrames) throws UsbException
    {
        // Only stream and sink are checked here; the codec itself is created by start().
        if(stream == null || sink == null) throw new IllegalArgumentException();
        this.stream = stream;
        this.sink = sink;
        requestedColorFormat = 0;
        this.convertFrames = convertFrames;
        this.detectedFormat = ColorFormat.UNKNOWN;
    }

    /**
     * Start video decoder.
     * @throws UsbException
     */
    public void start() throws UsbException, IOException
    {
        if(this.stream == null)
            throw new UsbException("Please set UvcFunc instance.");
        // Resets per-session state so a restarted decoder again waits for a key frame and
        // re-detects layout and buffer sizes at first output.
        keyFrameFound = false;
        UvcVideoStream.StreamFormat format = this.stream.format;
        int maxFrameSizeBit = format == null ? 0 : format.getMaxFrameSize();
        // The first threshold comes from the stream's maximum frame size, or 0 when the stream has
        // no format; applyFps can replace it.
        skipThresholdMs = maxFrameSizeBit / (10000);
        conversion = null; // to detect again at first output.
        conversionSet = false;
        lastOutputTimeMs = 0;
        sliceHeight = 0;
        stride = 0;
        rgbBuffer = null;
        yuvBuffer = null;

        // Failing to find an AVC decoder ends start() before any codec is created.
        MediaCodecInfo decoderInfo = CodecUtil.findDecoder("video/avc");
        if(decoderInfo == null) throw new UsbException("Error: can not get video codec info.");

        decoder = MediaCodec.createByCodecName(decoderInfo.getName());
        this.width = this.stream.getWidth();
        this.height = this.stream.getHeight();

        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, this.width, this.height);
        int decoderColorFormat = 0;
        // A requested format must be in the decoder's capability list; otherwise the new codec is
        // released, decoder is left null and start() throws.
        if(this.requestedColorFormat != 0)
        {
            MediaCodecInfo.CodecCapabilities cp = decoderInfo.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC);
            boolean supported = false;
            for (int c = 0; c < cp.colorFormats.length; c++)
            {
                int cf = cp.colorFormats[c];
                if (cf == this.requestedColorFormat)
                {
                    supported = true;
                    decoderColorFormat = cf;
                    break;
                }
            }
            if (!supported)
            {
                decoder.release();
                decoder = null;
                throw new UsbException("Decoder color format is invalid.");
            }
        }
        // With no request, flexible YUV420 is asked for and the real layout is detected at the
        // first output buffer.
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, decoderColorFormat == 0 ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible : decoderColorFormat);
        decoder.configure(mediaFormat, null, null, 0); // No output surface.

        this.bufferInfo = new MediaCodec.BufferInfo();

        // We may not be able to get stride and slice-height information from original frame format when decoder is configured.
        MediaFormat mf = decoder.getOutputFormat();
        // The format before start may lack these keys; getInteger then throws, which is swallowed
        // and leaves the zeros set above.
        try
        {
            stride = mf.getInteger(MediaFormat.KEY_STRIDE);
            sliceHeight = mf.getInteger("slice-height");
        }
        catch(Throwable e)
        {}
        // Only sliceHeight is tested, so a stride read without a slice height is also replaced by
        // width.
        if(sliceHeight == 0)
        {
            // If detecting stride or sliceHeight failed, set them equal to width and height.
            stride = width;
            sliceHeight = height;
        }
        // running must be set before the thread starts, because OutputDrainer.run returns at once
        // when it is false.
        running = true;
        stopping = false;
        decoder.start();
        baseTimeMicros = -1;
        // The thread is not kept; it ends on its own once stop() clears running or sets stopping.
        Thread outputDrainerThread = new Thread(new OutputDrainer());
        outputDrainerThread.start();
    }


    /**
     * Stop video decoder.
     */
    public void stop()
    {
        // Clearing running first stops drainOutput and queueInput from using the codec; it is
        // cleared even when no decoder exists.
        running = false;
        if(this.decoder==null) return;

        stopping = true;
        baseTimeMicros = -1;
        // Waits at most 1000 ms for the drainer thread or a queueInput call to notify lock after
        // seeing stopping; on timeout or interrupt the codec is stopped anyway.
        synchronized (lock)
        {
            try
            {
                lock.wait(1000);
            }
            catch (InterruptedException e)
            {
            }
        }

        // stopping stays true after this; only start() clears it, so queueInput keeps returning
        // false until then.
        decoder.stop();
        decoder.release();
        decoder = null;
        conversion = null;
        skipThresholdMs = 0;
        lastOutputTimeMs = 0;
        rgbBuffer = null;
        yuvBuffer = null;
        sliceHeight = 0;
        stride = 0;
        keyFrameFound = false;
    }

    /**
     * Skips output frames that come sooner than one frame time at fps after the last one.
     */
    public void applyFps()
    {
        // E.g. fps 30 gives 1000 / 30 = 33 ms by integer division.
        skipThresholdMs = 1000 / fps;
    }

    /**
     * Feed H264 encoded data to MediaCodec.
     * @param buffer frame data. target to decode.
     * @param length length of frame data.
     * @return Success : true, Fail : false
     */
    public boolean queueInput(byte[] buffer, int length)
    {
        // While stopping, input is refused and stop() is woken, so a feeding thread can end
        // stop()'s wait early.
        if(this.stopping)
        {
            synchronized (this.lock)
            {
                // Wake up stop() waiting on the lock.
                this.lock.notifyAll();
            }
            return false;
        }
        if(this.running)
        {
            // Each buffer is scanned for a 00 00 01 start code; the low five bits of the next byte
            // are the NAL unit type. Type 5 (IDR slice) unlocks decoding, a slice of type 1 to 4
            // found first rejects the buffer, and types such as SPS (7) or PPS (8) are passed
            // over, so parameter sets ahead of the IDR are kept.
            if(!this.keyFrameFound)
            {
                if(buffer==null || buffer.length <= 4)
                    return false;

                boolean keyFound = false;
                for(int n=0;n<(buffer.length - 4);n++) // search start code of an IDR NAL unit.
                {
                    if(buffer[n]==0 && buffer[n+1]==0 && buffer[n+2]==1)
                    {
                        byte nal = (byte)(buffer[n+3] & 0x1f);
                        if(nal == 5) {
                            keyFrameFound = true;
                            keyFound = true;
                            break;
                        }
                        if(nal == 1 || nal == 2 || nal == 3 || nal ==4) {
                            return false; // found other nal type.
                        }
                    }
                    else if(buffer[n+1]!=0)
                    {
                        if(buffer[n+3]!=0)n+=2;
                        else n++;
                    }
                }
                if(!keyFound)
                    return false;
            }

            // Waits up to 10000 microseconds for a free input buffer; if none comes, the data is
            // dropped and false returned.
            int index = this.decoder.dequeueInputBuffer(10000);
            if (index < 0)
                return false; // no buffer.

            if (baseTimeMicros < 0)
                baseTimeMicros = System.nanoTime() / 1000;
            // E.g. input queued 33 ms after the first one gets a presentation time of 33000.
            long timeMicros = (System.nanoTime() / 1000) - baseTimeMicros;

            // A length of zero or less queues an empty buffer flagged as end of stream.
            if(length <= 0)
            {
                this.decoder.queueInputBuffer(index, 0, 0, timeMicros, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            else
            {
                ByteBuffer inBuffer = this.decoder.getInputBuffer(index);
                inBuffer.clear();
                inBuffer.put(buffer, 0, length);
                this.decoder.queueInputBuffer(index, 0, length, timeMicros, 0);
            }
        }
        // False when not running, so data passed before start() or after stop() is ignored.
        return this.running;
    }

    /**
     * Takes at most one decoded buffer per call and returns its index, or INFO_TRY_AGAIN_LATER or
     * another negative codec code when none came, or -1 when decoder is null or conversion failed.
     * Format-change notices are handled inside the loop without returning.
     */
    public final int drainOutput(MediaCodec decoder, MediaCodec.BufferInfo bufferInfo)
    {
        long currentTimeMs;
        boolean needSkip = false;
        int idx = 0;
        if(decoder == null)
            return -1; // more loop;
        while (running)
        {
            // Waits up to 10 ms for output.
            idx = decoder.dequeueOutputBuffer(bufferInfo, 10000);
            if (idx == MediaCodec.INFO_TRY_AGAIN_LATER)
            {
                try
                {
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
                break;
            }
            if (idx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
            {
                // We do not remember specific stride and slice-height informations in the class for refer at re-playback.
                // Next time, these informations will be got from format of MediaCodec after start() is called.
                MediaFormat mf = decoder.getOutputFormat();
                // A format without them gives the plain width and height, as in start().
                stride = mf.containsKey(MediaFormat.KEY_STRIDE) ? mf.getInteger(MediaFormat.KEY_STRIDE) : width; // image width on memory
                sliceHeight = mf.containsKey("slice-height") ? mf.getInteger("slice-height") : height; // image height on memory
                // Makes the next converted frame reallocate both buffers at the new size.
                rgbBuffer = null;
                continue;
            }

            if (idx < 0)
            {
                break; // other information from the codec.
            }
            currentTimeMs = System.currentTimeMillis();
            needSkip = lastOutputTimeMs - currentTimeMs > skipThresholdMs;
            // Detection runs at each output while conversionSet is false: first from
            // requestedColorFormat, then from the output Image.
            if (conversion == null || !conversionSet)
            {
                configureColorFormat(); // Try the requested color format first.
                if (conversion == null || !conversionSet)
                {
                    Image outImage = this.decoder.getOutputImage(idx);
                    // A chroma pixel stride of 1 means separate U and V planes, taken as I420.
                    if(outImage.getPlanes()[1].getPixelStride() == 1) {
                        conversion = CodecUtil.ConversionType.YUV420P_TO_RGB565;
                        detectedFormat = ColorFormat.I420;
                        conversionSet = true;
                    }
                    else { // Semi-planar: compare chroma planes with the bytes following luma.
                        ByteBuffer outBuffer;
                        MediaFormat outFormat = this.decoder.getOutputFormat(idx);
                        sliceHeight = outFormat.getInteger("slice-height");
                        stride = outFormat.getInteger(MediaFormat.KEY_STRIDE);
                        // Interleaved chroma begins after stride * sliceHeight luma bytes, e.g.
                        // 1280 * 720 = 921600. If U's first byte matches the byte there and V's
                        // the next, the order is U then V (NV12); the swapped match means NV21.
                        int uIndex = (sliceHeight * stride);
                        outBuffer = this.decoder.getOutputBuffer(idx);
                        byte uheadOfLumia = outBuffer.get(uIndex);
                        byte vheadOfLumia = outBuffer.get(uIndex + 1);
                        outImage = this.decoder.getOutputImage(idx);
                        ByteBuffer uBuffer = outImage.getPlanes()[1].getBuffer();
                        ByteBuffer vBuffer = outImage.getPlanes()[2].getBuffer();
                        if (uBuffer.get(0) == uheadOfLumia && vBuffer.get(0) == vheadOfLumia) {
                            conversion = CodecUtil.ConversionType.YUV420SP_TO_RGB565;
                            detectedFormat = ColorFormat.NV12;
                            conversionSet = true;
                        }
                        else if (uBuffer.get(0) == vheadOfLumia && vBuffer.get(0) == uheadOfLumia) {
                            conversion = CodecUtil.ConversionType.YVU420SP_TO_RGB565;
                            detectedFormat = ColorFormat.NV21;
                            conversionSet = true;
                        }
                        else { // Not determined; detect again at next output.
                            conversion = CodecUtil.ConversionType.YUV420SP_TO_RGB565;
                            detectedFormat = ColorFormat.NV12;
                        }
                    }
                }
            }
            ByteBuffer outBuffer = null;
            int rgbLength = 0;
            if (convertFrames)
            {
                // yuvBuffer holds one YUV420 frame at stride * sliceHeight * 3 / 2 bytes;
                // rgbBuffer holds two bytes per pixel at the stream's frame size.
                if (rgbBuffer == null)
                {
                    yuvBuffer = new byte[(stride * sliceHeight) * 3 / 2];
                    rgbBuffer = new byte[(stream.getFrameWidth() * stream.frameHeight) * 2];
                }
                // Get YUV420 data from byte buffer.
                ByteBuffer buffer = decoder.getOutputBuffer(idx);
                // The YUV bytes are copied even when the frame is skipped; rgbBuffer then still
                // holds the previous conversion.
                buffer.get(yuvBuffer, 0, (stride * sliceHeight) * 3 / 2);
                if(!needSkip)
                {
                    try
                    {
                        CodecUtil.encodeFrame(conversion, this.width, this.height, stride, sliceHeight, yuvBuffer, stream.getFrameWidth(), stream.frameHeight, rgbBuffer, stream.closing, stream.paused);
                    }
                    catch (UsbException e)
                    {
                        e.printStackTrace();
                        decoder.releaseOutputBuffer(idx, 10000L);
                        return -1; // more loop;
                    }
                }
                outBuffer = ByteBuffer.wrap(rgbBuffer);
                rgbLength = rgbBuffer.length;
            }
            else
            {
                // Without conversion the codec's own buffer goes to the sink as it is.
                outBuffer = decoder.getOutputBuffer(idx);
                rgbLength = (stride * sliceHeight) * 3 / 2;
            }
            // Empty buffers, such as end of stream, are released without delivery.
            if (bufferInfo.size != 0)
            {
                if (!needSkip)
                {
                    sink.onOutput(outBuffer, rgbLength);
                }
            }

            // No surface is configured, so releasing only returns the buffer to the codec.
            decoder.releaseOutputBuffer(idx, 10000L);
            lastOutputTimeMs = System.currentTimeMillis();
            // Returns after one frame so the drainer can check running and stopping between
            // frames.
            break;
        }
        return idx;
    }
}
