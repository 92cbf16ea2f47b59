/*
 * Stand-in for the head-mounted display itself, as the Android host sees it over USB: the USB
 * devices of a model (the composite device with its CDC command function and HID functions, the
 * UVC camera, the audio devices), the answer to a USB permission request, and the transfers on a
 * connection to them, answered from this stand-in's own state. Text commands read back what was
 * set, started sensors send input reports whose values change with every report, and the audio
 * gain device keeps its gain and switches the audio devices. The Robolectric shadows in this
 * folder route UsbManager and UsbDeviceConnection calls here.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Stands in for the headset's USB side under Robolectric: attach builds the model's UsbDevice
 * objects and, for each, registers it with the shadow UsbManager and broadcasts its attachment,
 * and detach undoes that. Permission requests are answered from the permission field, or held
 * until answerPermission when it is WAIT. The write, read and control methods answer transfers
 * from the shared values map, the per-endpoint reply queues and the list of started sensors.
 */
public final class Headset {

    /** The headset models, by the USB ids of their devices. */
    public enum Model {
        BT30C(0x04b8, 0x0c0c, 0, 0x1201, 0, 20, new int[] {1, 2, 4, 9, 10, 11}),
        BT35E(0x0483, 0x5750, 0x2cac, 0, 0, 20, new int[] {1, 2, 4, 5, 9, 10, 11}),
        BT40(0x04b8, 0x0d12, 0, 0x0c10, 0, 25, SensorReport.ALL_TYPES),
        BT45C(0x04b8, 0x0c0e, 0x0f04, 0x1202, 0x0c13, 25, SensorReport.ALL_TYPES),
        DEBUG(0x04b8, 0x0c0f, 0, 0x0126, 0, 25, SensorReport.ALL_TYPES);

        final int vendorId, productId, cameraProductId, audioProductId, jackProductId, maxBrightness;
        final int[] sensorTypes;

        Model(int vendorId, int productId, int cameraProductId, int audioProductId, int jackProductId,
                int maxBrightness, int[] sensorTypes) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.cameraProductId = cameraProductId;
            this.audioProductId = audioProductId;
            this.jackProductId = jackProductId;
            this.maxBrightness = maxBrightness;
            this.sensorTypes = sensorTypes;
        }

        boolean isLegacy() {
            return this == BT30C || this == BT35E;
        }
    }

    /** How a USB permission request is answered. */
    public enum Permission { GRANT, DENY, WAIT }

    static final int EP_CDC_OUT = 0x01, EP_CDC_IN = 0x81, EP_SENSOR_0 = 0x82, EP_SENSOR_1 = 0x84, EP_AUDIO = 0x85;
    private static final int VENDOR_EPSON = 0x04b8, AUDIO_GAIN_PRODUCT_ID = 0x0c14;
    private static final int MONITOR_VENDOR_BT35E = 0x1bcf, MONITOR_VENDOR_DEBUG = 0x0429;

    private static Headset attached;

    public final Model model;
    /** The answer to the next USB permission requests. */
    public volatile Permission permission = Permission.GRANT;
    /** The state that text commands read and write, by name ("bright" for getbright/setbright). */
    public final Map<String, String> values = Collections.synchronizedMap(new LinkedHashMap<>());
    /** Each text command received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /** The input reports sent, in order. */
    public final List<byte[]> reports = Collections.synchronizedList(new ArrayList<>());
    /** Sensor types started by a feature report. */
    public final List<Integer> startedSensors = Collections.synchronizedList(new ArrayList<>());
    public volatile int gainCode = 0x08;

    final UsbDevice composite;
    final UsbDevice camera;
    /** The BT-45C's audio control device, with the audio gain HID function on interface 3. */
    public final UsbDevice audioGain;
    private UsbDevice audio;
    private final List<UsbDevice> present = new ArrayList<>();
    private final Map<Integer, LinkedBlockingQueue<byte[]>> inQueues = new HashMap<>();
    private final List<WaitingRequest> waiting = new ArrayList<>();
    private int sequence;

    private Headset(Model model) {
        this.model = model;
        composite = compositeDevice(model);
        camera = model.cameraProductId == 0 ? null
                : device("/dev/bus/usb/001/003", cameraVendor(model), model.cameraProductId, "camera",
                        iface(0, UsbConstants.USB_CLASS_VIDEO, 1), iface(1, UsbConstants.USB_CLASS_VIDEO, 2, bulk(0x86, 0)));
        audio = monitorDevice(model.audioProductId);
        audioGain = model != Model.BT45C ? null
                : device("/dev/bus/usb/001/006", VENDOR_EPSON, AUDIO_GAIN_PRODUCT_ID, "audio control",
                        iface(3, UsbConstants.USB_CLASS_HID, 0, interrupt(EP_AUDIO)));
        inQueues.put(EP_CDC_IN, new LinkedBlockingQueue<>());
        inQueues.put(EP_AUDIO, new LinkedBlockingQueue<>());
        values.put("bright", "10");
        values.put("autobright", "0");
        values.put("2d3d", "0");
        values.put("mute", "0");
        values.put("displaydistance", "0");
        values.put("autosleep", "1");
        values.put("usersleep", "1");
        values.put("vol", "5");
        values.put("systemstat", "3");
        values.put("disptemp", "35.5,36.25");
        values.put("systemp", "41.5");
        values.put("hserial", "SN" + Integer.toHexString(model.productId).toUpperCase() + "0001");
        values.put("firmver", "1.2.3");
    }

    /** The headset attached now, or null. */
    public static Headset attached() {
        return attached;
    }

    /**
     * Attaches the model's USB devices, announcing each like the host does. With permitted, the
     * app already holds the USB permission for them.
     */
    public static Headset attach(Model model, boolean permitted) {
        if (attached != null) {
            attached.detach();
        }
        Headset headset = new Headset(model);
        attached = headset;
        if (headset.camera != null) {
            headset.plug(headset.camera, permitted);
        }
        if (headset.audio != null) {
            headset.plug(headset.audio, permitted);
        }
        if (headset.audioGain != null) {
            headset.plug(headset.audioGain, permitted);
        }
        headset.plug(headset.composite, permitted);
        idle();
        return headset;
    }

    /** Unplugs all of the headset's devices. */
    public void detach() {
        for (UsbDevice device : new ArrayList<>(present)) {
            unplug(device);
        }
        if (attached == this) {
            attached = null;
        }
        idle();
    }

    /** Answers the permission requests that wait, and lets the next ones be answered at once. */
    public void answerPermission(boolean granted) {
        permission = granted ? Permission.GRANT : Permission.DENY;
        List<WaitingRequest> requests;
        synchronized (waiting) {
            requests = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (WaitingRequest request : requests) {
            request.answer(granted);
        }
        idle();
    }

    /** The app loses the USB permission for the device, as after it was plugged in anew. */
    public void withdrawPermission(UsbDevice device) {
        shadowOf(usbManager()).revokePermission(device, RuntimeEnvironment.getApplication().getPackageName());
    }

    static Headset of(UsbDevice device) {
        Headset headset = attached;
        return headset != null && device != null && headset.present.contains(device) ? headset : null;
    }

    /**
     * UsbManager.requestPermission asks the user through a system dialog; here no dialog is shown,
     * and the answer comes from the permission field or waits for answerPermission.
     */
    void requestPermission(UsbDevice device, android.app.PendingIntent intent) {
        WaitingRequest request = new WaitingRequest(device, intent);
        if (permission == Permission.WAIT) {
            synchronized (waiting) {
                waiting.add(request);
            }
        } else {
            request.answer(permission == Permission.GRANT);
        }
    }

    private final class WaitingRequest {
        final UsbDevice device;
        final android.app.PendingIntent intent;

        WaitingRequest(UsbDevice device, android.app.PendingIntent intent) {
            this.device = device;
            this.intent = intent;
        }

        void answer(boolean granted) {
            if (granted) {
                shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
            }
            Intent fillIn = new Intent();
            fillIn.putExtra(UsbManager.EXTRA_DEVICE, device);
            fillIn.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
            try {
                intent.send(RuntimeEnvironment.getApplication(), 0, fillIn);
            } catch (android.app.PendingIntent.CanceledException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ===== text commands of the CDC function =====

    /**
     * Answers one text command: get&lt;name&gt; gives the value, set&lt;name&gt; n and
     * enable&lt;name&gt; n write it and give OK, a bad value gives "NG 1", an unknown command
     * "Invalid command".
     */
    String command(String line) {
        commands.add(line);
        String[] words = line.trim().split(" ");
        String name = words[0];
        if (name.equals("enableLoud") && model == Model.BT30C && words.length == 2) {
            return words[1].equals("Stop") || words[1].equals("Go") ? "OK" : "NG 1";
        }
        if (name.startsWith("get") && words.length == 1) {
            String value = supported(name.substring(3)) ? values.get(name.substring(3)) : null;
            return value == null ? "Invalid command" : value;
        }
        String key = name.startsWith("set") ? name.substring(3) : name.startsWith("enable") ? name.substring(6) : null;
        if (key == null || words.length != 2 || !supported(key) || !(values.containsKey(key) || key.equals("audio"))) {
            return "Invalid command";
        }
        int value;
        try {
            value = Integer.parseInt(words[1]);
        } catch (NumberFormatException e) {
            return "NG 1";
        }
        if (!allowed(key, value)) {
            return "NG 1";
        }
        if (key.equals("audio")) {
            setAudio(model.jackProductId, value == 1);
        } else {
            values.put(key, Integer.toString(value));
        }
        return "OK";
    }

    private boolean supported(String key) {
        switch (key) {
            case "bright":
            case "2d3d":
            case "firmver":
                return true;
            case "vol":
                return model.isLegacy();
            case "audio":
                return model == Model.BT45C;
            default:
                return !model.isLegacy();
        }
    }

    private boolean allowed(String key, int value) {
        switch (key) {
            case "bright":
                return (value >= 0 && value <= model.maxBrightness) || (model == Model.BT35E && value == 50);
            case "vol":
                return value >= 0 && value <= (model == Model.BT30C ? 33 : 15);
            case "displaydistance":
                return Arrays.asList(-20, -15, -12, -10, -8, -5, -4, 0, 4, 5, 8, 10, 12, 15, 20).contains(value);
            case "systemstat":
                return value >= 0 && value <= 6;
            default:
                return value == 0 || value == 1;
        }
    }

    /** The headset reports another state, e.g. 6 for a temperature error. */
    public void setSystemState(int state) {
        values.put("systemstat", Integer.toString(state));
    }

    // ===== transfers =====

    int write(int endpoint, byte[] data, int length) {
        if (endpoint == EP_CDC_OUT) {
            String line = new String(data, 0, length, StandardCharsets.US_ASCII).trim();
            inQueues.get(EP_CDC_IN).add((command(line) + "\r\n").getBytes(StandardCharsets.US_ASCII));
            return length;
        }
        return -1;
    }

    int read(int endpoint, byte[] buffer, int length, int timeout) {
        try {
            if (endpoint == EP_SENSOR_0 || endpoint == EP_SENSOR_1) {
                // A sensor read waits out its whole timeout, at least 1 ms, and only then returns
                // one report; a transfer on a real UsbDeviceConnection returns as soon as data
                // arrives.
                Thread.sleep(Math.max(timeout, 1));
                byte[] report = nextReport(endpoint == EP_SENSOR_0 ? 0 : 1);
                return report == null ? -1 : copy(report, buffer, length);
            }
            LinkedBlockingQueue<byte[]> queue = inQueues.get(endpoint);
            byte[] data = queue == null ? null : queue.poll(Math.max(timeout, 1), TimeUnit.MILLISECONDS);
            return data == null ? -1 : copy(data, buffer, length);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }

    private static int copy(byte[] data, byte[] buffer, int length) {
        int size = Math.min(data.length, Math.min(length, buffer.length));
        System.arraycopy(data, 0, buffer, 0, size);
        return size;
    }

    int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (requestType == 0x21 && request == 0x20) {
            // This class request on the CDC function is acknowledged with the full length and its
            // data is ignored; nothing is stored.
            return length;
        }
        if (index == 0 && (value & 0xff00) == 0x0300 && !model.isLegacy()) {
            int reportId = value & 0xff;
            if (requestType == 0xa1 && request == 0x01) {
                if (buffer != null && length > 0) {
                    buffer[0] = (byte) reportId;
                }
                return length;
            }
            if (requestType == 0x21 && request == 0x09 && buffer != null && length >= 4) {
                for (Integer type : SensorReport.typesOfFeature(reportId)) {
                    if (buffer[3] == 0x02 && !startedSensors.contains(type)) {
                        startedSensors.add(type);
                    } else if (buffer[3] == 0x06) {
                        startedSensors.remove(type);
                    }
                }
                return length;
            }
        }
        if (index == 3 && value == 0x0219 && requestType == 0x21 && request == 0x09 && model == Model.BT45C
                && buffer != null && length >= 4 && buffer[0] == 0x19) {
            switch (buffer[1] & 0xff) {
                case 0xb0:
                    gainCode = buffer[3];
                    return length;
                case 0xb1:
                case 0xb2:
                    inQueues.get(EP_AUDIO).add(new byte[] {0x19, buffer[1], 0x00, (byte) gainCode, 0, 0, 0, 0});
                    return length;
                case 0xa0:
                    setAudio(model.audioProductId, buffer[3] == 1);
                    return length;
                default:
                    return -1;
            }
        }
        return -1;
    }

    private byte[] nextReport(int group) {
        List<Integer> streaming = new ArrayList<>();
        for (int type : model.sensorTypes) {
            if (SensorReport.group(type) == group && (model.isLegacy() || startedSensors.contains(type))) {
                streaming.add(type);
            }
        }
        if (streaming.isEmpty()) {
            return null;
        }
        int n;
        synchronized (this) {
            n = sequence++;
        }
        byte[] report = SensorReport.make(streaming.get(n % streaming.size()), n);
        reports.add(report);
        return report;
    }

    // ===== audio devices =====

    /** The audio device present now: the built-in audio or the audio jack, or none. */
    public UsbDevice audioDevice() {
        return audio != null && present.contains(audio) ? audio : null;
    }

    /** Plugs or unplugs the audio device with the product id (built-in audio or the jack). */
    private synchronized void setAudio(int productId, boolean on) {
        if (on && audioDevice() == null) {
            audio = monitorDevice(productId);
            plug(audio, true);
        } else if (!on && audio != null && audio.getProductId() == productId && present.contains(audio)) {
            unplug(audio);
        }
    }

    // ===== devices =====

    private void plug(UsbDevice device, boolean permitted) {
        present.add(device);
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        announce(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
    }

    private void unplug(UsbDevice device) {
        present.remove(device);
        shadowOf(usbManager()).removeUsbDevice(device);
        announce(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static void announce(String action, UsbDevice device) {
        Intent intent = new Intent(action);
        intent.putExtra(UsbManager.EXTRA_DEVICE, device);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Runs what waits on the main looper, when called on it. */
    public static void idle() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static UsbDevice compositeDevice(Model model) {
        List<UsbInterface> interfaces = new ArrayList<>();
        interfaces.add(iface(0, UsbConstants.USB_CLASS_CDC_DATA, 0, bulk(EP_CDC_OUT, 0), bulk(EP_CDC_IN, 0)));
        interfaces.add(iface(1, UsbConstants.USB_CLASS_HID, 0, interrupt(EP_SENSOR_0)));
        if (!model.isLegacy()) {
            interfaces.add(iface(2, UsbConstants.USB_CLASS_HID, 0, interrupt(EP_SENSOR_1)));
        }
        return device("/dev/bus/usb/001/002", model.vendorId, model.productId, "headset",
                interfaces.toArray(new UsbInterface[0]));
    }

    private UsbDevice monitorDevice(int productId) {
        if (productId == 0) {
            return null;
        }
        int vendor = model == Model.BT35E ? MONITOR_VENDOR_BT35E : model == Model.DEBUG ? MONITOR_VENDOR_DEBUG : VENDOR_EPSON;
        return device("/dev/bus/usb/001/00" + (productId == model.jackProductId ? 5 : 4), vendor, productId, "audio",
                iface(0, UsbConstants.USB_CLASS_AUDIO, 1), iface(1, UsbConstants.USB_CLASS_AUDIO, 2));
    }

    private static int cameraVendor(Model model) {
        return model == Model.BT35E ? MONITOR_VENDOR_BT35E : VENDOR_EPSON;
    }

    private static UsbEndpoint bulk(int address, int interval) {
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, interval);
    }

    private static UsbEndpoint interrupt(int address) {
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 10);
    }

    private static UsbInterface iface(int id, int interfaceClass, int subclass, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, interfaceClass, subclass, 0);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    private static UsbDevice device(String name, int vendorId, int productId, String product, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 0xef, 2, 1, "Headset", product, "1.00",
                new UsbConfiguration[] {configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /** The sensors' HID reports: feature report ids, groups and input report layouts. */
    static final class SensorReport {
        static final int[] ALL_TYPES = {1, 2, 4, 5, 9, 10, 11, 15, 35, 16, 14, 30, 29, 8193};
        /** type, feature report id, poll group, element count, element size, bytes skipped, trailer */
        private static final int[][] LAYOUT = {
                {1, 0x01, 0, 3, 4, 0, 0},
                {4, 0x03, 0, 3, 4, 0, 0},
                {2, 0x05, 0, 3, 4, 0, 1},
                {11, 0x07, 0, 4, 4, 0, 1},
                {5, 0x09, 0, 1, 4, 0, 0},
                {10, 0x0b, 0, 3, 4, 0, 0},
                {9, 0x0d, 0, 3, 4, 0, 0},
                {15, 0x0f, 1, 4, 4, 0, 0},
                {35, 0x11, 1, 3, 4, 1, 0},
                {16, 0x13, 1, 3, 4, 1, 0},
                {14, 0x15, 1, 3, 4, 1, 0},
                {30, 0x17, 1, 1, 1, 1, 0},
                {29, 0x17, 1, 1, 1, 1, 0},
                {8193, 0x19, 1, 1, 1, 1, 0},
        };

        private static int[] layout(int type) {
            for (int[] layout : LAYOUT) {
                if (layout[0] == type) {
                    return layout;
                }
            }
            throw new IllegalArgumentException("sensor type " + type);
        }

        static int group(int type) {
            return layout(type)[2];
        }

        /** The sensors that one feature report starts and stops (motion and stationary share one). */
        static List<Integer> typesOfFeature(int reportId) {
            List<Integer> types = new ArrayList<>();
            for (int[] layout : LAYOUT) {
                if (layout[1] == reportId) {
                    types.add(layout[0]);
                }
            }
            return types;
        }

        /** The n-th input report of the sensor: each element a little different every report. */
        static byte[] make(int type, int n) {
            int[] layout = layout(type);
            int count = layout[3], size = layout[4], skip = layout[5], trailer = layout[6];
            ByteBuffer report = ByteBuffer.allocate(3 + skip + count * size + trailer).order(ByteOrder.LITTLE_ENDIAN);
            report.put((byte) (layout[1] + 1)).put((byte) 0).put((byte) 0);
            if (skip > 0) {
                report.put((byte) 0);
            }
            for (int i = 0; i < count; i++) {
                if (size == 4) {
                    report.putInt(1_000_000 * (i + 1) + 1000 * n);
                } else {
                    report.put((byte) (type == 30 ? 0 : 1));
                }
            }
            if (trailer > 0) {
                report.put((byte) 2);
            }
            return report.array();
        }
    }
}
