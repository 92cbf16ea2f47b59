/*
 * Lazily builds a process-wide CameraManager bound to the shared UsbDeviceManager. When no device
 * manager exists yet, it creates one after a native check and a lookup of the system UsbManager.
 * openSession opens a device by vid/pid and returns the same CameraSession until release clears
 * it. release stops the active session's stream and releases all devices, and finalize calls
 * release.
 */
package com.epson.moverio.library;

import android.content.Context;
import android.content.ContextWrapper;
import android.hardware.usb.UsbManager;

import com.epson.moverio.library.usb.CodecUtil;
import com.epson.moverio.library.usb.StreamType;
import com.epson.moverio.library.usb.UsbDeviceHandle;
import com.epson.moverio.library.usb.UsbDeviceManager;
import com.epson.moverio.library.usb.UsbError;
import com.epson.moverio.library.usb.UsbException;
import com.epson.moverio.library.usb.UsbJNI;

public class CameraManager {

    static public CameraManager getInstance(Context context) throws LibraryException{

        // A cached instance is returned without using the context, so later calls get the first
        // manager whatever context they pass.
        CameraManager ret = instance;
        if (ret != null) {
            return ret;
        }
        try {
            UsbDeviceManager manager = UsbDeviceManager.instance;
            // Create the shared USB device manager on first use.
            if (manager == null) {
                // The native call's result goes through checkError before the service lookup and
                // device manager creation.
                UsbJNI.checkError(UsbJNI.n001(context));
                UsbManager usbService = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbService == null) {
                    // A missing USB system service is thrown as USB_SERVICE_NOT_AVAILABLE and
                    // wrapped in LibraryException by the catch below.
                    throw new UsbException(UsbError.USB_SERVICE_NOT_AVAILABLE);
                }
                UsbDeviceManager.instance = new UsbDeviceManager(context, usbService, false);
                manager = UsbDeviceManager.instance;
            }
            // Runs each time a new CameraManager is built, including when the device manager
            // already existed.
            manager.supportedTypes.add(StreamType.AUDIO);
            ret = new CameraManager();
            instance = ret;

            ret.usbManager = manager;

        } catch (UsbException e){
            throw new LibraryException(e);
        }
        return ret;
    }

    public static CameraManager instance;

    public UsbDeviceManager usbManager = null;

    public CameraSession session;

    @Override
    public void finalize(){
        release();
    }

    public void release() {
        // The session stream is stopped before the devices are released.
        CameraSession current = session;
        if(current != null){
            // Only an active session's stream is stopped and its listener cleared; an inactive
            // session is just dropped.
            if(current.active){
                current.active = false;
                UvcCameraControl stream = current.stream;
                if (stream != null) {
                    stream.stop();
                    stream.listener = null;
                }
            }
            session = null;
        }
        // Runs whether or not a session existed.
        usbManager.releaseAll();
    }

    public CameraSession openSession(ContextWrapper context, long vidPid) throws LibraryException{
        // A second call returns the existing session and ignores the new context and vidPid.
        if(session != null){
            return session;
        }
        UsbDeviceHandle handle;
        try {
            handle = usbManager.openDevice(context, vidPid, new UsbListenerAdapter(this));
        } catch (UsbException e) {
            throw new LibraryException(e);
        }
        // Assigned only after openDevice succeeds, so a failed open leaves session null and a
        // later call tries again.
        session = new CameraSession(handle);
        session.active = true;
        return session;
    }

    public static boolean libraryLoaded = false;

    public CameraManager(){
        // initLibrary runs only if the static libraryLoaded flag is already true when the instance
        // is built.
        if(libraryLoaded) {
            CodecUtil.initLibrary();
        }
    }

}
