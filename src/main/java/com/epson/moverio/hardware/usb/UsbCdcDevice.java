/*
 * Drives a USB CDC serial device picked from a fixed vendor/product table, writing text commands
 * and reading text replies over its bulk endpoints. Clients call register to record themselves and
 * install a broadcast receiver, then openDevice, which finds the device and either initializes it
 * at once or asks for USB permission. sendCommand writes a command and waits for the reply from
 * CdcResponseReader, which runs on a single-thread executor. The static openedStates map holds
 * per-client {opened, permission requested} flags; the connection closes only once no client is
 * opened, and the receiver goes once no client is left.
 */
package com.epson.moverio.hardware.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UsbCdcDevice {
    public Context context;
    /**
     * Per-client flags keyed by client object: index 0 is opened, index 1 is a pending permission
     * request. Static, so every instance shares it.
     */
    public static HashMap<Object,Boolean[]> openedStates = null;
    /**
     * Static, but the constructor replaces it with a new empty list each time an instance is
     * built.
     */
    public static ArrayList<UsbDeviceStateCallback> deviceStateCallbacks = null;
    /**
     * Keyed by client object, with at most one callback per key (see addPermissionCallback).
     */
    public static HashMap<Object,PermissionGrantResultCallback> permissionCallbacks = null;
    public BroadcastReceiver usbReceiver = null;
    /**
     * Weak handle to the registered receiver; register checks it together with usbReceiver to
     * decide whether a receiver is already installed.
     */
    public WeakReference receiverRef = null;
    public final String tag = "d";
    public UsbManager usbManager = null;
    public UsbDevice usbDevice = null;
    public UsbDeviceConnection connection = null;
    public UsbEndpoint inEndpoint = null;
    public UsbEndpoint outEndpoint = null;
    public ExecutorService executor = null;
    public Future<String> responseFuture = null;
    /**
     * One reader is reused for every command; sendCommand resets its terminator each time.
     */
    public CdcResponseReader responseReader = null;

    @Deprecated
    public static HashMap<UsbCdcControlType,Boolean[]> controlTypeStates = new HashMap<>();
    public enum UsbCdcControlType {
        USB_CDC_CONTROL_TYPE_DEVICE_STATE(3, "device state"),
        USB_CDC_CONTROL_TYPE_SENSOR(2, "sensor"),
        USB_CDC_CONTROL_TYPE_DISPLAY(1, "display"),
        USB_CDC_CONTROL_TYPE_AUDIO(0, "audio");

        UsbCdcControlType(int id, String description) {}
    }
    static {
        for(UsbCdcControlType type : UsbCdcControlType.values()){
            controlTypeStates.put(type, new Boolean[]{false, false});
        }
        openedStates = null;
        openedStates = new HashMap<>();
        deviceStateCallbacks = null;
        permissionCallbacks = null;
        permissionCallbacks = new HashMap<>();
    }

    /**
     * Supported devices. Enum order is also the search priority in findDevice, and baudRate feeds
     * the line settings sent by initialize.
     */
    protected enum UsbCdcProperty {
        USB_CDC_PROPERTY_BT35E(0, 0x0483, 0x5750, "BT-35E", 9600),
        USB_CDC_PROPERTY_BT30C(1, 0x04b8, 0x0c0c, "BT-30C", 9600),
        USB_CDC_PROPERTY_BT40 (2, 0x04b8, 0x0d12, "BT-40" , 9600),
        USB_CDC_PROPERTY_BT45C(3, 0x04b8, 0x0C0E, "BT-45C", 9600),
        USB_CDC_PROPERTY_DEBUG(4, 0x04b8, 0x0C0f, "Debug device", 9600);

        private UsbCdcProperty(int index, int vid, int pid, String name, int baudRate){
            this.vendorId   = vid;
            this.productId  = pid;
            this.modelName  = name;
            this.baudRate   = baudRate;
        }
        public int vendorId;
        public int productId;
        public String modelName;
        public int baudRate;
    }

    /**
     * True when the device's vendor and product IDs both match some table row; a null device gives
     * false.
     */
    public final boolean isSupportedDevice(UsbDevice device){
        if(device != null) {
            for (UsbCdcProperty property : UsbCdcProperty.values()) {
                if (property.vendorId  == device.getVendorId() &&
                        property.productId == device.getProductId()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loops over table rows first and devices second, so the first row in enum order with an
     * attached match wins, whatever the device list order. Each row exhausts the iterator and it
     * is rebuilt for the next row. When no row matches, device is reset to null after the last
     * row, so usbDevice becomes null.
     */
    public final void findDevice(){
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        Iterator<UsbDevice> iterator = devices.values().iterator();
        UsbDevice device = null;
        loop:
        for (UsbCdcProperty property : UsbCdcProperty.values()) {
            while (iterator.hasNext()) {
                device = iterator.next();
                if (property.vendorId  == device.getVendorId() &&
                        property.productId == device.getProductId()) {
                    break loop;
                }
            }
            iterator = devices.values().iterator();
            device = null;
        }
        usbDevice = device;
    }

    /**
     * Opens the connection, picks the bulk endpoints and sends the line settings. Returns false
     * only when the device, manager or connection is missing. An open connection is kept.
     */
    public final boolean initialize() {
        // A second call on an open connection returns true without rescanning endpoints or
        // resending the line settings.
        if (connection != null) {
            return true;
        }
        if (usbDevice == null || usbManager == null) {
            Log.e(tag, "Not found USB Device or Manager.");
            return false;
        }
        // 接続状態に設定
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            Log.e(tag, "Could not connect UsbCdcDevice.");
            return false;
        }
        // Every bulk endpoint of every interface is scanned; if several share a direction, the
        // last one found is kept.
        for (int cnt_i = 0; cnt_i < usbDevice.getInterfaceCount(); cnt_i++) {
            UsbInterface usbInterface = usbDevice.getInterface(cnt_i);
            for (int cnt_e = 0; cnt_e < usbInterface.getEndpointCount(); cnt_e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(cnt_e);
                switch (endpoint.getType()) {
                    case UsbConstants.USB_ENDPOINT_XFER_CONTROL: // control
                    case UsbConstants.USB_ENDPOINT_XFER_ISOC: // isochronous transfer
                    case UsbConstants.USB_ENDPOINT_XFER_INT: // interruption transfer
                        // only bulk endpoints are used
                        break;
                    case UsbConstants.USB_ENDPOINT_XFER_BULK: // bulk transfer
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            inEndpoint = endpoint;
                        }
                        else {
                            outEndpoint = endpoint;
                        }
                        break;
                    default:
                        Log.e(tag, "Unknown.....");
                }
            }
        }

        int baudRate = -1;
        if(usbDevice == null){
            Log.e(tag, "Not found USB Device.");
        } else {
            for (UsbCdcProperty property : UsbCdcProperty.values()) {
                if (property.vendorId == usbDevice.getVendorId() &&
                        property.productId == usbDevice.getProductId()) {
                    baudRate = property.baudRate;
                }
            }
        }
        // CDC line coding, 7 bytes: the baud rate as a 32-bit little-endian value, then stop bits
        // (0 means one), parity (0 means none) and data bits. For 9600 = 0x2580 the first four
        // bytes are 0x80, 0x25, 0x00, 0x00.
        byte[] settings = new byte[] {
                (byte)(baudRate & 0xFF), (byte)(baudRate >> 8 & 0xFF) ,(byte)(baudRate >> 16 & 0xFF), (byte)(baudRate >> 24 & 0xFF),
                (byte)0x00, //STOP_BIT
                (byte)0x00, //PARITY
                (byte)0x08  //DATA_BIT
        };
        // Request type 0x21 is a host-to-device class request to an interface, and request 0x20 is
        // the CDC SET_LINE_CODING request, with a 5000 ms timeout. initialize returns true
        // whatever this transfer returns.
        connection.controlTransfer(0x21, 0x20, 0, 0, settings, 7, 5000);
        // The executor is created only here, so sendCommand depends on a prior successful
        // initialize.
        executor = Executors.newSingleThreadExecutor();
        return true;
    }

    /**
     * Runs on the executor while sendCommand writes. It reads up to three 256-byte chunks with a
     * 250 ms timeout each, about the 750 ms sendCommand waits. terminator holds the sent command,
     * so a chunk that only echoes it is skipped. Example: after sending GET, a chunk "GET\r\n" is
     * skipped and a following "OK\r\n" is returned as "OK". Returns null when no accepted chunk
     * arrives.
     */
    private class CdcResponseReader implements Callable {
        public String terminator = "";

        public static void setTerminator(CdcResponseReader reader, String value) {
            reader.terminator = value;
        }
        @Override
        public Object call() throws Exception{
            String data = null;
            if(getConnection(UsbCdcDevice.this) != null && getInEndpoint(UsbCdcDevice.this) != null) {
                for (int cnt = 0; cnt < 3; cnt++) {
                    byte[] readBuffer = new byte[256];
                    int size = 0;
                    size = getConnection(UsbCdcDevice.this).bulkTransfer(getInEndpoint(UsbCdcDevice.this), readBuffer, readBuffer.length, 250);
                    // A negative size (timeout or error) just uses up one of the three attempts.
                    if (size >= 0) {
                        // The whole buffer is decoded with the platform charset, then cut to its
                        // first size characters.
                        String received = new String(readBuffer).substring(0, size);
                        // a reply, or anything other than the echo of the command
                        if (received.contains("OK") ||
                                received.contains("NG 0") ||
                                received.contains("NG 1") ||
                                received.contains("NG 2") ||
                                received.contains("NG 3") ||
                                received.contains("NG 4") ||
                                received.contains(":") ||
                                received.contains("Invalid command") ||
                                !received.contains(terminator)) {
                            // A chunk with nothing but line ends uses up one of the three reads
                            // without ending the wait.
                            if (received.trim().isEmpty()) {
                                continue;
                            }
                            return received.trim();
                        }
                        if (3 <= cnt - 1) {
                            Log.w(getTag(UsbCdcDevice.this), "bulkTransfer is timeout...");
                        }
                    }
                    if (3 <= cnt - 1) {
                        Log.w(getTag(UsbCdcDevice.this), "bulkTransfer is timeout...");
                    }
                }
            }
            else{
                Log.e(getTag(UsbCdcDevice.this), "Not found UsbCdcDeviceConnection");
            }
            return data;
        }
    }

    /**
     * Returns "Unknown" when no device is held, and null when the held device matches no table
     * row.
     */
    public String getDeviceModel(){
        String model;
        if(usbDevice == null){
            Log.e(tag, "Not found USB Device.");
            model = "Unknown";
        }else {
            model = null;
            for (UsbCdcProperty property : UsbCdcProperty.values()) {
                if (property.vendorId == usbDevice.getVendorId() &&
                        property.productId == usbDevice.getProductId()) {
                    model = property.modelName;
                }
            }
        }
        return model;
    }

    /**
     * synchronized because every command shares one reader, future and executor. The reader is
     * submitted before the write, so reading is already underway when the reply comes. Returns
     * null when endpoints are missing, no interface can be claimed, the write fails, or no reply
     * arrives within 750 ms.
     */
    public synchronized String sendCommand(String command){
        String data = null;
        String message = command + "\n";
        Log.d(tag, "sendUsbCdcCommand():" + message);

        if(connection != null && outEndpoint != null && inEndpoint != null) {
            responseFuture = executor.submit(responseReader);
            byte[] bytes = new byte[message.getBytes().length];
            System.arraycopy(message.getBytes(), 0, bytes, 0, bytes.length);

            UsbInterface controlInterface = null;
            // Finds the interface that owns the OUT endpoint by endpoint address; that interface
            // must be claimed before bulk transfers on it.
            for (int cnt_if = 0; cnt_if < usbDevice.getInterfaceCount(); cnt_if++) {
                controlInterface = usbDevice.getInterface(cnt_if);
                boolean called = false;
                loopEP:
                for (int cnt_ep = 0; cnt_ep < controlInterface.getEndpointCount(); cnt_ep++) {
                    if (controlInterface.getEndpoint(cnt_ep).getAddress() == outEndpoint.getAddress()) {
                        called = true;
                        break loopEP;
                    }
                }
                if (called) {
                    break;
                } else {
                    controlInterface = null;
                }
            }

            if (controlInterface != null) {
                // force is false, so a kernel driver already holding the interface is not
                // detached.
                if (connection.claimInterface(controlInterface, false)) {
                    Log.d(tag, "########### cdc start:" + command + " ############");
                    // The terminator is the command without its newline, so the echoed command is
                    // not taken as the reply.
                    CdcResponseReader.setTerminator(responseReader, command);
                    // The timeout passed is the OUT endpoint's polling interval value.
                    int result = connection.bulkTransfer(outEndpoint, bytes, bytes.length, outEndpoint.getInterval());
                    if (result < 0) {
                        Log.e(tag, "Failed to send command.(" + result + ")");
                    } else {
                        try {
                            // A timeout, an interrupt or a reader exception leaves data null; the
                            // exception is only printed.
                            data = responseFuture.get(750, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } catch (ExecutionException e) {
                            e.printStackTrace();
                        } catch (TimeoutException e) {
                            e.printStackTrace();
                        }
                    }

                    // wait before releasing the interface; BT-40 and BT-45C need longer
                    try {
                        switch (getDeviceModel()) {
                            case "BT-40":
                            case "BT-45C":
                                Thread.sleep(100);
                                break;
                            default:
                                Thread.sleep(16);
                                break;
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // The interface is released whether or not a reply came.
                    connection.releaseInterface(controlInterface);
                    Log.d(tag, "########### cdc end:" + data + " ############");
                    return data;
                } else {
                    Log.e(tag, "Could not claim usbInterface.");
                }
            } else {
                Log.e(tag, "Could not claim usbInterface.");
            }
        }else{
            Log.e(tag, "Not found UsbCdcEndpoint");
        }
        return data;
    }

    /**
     * Scans for a supported device immediately, so usbDevice may already be set before openDevice
     * is called.
     */
    public UsbCdcDevice(Context context){
        this.context    = context;
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        deviceStateCallbacks = new ArrayList<UsbDeviceStateCallback>();
        findDevice();
        responseReader = new CdcResponseReader();
    }

    /**
     * Marks o closed, adding it if unknown. Only when no client has its opened flag set are the
     * executor shut down, the connection closed and the fields cleared. Example: with clients A
     * and B opened, closeDevice(A) leaves B opened and nothing closes; a later closeDevice(B)
     * closes. usbDevice is cleared too, so the next openDevice must find the device again.
     */
    public void closeDevice(Object o){
        Log.d(tag, "closeUsbCdcDevice2(" + o.getClass().getName() + ")");
        openedStates.put(o, new Boolean[]{false, false});

        boolean closable = true;
        for(Map.Entry<Object,Boolean[]> entry : openedStates.entrySet()) {
            closable = closable && !entry.getValue()[0];
        }

        if(closable) {
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }
            executor = null;
            responseFuture = null;
            inEndpoint = null;
            outEndpoint = null;
            usbDevice = null;
            if (connection != null) {
                connection.close();
                connection = null;
            }
        }else{
            Log.d(tag, "It ended normally. However UsbCdcControl is still in use.");
            return;
        }
    }

    /**
     * A key already present keeps its first callback; a null callback is refused with a warning.
     */
    public void addPermissionCallback(Object o, PermissionGrantResultCallback callback){
        if(callback != null) {
            if(!permissionCallbacks.containsKey(o)) {
                permissionCallbacks.put(o, callback);
            }else{
                Log.w(tag, "Already register PermissionGrantResultCallback.");
            }
        }else{
            Log.w(tag, "Cannot register PermissionGrantResultCallback. This is null.");
        }
    }

    /**
     * Returns true only when the callback is newly added; a null callback or one already present
     * by equals gives false.
     */
    public boolean addDeviceStateCallback(UsbDeviceStateCallback callback){
        if(callback != null) {
            if(!deviceStateCallbacks.contains(callback)) {
                return deviceStateCallbacks.add(callback);
            }else{
                Log.w(tag, "Already register UsbDeviceStateCallback.");
            }
        }else{
            Log.w(tag, "Cannot register UsbDeviceStateCallback. This is null.");
        }
        return false;
    }

    /**
     * Keys are compared by identity, not equals; an unknown client counts as not opened.
     */
    public boolean isOpened(Object o) {
        for(Map.Entry<Object,Boolean[]> val : openedStates.entrySet()){
            if(val.getKey() == o) {
                return val.getValue()[0];
            }
        }
        return false;
    }

    /**
     * Throws IOException when o is already opened, no supported device is attached, or initialize
     * fails. With permission it initializes and marks o opened; otherwise it requests permission
     * and marks o as requested. The result comes back as the USB_PERMISSION broadcast, tagged
     * usb_cdc, to the receiver installed by register.
     */
    public void openDevice(Object o) throws IOException {
        Log.d(tag, "openUsbCdcDevice2()");

        // リクエストを出す時に一緒にパーミッションリクエストにタイプを持たせる
        Intent intent = new Intent("com.android.example.USB_PERMISSION");
        intent.setPackage(context.getPackageName());
        intent.putExtra("request_permission_type", "usb_cdc");
        int flag = 0;
        // From Android 12 a PendingIntent must state its mutability; mutable lets the system add
        // the device and grant extras to the broadcast.
        if(context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.S){
            flag = PendingIntent.FLAG_MUTABLE; // アンドロイド12(Api 31)以降の措置
        }
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent, flag);

        if(openedStates.get(o) != null && openedStates.get(o)[0]){
            Log.w(tag, "Already opened. " + o.toString());
            throw new IOException("Already opened. " + o.toString());
        }

        findDevice();
        if(this.usbDevice == null) {
            Log.w(tag, "Moverio not found.");
            throw new IOException("Moverio not found.");
        }

        if (usbManager.hasPermission(this.usbDevice)) {
            if(!initialize()) {
                throw new IOException("Initialize failed.");
            }
            openedStates.put(o, new Boolean[]{true, false});
        } else {
            usbManager.requestPermission(usbDevice, permissionIntent);
            openedStates.put(o, new Boolean[]{false, true});
        }
    }

    /**
     * Rescans, so it also replaces usbDevice with the current match or null.
     */
    public boolean isDevicePresent(){
        findDevice();
        return usbDevice!=null;
    }

    public void removePermissionCallback(Object o){
        permissionCallbacks.remove(o);
    }

    @Override
    public void finalize() throws Throwable {
        try {
            super.finalize();
        }
        finally {
            // Iterates a copy of the keys because unregister removes entries from openedStates.
            for(Object key : new ArrayList<>(openedStates.keySet())) {
                unregister(key);
            }
        }
    }

    public void register(Object o){
        // Records o as closed and not requested, overwriting any earlier state for o. A receiver
        // is installed only when none is held, so one receiver serves every client of this
        // instance.
        openedStates.put(o, new Boolean[]{false, false});
        if(usbReceiver != null && receiverRef.get() != null){
            Log.w(tag, "Already register usb receiver.");
        }else {
            // あらかじめブロードキャストレシーバーを全部受け取る設定にしておく
            IntentFilter filter = new IntentFilter("com.android.example.USB_PERMISSION");
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            this.usbReceiver = new UsbPermissionReceiver(this);
            // From API 33 the receiver is registered as not exported, so other apps cannot send to
            // it; system attach and detach broadcasts still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this.usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this.usbReceiver, filter);
            }
            receiverRef = new WeakReference(this.usbReceiver);
        }
    }

    public void unregister(Object o){
        // o's use is closed first, then o is forgotten; only when no client is left are the
        // receiver unregistered and every device state callback removed.
        closeDevice(o);
        openedStates.remove(o);

        if(openedStates.isEmpty() ){
            if(usbReceiver != null) {
                context.unregisterReceiver(usbReceiver);
                usbReceiver = null;
            }
            // Example with [A, B]: cnt_s 0 removes A and cnt_s returns to 0, then B is removed,
            // and the empty list ends the loop.
            for(int cnt_s = 0; cnt_s < deviceStateCallbacks.size(); cnt_s++){
                UsbDeviceStateCallback tempState = deviceStateCallbacks.get(cnt_s);
                for(int cnt_d = 0; cnt_d < deviceStateCallbacks.size(); cnt_d++){
                    if(deviceStateCallbacks.get(cnt_d).equals(tempState)){
                        deviceStateCallbacks.remove(cnt_d);
                        // The next callback moved into this index.
                        cnt_s--;
                        break;
                    }
                }
            }
        }else{
            Log.d(tag, "It ended normally. However UsbCdcControl is still in use.");
        }
    }

    // Accessors used by the receiver and the response reader
    public static void findDeviceForUsbControl(UsbCdcDevice device){
        device.findDevice();
    }

    public static boolean isSupportedDeviceForUsbControl(UsbCdcDevice device, UsbDevice usbDevice){
        return device.isSupportedDevice(usbDevice);
    }

    public static UsbDeviceConnection getConnection(UsbCdcDevice device){
        return device.connection;
    }

    public static UsbEndpoint getInEndpoint(UsbCdcDevice device){
        return device.inEndpoint;
    }

    public static String getTag(UsbCdcDevice device){
        return device.tag;
    }

    public static UsbDevice getUsbDevice(UsbCdcDevice device){
        return device.usbDevice;
    }

    public static UsbManager getUsbManager(UsbCdcDevice device){
        return device.usbManager;
    }

    public static boolean initDeviceForUsbControl(UsbCdcDevice device){
        return device.initialize();
    }
}
