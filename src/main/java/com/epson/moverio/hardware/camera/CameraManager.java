/*
 * Opens, closes and releases the device camera through a CameraController built at construction,
 * and picks its behaviour from DeviceInfo.getDeviceType(). On an "Interface" device, open() stores
 * the caller's callbacks and surface on the controller's UVC device. It then either opens that
 * device at once, when USB permission is already held, or requests permission and leaves the open
 * to the grant. The static UvcCamera.openStates map records, per controller, which of those
 * happened. close() shuts the UVC device and finalizes the CameraDevice, while release() frees the
 * recorder and camera and flags the controller so that any later open() throws; a released manager
 * must be replaced by a new one.
 */
package com.epson.moverio.hardware.camera;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.system.DeviceInfo;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;

/**
 * カメラ系のユーティリティ機能を提供します。
 * <p>
 * このクラスでは、カメラデバイスを開く、閉じる、解放することができます。
 */
public class CameraManager {
    /**
     * Every open, close and release below goes through this controller and its uvcDevice, so both
     * constructors must build it from the same context they store.
     */
    public CameraController camera = null;
    public Context context;

    /**
     * CameraManager(カメラマネージャー)オブジェクトを作成します。
     * @param context プロセス実行環境
     */
    public CameraManager(Context context) {

        this.context = context;
        camera = new CameraController(this.context);
    }

    /**
     * CameraManager(カメラマネージャー)オブジェクトを作成します。<br>
     * 権限承認の結果はPermissionGrantResultCallbackで通知されます。
     * @param context プロセス実行環境
     * @param callback 権限承認のコールバック
     */
    public CameraManager(Context context, PermissionGrantResultCallback callback) {

        this.context = context;
        // The permission callback is handed only to the controller; this class never invokes it
        // itself.
        camera = new CameraController(this.context, callback);
    }
    /**
     * このデバイスでCameraManager(カメラマネージャー)が使用できるかどうかを確認します。
     * @return      true: 使用できる<br>false: 使用できない
     */
    public boolean isCameraManagerSupported() {
        // open() tests the same condition on "Interface" devices, but throws instead of returning
        // false.
        return camera.isSupportedDevice();
    }

    /**
     * デバイスのカメラを開きます。
     * @param state     撮影状態変化のコールバックインタフェース
     * @param data      撮影データのコールバックインタフェース
     * @param sv        プレビュー画面のView。コールバックによる描画をする場合はnull。
     * @return           カメラ制御インスタンス
     * @throws IOException 初期化失敗時
     * @deprecated use {@link #open(CaptureStateCallback2, CaptureDataCallback, SurfaceHolder)} instead
     */
    @Deprecated
    public CameraDevice open(CaptureStateCallback state, CaptureDataCallback data, SurfaceHolder sv) throws IOException {
        // "Standalone" does no setup and still returns a CameraDevice, and "Interface" opens the
        // UVC camera. Any other value, including "Unknown", throws, even though close() and
        // release() accept "Unknown".
        String modelName = DeviceInfo.getDeviceType();

        // This deprecated form fails only when all three arguments are null, so state may be null
        // as long as data or sv is set.
        if (state == null && data == null && sv == null) {
            Log.e(this.camera.tag, "Argument error." + "(" + state + "," + data + "," + sv + ")");
            throw new IOException();
        }

        switch (modelName) {
            case "Standalone":
                break;
            case "Interface": {
                // release() sets ready to true, so an instance that has been released can never be
                // opened again.
                if (this.camera.ready == true) {
                    throw new IOException("Already released. Must create new instance.");
                } else if(this.camera.isSupportedDevice() == false){
                    throw new IOException("CameraManager unsupported model.");
                } else {
                    UvcCamera uvcDevice = this.camera.uvcDevice;
                    Log.d(uvcDevice.logTag, "openUvcDevice2()");
                    // This is the broadcast that the USB permission request reports back on.
                    // setPackage limits its delivery to this app, and the extra marks the request
                    // as the "uvc" kind.
                    Intent intent = new Intent("com.android.example.USB_PERMISSION");
                    intent.setPackage(uvcDevice.context.getPackageName());
                    intent.putExtra("request_permission_type", "uvc");
                    // Apps targeting Android 12 or later must state the mutability of the PendingIntent
                    int flags = uvcDevice.context.getApplicationInfo().targetSdkVersion >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(uvcDevice.context, 0, intent, flags);
                    if (state == null && data == null && sv == null) {
                        Log.e(uvcDevice.logTag, "Argument error.(" + state + "," + data + "," + sv + ")");
                        throw new IOException("Argument error.(" + state + "," + data + "," + sv + ")");
                    }
                    // A non-null uvcCamera means the device is already open. An openStates entry
                    // of {true, false} is added if none exists, and then the call fails rather
                    // than opening twice.
                    if (uvcDevice.uvcCamera != null) {
                        if (UvcCamera.openStates.get(this.camera) == null) {
                            UvcCamera.openStates.put(this.camera, new Boolean[]{true, false});
                        }
                        Log.w(uvcDevice.logTag, "Already opened.");
                        throw new IOException("Already opened.");
                    }
                    // The callbacks and surface are stored before any open or permission request,
                    // so they are in place whether the device opens here or later after the grant.
                    uvcDevice.stateCallback = state;
                    uvcDevice.captureDataCallback = data;
                    uvcDevice.surfaceHolder = sv;
                    uvcDevice.refreshDevice();
                    // usbDevice is checked right after refreshDevice(); null means no device was
                    // found, and the call ends with an IOException.
                    if (uvcDevice.usbDevice == null) {
                        Log.w(uvcDevice.logTag, "Moverio not found.");
                        throw new IOException("Moverio not found.");
                    }
                    // On API 28 and later, camera permission is requested if it is missing. The
                    // result is not awaited, so the code goes on to the USB permission step in any
                    // case.
                    if (Build.VERSION.SDK_INT >= 28 && !uvcDevice.hasCameraPermission()) {
                        uvcDevice.requestCameraPermission();
                    }
                    // With permission held, openDevice() runs now and the entry becomes {true,
                    // false}. Without it, a permission request is sent and the entry becomes
                    // {false, true}, marking the open as pending.
                    if (uvcDevice.usbManager.hasPermission(uvcDevice.usbDevice)) {
                        if (!uvcDevice.openDevice()) {
                            throw new IOException("Initialize failure.");
                        }
                        UvcCamera.openStates.put(this.camera, new Boolean[]{true, false});
                    } else {
                        // The device is opened once the USB permission is granted
                        uvcDevice.usbManager.requestPermission(uvcDevice.usbDevice, permissionIntent);
                        UvcCamera.openStates.put(this.camera, new Boolean[]{false, true});
                    }
                }
                break;
            }
            default: {
                Log.w(this.camera.tag, "Unknown model.");
                throw new IOException();
            }
        }

        // The CameraDevice shares this controller. In the pending-permission case it is returned
        // before the UVC device has actually been opened.
        return new CameraDevice(this.camera.context, state, data, sv, camera);
    }


    /**
     * デバイスのカメラを開きます。
     * @param state     撮影状態変化のコールバックインタフェース
     * @param data      撮影データのコールバックインタフェース
     * @param sv        プレビュー画面のView。コールバックによる描画をする場合はnull。
     * @return          カメラ制御インスタンス
     * @throws IOException 初期化失敗時
     */
    public CameraDevice open(CaptureStateCallback2 state, CaptureDataCallback data, SurfaceHolder sv) throws IOException {
        final String modelName = DeviceInfo.getDeviceType();
        // Unlike the deprecated overload, state is mandatory here, while data and sv may be null.
        if (state == null) {
            Log.e(this.camera.tag, "Argument error. CaptureStateCallback2 is null.");
            throw new IOException();
        }

        switch (modelName) {
            case "Standalone":
                break;
            case "Interface":
                if (this.camera.ready == true) {
                    throw new IOException("Already released. Must create new instance.");
                } else if(this.camera.isSupportedDevice() == false){
                    throw new IOException("CameraManager unsupported model.");
                } else {
                    UvcCamera uvcDevice = this.camera.uvcDevice;
                    Log.d(uvcDevice.logTag, "openUvcDevice2()");
                    Intent intent = new Intent("com.android.example.USB_PERMISSION");
                    intent.setPackage(uvcDevice.context.getPackageName());
                    intent.putExtra("request_permission_type", "uvc");
                    // Apps targeting Android 12 or later must state the mutability of the PendingIntent
                    int flags = uvcDevice.context.getApplicationInfo().targetSdkVersion >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                    PendingIntent permissionIntent = PendingIntent.getBroadcast(uvcDevice.context, 0, intent, flags);
                    if (uvcDevice.uvcCamera != null) {
                        if (UvcCamera.openStates.get(this.camera) == null) {
                            UvcCamera.openStates.put(this.camera, new Boolean[]{true, false});
                        }
                        Log.w(uvcDevice.logTag, "Already opened.");
                        throw new IOException("Already opened.");
                    }
                    // This overload fills stateCallback2 and leaves stateCallback as it was.
                    uvcDevice.stateCallback2 = state;
                    uvcDevice.captureDataCallback = data;
                    uvcDevice.surfaceHolder = sv;
                    uvcDevice.refreshDevice();
                    if (uvcDevice.usbDevice == null) {
                        Log.w(uvcDevice.logTag, "Moverio not found.");
                        throw new IOException("Moverio not found.");
                    }
                    if (Build.VERSION.SDK_INT >= 28 && !uvcDevice.hasCameraPermission()) {
                        uvcDevice.requestCameraPermission();
                    }
                    if (uvcDevice.usbManager.hasPermission(uvcDevice.usbDevice)) {
                        if (!uvcDevice.openDevice()) {
                            throw new IOException("Initialize failure.");
                        }
                        UvcCamera.openStates.put(this.camera, new Boolean[]{true, false});
                    } else {
                        // The device is opened once the USB permission is granted
                        uvcDevice.usbManager.requestPermission(uvcDevice.usbDevice, permissionIntent);
                        UvcCamera.openStates.put(this.camera, new Boolean[]{false, true});
                    }
                }
                break;
            default: {
                Log.w(this.camera.tag, "Unknown model.");
                throw new IOException();
            }
        }

        return new CameraDevice(this.camera.context, state, data, sv, camera);
    }

    /**
     * デバイスのカメラを閉じます。
     * @param cd 閉じるカメラデバイス
     */
    public void close(CameraDevice cd) {
        String modelName = DeviceInfo.getDeviceType();

        // A null device is only logged; close() never throws to the caller.
        if (cd == null) {
            Log.e(this.camera.tag, "Argument error." + "(" + cd + ")");
        } else {
            switch (modelName) {
                case "Standalone":
                    break;
                case "Interface":
                // "Unknown" is handled like "Interface" here, even though open() rejects it.
                case "Unknown":
                    // Any Throwable is caught and printed, so if closeUvcDevice() throws,
                    // cd.finalize() is skipped for that call.
                    try {
                        this.camera.uvcDevice.closeUvcDevice(this.camera, false);
                        cd.finalize();
                    } catch (Throwable throwable) {
                        throwable.printStackTrace();
                    }
                    break;
                default: {
                    Log.w(this.camera.tag, "Unknown model.");
                }
            }
        }
    }

    /**
     * カメラのリソースを解放します。<br>
     * 解放後はこのインスタンスでopenできません。新たにインスタンスを作成してください。
     */
    public void release() {
        String modelName = DeviceInfo.getDeviceType();

        switch (modelName) {
            case "Standalone":
                break;
            case "Interface":
            case "Unknown":
                // The recorder is released before the camera. ready is then set to true, so open()
                // afterwards throws "Already released".
                this.camera.uvcDevice.releaseVideoRecorder(this.camera.uvcDevice);
                this.camera.uvcDevice.releaseCamera(this.camera);
                this.camera.ready = true;
                break;
            default: {
                Log.w(this.camera.tag, "Unknown model.");
            }
        }
    }
}
