/*
 * Stand-in for the native UVC driver library behind com.epson.moverio.library.usb.UsbJNI: a
 * Robolectric shadow of the natives that the camera jobs reach. It opens the attached headset's
 * camera (device and stream handles), describes its units and controls (an input terminal, a
 * processing unit and an extension unit, with ranges and defaults), keeps control values within
 * their ranges, and streams at the negotiated size, format and frame interval: each read blocks
 * for one frame time and returns a real frame (a JPEG for MJPEG, YUYV for uncompressed, RGB565 when
 * asked to convert, an H.264 stream of I_PCM pictures for H.264) whose colour changes per frame.
 */
package standin;

import com.epson.moverio.library.usb.UsbJNI;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbJNI.class)
public class ShadowUsbJNI {

    private static final int OK = 0, ERROR_INVALID_VALUE = 18, ERROR_STOPPED = 13;
    private static final int INPUT_TERMINAL = 2, PROCESSING_UNIT = 5, EXTENSION_UNIT = 6;

    /** One control of the camera: its unit, selector, range and default. */
    static final class Control {
        final long unitId, controlId;
        final int unitType, selector;
        final long min, max, step, def;

        Control(long unitId, int unitType, long controlId, int selector, long min, long max, long step, long def) {
            this.unitId = unitId;
            this.unitType = unitType;
            this.controlId = controlId;
            this.selector = selector;
            this.min = min;
            this.max = max;
            this.step = step;
            this.def = def;
        }
    }

    /** An open stream: its control values, the negotiated format and the frames sent. */
    static final class Stream {
        final Map<Long, Long> values = new ConcurrentHashMap<>();
        volatile int compression, width, height, frameInterval;
        volatile boolean convert, streaming;
        long frames;
        long timestamp = -1;
    }

    private static long nextHandle = 0x1000;
    private static final Map<Long, Stream> streams = new ConcurrentHashMap<>();
    /** What the driver was asked to do, by native name, for tests to look at. */
    public static final List<String> calls = java.util.Collections.synchronizedList(new ArrayList<>());

    /** The controls of the attached headset's camera. */
    static List<Control> controls() {
        Headset headset = Headset.attached();
        boolean bt35e = headset != null && headset.model == Headset.Model.BT35E;
        List<Control> controls = new ArrayList<>();
        controls.add(new Control(1, INPUT_TERMINAL, 11, 2, 1, 8, 1, 8));
        controls.add(new Control(1, INPUT_TERMINAL, 12, 4, 1, 10000, 1, 156));
        if (!bt35e) {
            controls.add(new Control(1, INPUT_TERMINAL, 13, 6, 0, 1023, 1, 0));
            controls.add(new Control(1, INPUT_TERMINAL, 14, 8, 0, 1, 1, 1));
        }
        controls.add(new Control(2, PROCESSING_UNIT, 21, 2, -64, 64, 1, 0));
        controls.add(new Control(2, PROCESSING_UNIT, 22, 3, 0, 100, 1, 50));
        controls.add(new Control(2, PROCESSING_UNIT, 23, 4, 0, 100, 1, 0));
        controls.add(new Control(2, PROCESSING_UNIT, 24, 5, 0, 2, 1, 1));
        controls.add(new Control(2, PROCESSING_UNIT, 25, 6, -180, 180, 1, 0));
        controls.add(new Control(2, PROCESSING_UNIT, 26, 7, 0, 100, 1, 64));
        controls.add(new Control(2, PROCESSING_UNIT, 27, 8, 0, 10, 1, 3));
        controls.add(new Control(2, PROCESSING_UNIT, 28, 9, 72, 500, 1, 100));
        controls.add(new Control(2, PROCESSING_UNIT, 29, 0x0a, 2800, 6500, 1, 4600));
        controls.add(new Control(2, PROCESSING_UNIT, 30, 0x0b, 0, 1, 1, 1));
        if (!bt35e) {
            controls.add(new Control(3, EXTENSION_UNIT, 31, 10, 0, 2, 1, 2));
        }
        return controls;
    }

    private static Control control(long unitId, long controlId) {
        for (Control control : controls()) {
            if (control.unitId == unitId && control.controlId == controlId) {
                return control;
            }
        }
        return null;
    }

    private static synchronized long newHandle() {
        return nextHandle++;
    }

    @Implementation
    protected static int n001(Object context) {
        calls.add("n001");
        return OK;
    }

    @Implementation
    protected static void n000() {
        calls.add("n000");
    }

    @Implementation
    protected static int n100(long[] handle, int fd) {
        handle[0] = newHandle();
        return OK;
    }

    @Implementation
    protected static int n500(long[] handle, long devH, int interfaceNumber) {
        long strH = newHandle();
        Stream stream = new Stream();
        for (Control control : controls()) {
            stream.values.put(control.controlId, control.def);
        }
        streams.put(strH, stream);
        handle[0] = strH;
        return OK;
    }

    @Implementation
    protected static void n501(long strH) {
        streams.remove(strH);
    }

    /** The descriptor blob: every unit with its controls. */
    @Implementation
    protected static int n510(long strH, byte[] data) {
        ByteBuffer blob = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        List<Control> controls = controls();
        long[][] units = {{1, INPUT_TERMINAL}, {2, PROCESSING_UNIT}, {3, EXTENSION_UNIT}};
        blob.put((byte) units.length);
        for (long[] unit : units) {
            blob.putLong(unit[0]).put((byte) unit[1]).put(new byte[16]);
            List<Control> own = new ArrayList<>();
            for (Control control : controls) {
                if (control.unitId == unit[0]) {
                    own.add(control);
                }
            }
            blob.putShort((short) own.size());
            for (Control control : own) {
                blob.putLong(control.controlId).put((byte) control.selector).put(new byte[3])
                        .putLong(control.min).putLong(control.max).putLong(control.step).putLong(control.def)
                        .put((byte) 0).put((byte) 0).put((byte) 0);
            }
        }
        return OK;
    }

    @Implementation
    protected static int n508(long strH, long unitId, long controlId, long[] out) {
        Stream stream = streams.get(strH);
        if (stream == null || control(unitId, controlId) == null) {
            return ERROR_INVALID_VALUE;
        }
        out[0] = stream.values.get(controlId);
        return OK;
    }

    @Implementation
    protected static int n507(long strH, long unitId, long controlId, long value) {
        Stream stream = streams.get(strH);
        Control control = control(unitId, controlId);
        if (stream == null || control == null || value < control.min || value > control.max) {
            return ERROR_INVALID_VALUE;
        }
        calls.add("n507 " + controlId + " " + value);
        stream.values.put(controlId, value);
        return OK;
    }

    @Implementation
    protected static int n502(long strH, int compression, int pixelFormat, int width, int height, int streamWidth,
            int streamHeight, int frameInterval, boolean convert) {
        Stream stream = streams.get(strH);
        if (stream == null || compression < 1 || compression > 3 || width <= 0 || height <= 0 || frameInterval <= 0) {
            return ERROR_INVALID_VALUE;
        }
        calls.add("n502 " + compression + " " + width + "x" + height + " " + frameInterval);
        stream.compression = compression;
        stream.width = width;
        stream.height = height;
        stream.frameInterval = frameInterval;
        stream.convert = convert;
        stream.streaming = true;
        return OK;
    }

    /** Waits one frame time, then gives the next frame. */
    @Implementation
    protected static int n504(long strH, byte[] data) {
        Stream stream = streams.get(strH);
        if (stream == null || !stream.streaming) {
            return -ERROR_STOPPED;
        }
        try {
            Thread.sleep(Math.max(1, stream.frameInterval / 10_000));
        } catch (InterruptedException e) {
            return -ERROR_STOPPED;
        }
        if (!stream.streaming) {
            return -ERROR_STOPPED;
        }
        long n;
        synchronized (stream) {
            n = stream.frames++;
            stream.timestamp = n * stream.frameInterval / 10;
        }
        byte[] frame = frame(stream, n);
        int size = Math.min(frame.length, data.length);
        System.arraycopy(frame, 0, data, 0, size);
        return size;
    }

    @Implementation
    protected static long n541(long strH) {
        Stream stream = streams.get(strH);
        return stream == null ? -1 : stream.timestamp;
    }

    @Implementation
    protected static void n517(long strH) {
        Stream stream = streams.get(strH);
        if (stream != null) {
            stream.streaming = false;
        }
    }

    @Implementation
    protected static void n503(long strH) {
        Stream stream = streams.get(strH);
        if (stream != null) {
            stream.streaming = false;
        }
    }

    /** The colour of the n-th frame. */
    static Color colorOf(long n) {
        int level = (int) (n * 40 % 200) + 28;
        return new Color(level, 96, 255 - level);
    }

    static byte[] frame(Stream stream, long n) {
        Color color = colorOf(n);
        int w = stream.width, h = stream.height;
        if (stream.convert) {
            int rgb565 = ((color.getRed() >> 3) << 11) | ((color.getGreen() >> 2) << 5) | (color.getBlue() >> 3);
            ByteBuffer frame = ByteBuffer.allocate(w * h * 2).order(ByteOrder.LITTLE_ENDIAN);
            while (frame.hasRemaining()) {
                frame.putShort((short) rgb565);
            }
            return frame.array();
        }
        int[] yuv = yuv(color);
        switch (stream.compression) {
            case 1: {
                byte[] frame = new byte[w * h * 2];
                for (int i = 0; i < frame.length; i += 4) {
                    frame[i] = (byte) yuv[0];
                    frame[i + 1] = (byte) yuv[1];
                    frame[i + 2] = (byte) yuv[0];
                    frame[i + 3] = (byte) yuv[2];
                }
                return frame;
            }
            case 3:
                return H264.picture(w, h, yuv);
            default: {
                BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = image.createGraphics();
                g.setColor(color);
                g.fillRect(0, 0, w, h);
                g.dispose();
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                try {
                    ImageIO.write(image, "jpg", jpeg);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                return jpeg.toByteArray();
            }
        }
    }

    /** BT.601 Y, Cb, Cr of the colour. */
    static int[] yuv(Color c) {
        int r = c.getRed(), g = c.getGreen(), b = c.getBlue();
        return new int[] {
                ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16,
                ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128,
                ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128,
        };
    }

    /** An H.264 Annex B stream of one IDR picture made of uncompressed (I_PCM) macroblocks. */
    static final class H264 {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int bits, count;

        static byte[] picture(int width, int height, int[] yuv) {
            int mbWidth = (width + 15) / 16, mbHeight = (height + 15) / 16;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            H264 sps = new H264();
            sps.u(8, 66).u(8, 0).u(8, 30).ue(0).ue(0).ue(2).ue(0).u(1, 0).ue(mbWidth - 1).ue(mbHeight - 1)
                    .u(1, 1).u(1, 1);
            boolean crop = width % 16 != 0 || height % 16 != 0;
            sps.u(1, crop ? 1 : 0);
            if (crop) {
                sps.ue(0).ue((mbWidth * 16 - width) / 2).ue(0).ue((mbHeight * 16 - height) / 2);
            }
            sps.u(1, 0).trailing();
            nal(stream, 0x67, sps.out.toByteArray());
            H264 pps = new H264();
            pps.ue(0).ue(0).u(1, 0).u(1, 0).ue(0).ue(0).ue(0).u(1, 0).u(2, 0).se(0).se(0).se(0).u(1, 1).u(1, 0).u(1, 0)
                    .trailing();
            nal(stream, 0x68, pps.out.toByteArray());
            H264 slice = new H264();
            slice.ue(0).ue(7).ue(0).u(4, 0).ue(0).u(1, 0).u(1, 0).se(0).ue(1);
            for (int mb = 0; mb < mbWidth * mbHeight; mb++) {
                slice.ue(25);
                while (slice.count != 0) {
                    slice.u(1, 0);
                }
                for (int i = 0; i < 256; i++) {
                    slice.u(8, yuv[0]);
                }
                for (int i = 0; i < 64; i++) {
                    slice.u(8, yuv[1]);
                }
                for (int i = 0; i < 64; i++) {
                    slice.u(8, yuv[2]);
                }
            }
            slice.trailing();
            nal(stream, 0x65, slice.out.toByteArray());
            return stream.toByteArray();
        }

        private static void nal(ByteArrayOutputStream stream, int header, byte[] rbsp) {
            stream.write(0);
            stream.write(0);
            stream.write(0);
            stream.write(1);
            stream.write(header);
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros == 2 && (b & 0xff) <= 3) {
                    stream.write(3);
                    zeros = 0;
                }
                stream.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
        }

        H264 u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                bits = (bits << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(bits);
                    bits = 0;
                    count = 0;
                }
            }
            return this;
        }

        H264 ue(int value) {
            int v = value + 1, length = 32 - Integer.numberOfLeadingZeros(v);
            u(length - 1, 0);
            return u(length, v);
        }

        H264 se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void trailing() {
            u(1, 1);
            while (count != 0) {
                u(1, 0);
            }
        }
    }
}
