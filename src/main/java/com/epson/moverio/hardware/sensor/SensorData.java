/*
 * Parses one raw HID sensor report into Android-style values. The first byte picks the sensor
 * kind, which fixes the byte width of each little-endian field, a power-of-ten scale, an optional
 * skip byte after the header and an optional trailing accuracy byte. The constructor works in two
 * passes: a layout switch sets reportSize, scale, offset and trailer, then a loop decodes each
 * field, converts its unit and stores it in values. type is set inside the loop and accuracy after
 * it; a report of unknown kind leaves values null and type 0.
 */
package com.epson.moverio.hardware.sensor;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * This class contains information on data from a sensor.
 */
@SuppressWarnings("unused")
public class SensorData {
    public final String tag = "SensorData";

    /**
     * Scale factors are powers of ten multiplied in after decoding; which one applies depends on
     * the sensor kind and on whether its fields are 2 or 4 bytes wide.
     */
    public static final float UNIT_SCALE = (float) (Math.pow(10, 0));


    private static final float SCALE_POS7 = (float) (Math.pow(10, 7));
    private static final float SCALE_POS6 = (float) (Math.pow(10, 6));
    private static final float SCALE_POS5 = (float) (Math.pow(10, 5));
    private static final float SCALE_POS4 = (float) (Math.pow(10, 4));
    private static final float SCALE_POS3 = (float) (Math.pow(10, 3));
    private static final float SCALE_POS2 = (float) (Math.pow(10, 2));
    private static final float SCALE_POS1 = (float) (Math.pow(10, 1));

    public static final float SCALE_NEG8 = (float) (Math.pow(10, -8));
    private static final float SCALE_NEG7 = (float) (Math.pow(10, -7));
    public static final float SCALE_NEG6 = (float) (Math.pow(10, -6));
    private static final float SCALE_NEG5 = (float) (Math.pow(10, -5));
    public static final float SCALE_NEG4 = (float) (Math.pow(10, -4));
    private static final float SCALE_NEG3 = (float) (Math.pow(10, -3));
    public static final float SCALE_NEG2 = (float) (Math.pow(10, -2));
    public static final float SCALE_NEG1 = (float) (Math.pow(10, -1));


    /**
     * Layout state set by the header switch: reportSize is the byte width of one field, offset the
     * bytes skipped after the 3-byte header, and trailer the bytes after the last field. With null
     * or empty input they keep these defaults.
     */
    public int reportSize = 4;
    public float scale = UNIT_SCALE;
    public int trailer = 0;
    public int offset = 0;

    /**
     * Set to one of SensorManager's TYPE_ constants while fields are decoded; stays 0 for an
     * unknown kind.
     */
    public int type = 0;

    /**
     * Host receive time taken from System.nanoTime at construction, not a time carried in the
     * report.
     */
    public long timestamp = 0;

    /**
     * One entry per decoded field; null when raw is null, empty or of unknown kind.
     */
    public float[] values = null;

    public int accuracy = 0;

    public SensorData(byte[] raw) {
        if (null != raw && 0 < raw.length) {
            timestamp = System.nanoTime();
            // raw must hold the whole 3-byte header, or arraycopy throws
            // IndexOutOfBoundsException; only byte 0 is examined below.
            byte[] sensorHeader = new byte[3];
            System.arraycopy(raw, 0, sensorHeader, 0, sensorHeader.length);
            switch (sensorHeader[0]) {
                case 2: // accelerometer
                    // Width is inferred from the payload length over three axes: 15 bytes gives
                    // (15-3)/3 = 4, so the scale is 1e-8, and 9 bytes gives 2, so 1e-2. Any other
                    // width keeps UNIT_SCALE.
                    reportSize = (raw.length - sensorHeader.length) / 3; // 2 or 4
                    if (2 == reportSize) {
                        scale = SCALE_NEG2;
                    } else if (4 == reportSize) {
                        scale = SCALE_NEG8;
                    }
                    break;
                case 4: // gyroscope
                    // Same length inference as the accelerometer, with 1e-1 for 2-byte and 1e-6
                    // for 4-byte fields.
                    reportSize = (raw.length - sensorHeader.length) / 3; // 2 or 4
                    if (2 == reportSize) {
                        scale = SCALE_NEG1;
                    } else if (4 == reportSize) {
                        scale = SCALE_NEG6;
                    }
                    break;
                case 6: // magnetic field
                    offset = 0;
                    // The remainder over three axes marks a trailing accuracy byte. A 10-byte
                    // report gives 7 % 3 = 1, then reportSize (10-3-0-1)/3 = 2 and scale 1, and
                    // raw[9] becomes accuracy. A remainder of 2 is logged but still treated as
                    // trailer bytes.
                    trailer = (raw.length - sensorHeader.length) % 3;
                    if (0 != trailer && 1 != trailer) {
                        Log.w(tag, "Accuracy data size is unknown.");
                    }
                    reportSize = (raw.length - sensorHeader.length - offset - trailer) / 3;
                    if (2 == reportSize) {
                        scale = UNIT_SCALE;
                    } else if (4 == reportSize) {
                        scale = SCALE_NEG4;
                    }
                    break;
                case 8: // rotation vector
                    offset = 0;
                    // Same scheme over four components: 20 bytes gives 17 % 4 = 1 trailer byte and
                    // reportSize (20-3-1)/4 = 4, so four values scaled by 1e-8.
                    trailer = (raw.length - sensorHeader.length) % 4;
                    if (0 != trailer && 1 != trailer) {
                        Log.w(tag, "Accuracy data size is unknown.");
                    }
                    reportSize = (raw.length - sensorHeader.length - offset - trailer) / 4;
                    if (2 == reportSize) {
                        scale = SCALE_NEG2;
                    } else if (4 == reportSize) {
                        scale = SCALE_NEG8;
                    }
                    break;
                case 10: // light
                    // The whole payload is a single field, so values has length 1; a 2- or 4-byte
                    // field sets scale 1, the same as its default.
                    reportSize = raw.length - sensorHeader.length;
                    if (2 == reportSize || 4 == reportSize) {
                        scale = UNIT_SCALE;
                    }
                    break;
                case 12: // linear acceleration
                    reportSize = (raw.length - sensorHeader.length) / 3;
                    if (2 == reportSize) {
                        scale = SCALE_NEG2;
                    } else if (4 == reportSize) {
                        scale = SCALE_NEG8;
                    }
                    break;
                case 14: // gravity
                    reportSize = (raw.length - sensorHeader.length) / 3;
                    if (2 == reportSize) {
                        scale = SCALE_NEG2;
                    } else if (4 == reportSize) {
                        scale = SCALE_NEG8;
                    }
                    break;
                // From this kind onward the layout is fixed rather than inferred from the length:
                // 4-byte fields, or 1-byte fields for the two detect kinds.
                case 16: // game rotation vector
                    offset = 0;
                    trailer = 0;
                    reportSize = 4;
                    scale = SCALE_NEG8;
                    break;
                case 18: // accelerometer uncalibrated
                    // offset 1 skips one byte after the header before the first field; a 28-byte
                    // report then yields (28-3-1)/4 = 6 values.
                    offset = 1;
                    trailer = 0;
                    reportSize = 4;
                    scale = SCALE_NEG8;
                    break;
                case 20: // gyroscope uncalibrated
                    offset = 1;
                    trailer = 0;
                    reportSize = 4;
                    scale = SCALE_NEG6;
                    break;
                case 22: // magnetic field uncalibrated
                    offset = 1;
                    trailer = 0;
                    reportSize = 4;
                    scale = SCALE_NEG4;
                    break;
                case 24: // motion / stationary detect
                    offset = 1;
                    trailer = 0;
                    reportSize = 1;
                    scale = UNIT_SCALE;
                    break;
                case 26: // headset tap detect
                    offset = 1;
                    trailer = 0;
                    reportSize = 1;
                    scale = UNIT_SCALE;
                    break;
                default:
                    Log.w(tag, "Unknown usb sensor hid type. (#" + sensorHeader[0] + ")");
                    return;
            }
            // Create data
            values = new float[(raw.length - sensorHeader.length - offset - trailer) / reportSize];

            // i starts at the first field and stops when a whole field no longer fits before the
            // trailer.
            for (int i = sensorHeader.length + offset; i + reportSize <= raw.length - trailer; i += reportSize) {
                byte[] bytes = new byte[reportSize];
                int val = 0;
                for (int j = 0; j < bytes.length; j++) {
                    // Reverses the field's bytes so ByteBuffer, which reads big-endian by default,
                    // yields the little-endian value: 0x34 0x12 becomes 0x12 0x34, read as 0x1234
                    // = 4660.
                    bytes[j] = raw[i + bytes.length - j - 1];
                }

                // Little Endian
                switch (bytes.length) {
                    // Every width is read as signed, since byte and short sign-extend into val; an
                    // unexpected width leaves val at 0.
                    case 1:
                        val = bytes[0];
                        break;
                    case 2:
                        val = (int) ByteBuffer.wrap(bytes).getShort();
                        break;
                    case 4:
                        val = ByteBuffer.wrap(bytes).getInt();
                        break;
                    default:
                        Log.w(tag, "Unknown report size.");
                        break;
                }
                // Parse information base on type
                switch (sensorHeader[0]) {
                    case 2:
                        type = SensorManager.TYPE_ACCELEROMETER;
                        // Negated, then converted from g to m/s^2: a 4-byte val of 100000000 gives
                        // -100000000 * 9.80665 * 1e-8 = -9.80665.
                        values[(i - sensorHeader.length) / reportSize] = (-val) * 9.80665F * scale;
                        break;
                    case 4:
                        type = SensorManager.TYPE_GYROSCOPE;
                        // Unit Conversion: degree/s --> rad/s
                        values[(i - sensorHeader.length) / reportSize] = ((float) val * (float) Math.PI / 180f) * scale;
                        break;
                    case 6:
                        type = SensorManager.TYPE_MAGNETIC_FIELD;
                        // Unit Conversion: mGauss --> uT
                        values[(i - sensorHeader.length) / reportSize] = (val / 10f) * scale;
                        break;
                    case 8:
                        type = SensorManager.TYPE_ROTATION_VECTOR;
                        values[(i - sensorHeader.length) / reportSize] = (float) val * scale;
                        break;
                    case 10:
                        type = SensorManager.TYPE_LIGHT;
                        values[(i - sensorHeader.length) / reportSize] = val;
                        break;
                    case 12:
                        type = SensorManager.TYPE_LINEAR_ACCELERATION;
                        values[(i - sensorHeader.length) / reportSize] = ((float) val) * 9.80665F * scale;
                        break;
                    case 14:
                        type = SensorManager.TYPE_GRAVITY;
                        values[(i - sensorHeader.length) / reportSize] = ((float) val) * 9.80665F * scale;
                        break;
                    case 16:
                        type = SensorManager.TYPE_GAME_ROTATION_VECTOR;
                        // Kinds from 16 onward subtract offset as well, so the first field lands
                        // at index 0; the earlier cases can leave it out because their offset is
                        // 0.
                        values[(i - (sensorHeader.length + offset)) / reportSize] = (float) val * scale;
                        break;
                    case 18:
                        type = SensorManager.TYPE_ACCELEROMETER_UNCALIBRATED;
                        values[(i - (sensorHeader.length + offset)) / reportSize] = ((float) val) * 9.80665F * scale;
                        break;
                    case 20:
                        type = SensorManager.TYPE_GYROSCOPE_UNCALIBRATED;
                        // Unit conversion: deg/s -> rad/s
                        values[(i - (sensorHeader.length + offset)) / reportSize] = ((float) val * (float) Math.PI / 180f) * scale;
                        break;
                    case 22:
                        type = SensorManager.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
                        //  Unit Conversion: mGauss --> uT
                        values[(i - (sensorHeader.length + offset)) / reportSize] = (val / 10f) * scale;
                        break;
                    case 24:
                        // The field's value picks the reported type: 0 is motion and 1 is
                        // stationary, while any other value is logged and keeps the previous type.
                        if (val == 0x00) {
                            type = SensorManager.TYPE_MOTION_DETECT;
                        } else if (0x01 == val) {
                            type = SensorManager.TYPE_STATIONARY_DETECT;
                        } else {
                            Log.w(tag, "Unknown sensor type. USB_SENSOR_HID_TYPE_MOTION_AND_STATIONARY_DETECT");
                        }
                        values[(i - (sensorHeader.length + offset)) / reportSize] = (float) val * scale;
                        break;
                    case 26:
                        type = SensorManager.TYPE_HEADSET_TAP_DETECT;
                        values[(i - (sensorHeader.length + offset)) / reportSize] = (float) val * scale;
                        break;
                    default:
                        Log.w(tag, "Unknown usb sensor hid type.");
                        return;
                }
            }
            // Only magnetic field and rotation vector set a nonzero trailer. For them, the last
            // raw byte, read as a signed byte, is the accuracy; every other kind reports
            // SENSOR_DATA_ACCURACY_HIGH.
            if (0 < trailer) {
                accuracy = raw[raw.length - 1];
            } else {
                accuracy = SensorManager.SENSOR_DATA_ACCURACY_HIGH;
            }
        }
    }
}
