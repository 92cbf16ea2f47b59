/*
 * Helpers for the USB media code. They look up MediaCodec encoders and decoders by MIME type and
 * convert between channel counts and two other channel encodings. They also define the source and
 * target pixel format pairs that a frame conversion uses. Thin wrappers pass those format codes to
 * native routines in UsbJNI and let checkError turn the returned status into a UsbException.
 * UsbRecorder uses findEncoder and the ConversionType pairs when it builds its H.264 and AAC
 * encoders.
 */
package com.epson.moverio.library.usb;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

public final class CodecUtil {
    public static Boolean nativeAvailable;

    /**
     * Walks the regular codec list in its own order and returns the first decoder with a supported
     * type equal to mimeType, ignoring case, so "VIDEO/AVC" matches "video/avc". Returns null when
     * no decoder lists the type.
     */
    public static MediaCodecInfo findDecoder(String mimeType) {
    MediaCodecList codecList;

        codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);

        MediaCodecInfo[] arr = codecList.getCodecInfos();
        for (int i = 0; i < arr.length; ++i) {

            MediaCodecInfo info = arr[i];
            if (info.isEncoder()) {
                continue;
            }

            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) {
                    continue;
                }

                return info;
            }
        }

        return null;
    }

    /**
     * Same search as findDecoder but skips decoders instead. Callers must handle a null result
     * when no encoder supports the type.
     */
    public static MediaCodecInfo findEncoder(String mimeType) {
        MediaCodecList codecList;
        codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        MediaCodecInfo[] arr = codecList.getCodecInfos();
        for (int i = 0; i < arr.length; ++i) {
            MediaCodecInfo info = arr[i];
            if (!info.isEncoder()) {
                continue;
            }

            for (String type : info.getSupportedTypes()) {
                if (!type.equalsIgnoreCase(mimeType)) {
                    continue;
                }

                return info;
            }
        }

        return null;
    }

    /**
     * Maps an AudioFormat input mask to a count: CHANNEL_IN_MONO gives 1 and CHANNEL_IN_STEREO
     * gives 2. Any other mask, including output masks, throws IllegalArgumentException.
     */
    public static int fromAudioChannelConfig(int config) {
        int channelCount;

                switch (config){
                case AudioFormat.CHANNEL_IN_MONO:
                    channelCount = 1;
                    break;

                case AudioFormat.CHANNEL_IN_STEREO:
                    channelCount = 2;
                    break;

                default:
                    throw new IllegalArgumentException();
                }

        return channelCount;
    }

    /**
     * Inverse of fromAudioChannelConfig, so only counts 1 and 2 are accepted; a count of 0 or 6
     * throws IllegalArgumentException.
     */
    public static int toAudioChannelConfig(int channels) {
        int audioConfig;

                switch (channels){
                case 1:
                    audioConfig = AudioFormat.CHANNEL_IN_MONO;
                    break;

                case 2:
                    audioConfig = AudioFormat.CHANNEL_IN_STEREO;
                    break;

                default:
                    throw new IllegalArgumentException();
                }

        return audioConfig;
    }

    /**
     * Decodes a channel code to a count: code 2 stays 2 and code 3 becomes 1, and every other code
     * throws. toChannelCountCode undoes it, so 1 goes to 3 and comes back to 1.
     */
    public static int fromChannelCountCode(int channels) {
        int channelCount;

        switch (channels) {
            case 2:
                channelCount = 2;
                break;

            case 3:
                channelCount = 1;
                break;

            default:
                throw new IllegalArgumentException();
        }

        return channelCount;
    }

    public static int toChannelCountCode(int channels) {
        int channelCount;

        switch (channels) {
            case 2:
                channelCount = 2;
                break;

            case 1:
                channelCount = 3;
                break;

            default:
                throw new IllegalArgumentException();
        }

        return channelCount;
    }

    /**
     * Fixed source and target pair for one conversion. convertFrame and encodeFrame send each
     * format's code field across JNI, not the enum ordinal.
     */
    public enum ConversionType {
        RGB565_TO_RGB565(PixelFormat.RGB565, PixelFormat.RGB565),
        RGB565_TO_GRAY8(PixelFormat.RGB565, PixelFormat.GRAY8),
        RGB565_TO_GRAY8_RED(PixelFormat.RGB565, PixelFormat.GRAY8_RED),
        RGB565_TO_GRAY8_GREEN(PixelFormat.RGB565, PixelFormat.GRAY8_GREEN),
        RGB565_TO_GRAY8_BLUE(PixelFormat.RGB565, PixelFormat.GRAY8_BLUE),
        RGB565_TO_YUV420P(PixelFormat.RGB565, PixelFormat.YUV420P),
        RGB565_TO_YUV420SP(PixelFormat.RGB565, PixelFormat.YUV420SP),
        GRAY8_TO_RGB565(PixelFormat.GRAY8, PixelFormat.RGB565),
        YUV420P_TO_RGB565(PixelFormat.YUV420P, PixelFormat.RGB565),
        YUV420SP_TO_RGB565(PixelFormat.YUV420SP, PixelFormat.RGB565),
        YVU420SP_TO_RGB565(PixelFormat.YVU420SP, PixelFormat.RGB565);

        public PixelFormat sourceFormat, targetFormat;

        private ConversionType(PixelFormat source, PixelFormat target) {
            sourceFormat = source;
            targetFormat = target;
        }
    }

    /**
     * Each constant carries the integer code that the native routines receive. Reordering or
     * adding constants does not change what is sent, but editing a number does.
     */
    public enum PixelFormat {
        RGB565(1),
        GRAY8(10),
        GRAY8_RED(11),
        GRAY8_GREEN(12),
        GRAY8_BLUE(13),
        YUV420P(20),
        YUV420SP(21),
        YVU420SP(22),
        JPEG(30),
        BMP24(31);

        public int code;
        private PixelFormat(int f) {
            code = f;
        }
    }

    /**
     * Logs msg and t at error level under the tag "UsbLib" and returns true in every case.
     */
    public static boolean logError(String msg, Throwable t) {
        Log.e("UsbLib", msg, t);
        return true;
    }

    public static void initLibrary() {
        UsbJNI.exerciseNatives();
    }

    /**
     * Passes both format codes, the size, both strides and both arrays to UsbJNI.n200, then lets
     * checkError turn its status into an exception. UsbRecorder.writeFrame calls it with the
     * camera's frame width as srcStride and frameWidth as dstStride.
     */
    public static void convertFrame(
            ConversionType type, int width, int height,
            int srcStride,
            byte[] srcFrame, int dstStride, byte[] dstFrame) throws UsbException {
            UsbJNI.checkError(UsbJNI.n200(type.sourceFormat.code, width, height, srcStride,
                    srcFrame, type.targetFormat.code, dstStride, dstFrame));
    }

    /**
     * Like convertFrame, but also hands both buffer lengths and the mirror and flip flags to
     * UsbJNI.n208.
     */
    public static void encodeFrame(CodecUtil.ConversionType conversionType, int width, int height, int srcStride, int srcLength, byte[] srcFrame, int dstStride, int dstLength, byte[] dstFrame, boolean mirror, boolean flip) throws UsbException {
        UsbJNI.checkError(
                UsbJNI.n208(conversionType.sourceFormat.code,
                width, height, srcStride, srcLength, srcFrame, conversionType.targetFormat.code,
                dstStride, dstLength, dstFrame, mirror, flip
        ));
    }

    /**
     * Returns false unconditionally, so every caller that tests it takes its MediaCodec branch;
     * the nativeAvailable field is not read here.
     */
    public static boolean isNativeAvailable() {
        return false;
    }
}
