/*
 * Holds an opened USB device handle and a UvcCameraControl over its VIDEO stream interface;
 * CameraManager sets active and stops the stream on release.
 */
package com.epson.moverio.library;

import com.epson.moverio.library.usb.StreamType;
import com.epson.moverio.library.usb.UsbDeviceHandle;
import com.epson.moverio.library.usb.UsbStreamInterface;
import com.epson.moverio.library.usb.UvcVideoStream;

public class CameraSession{

    public boolean active = false;

    public UsbDeviceHandle device;
    public UvcCameraControl stream;

    public CameraSession(UsbDeviceHandle device){
        this.device = device;
        for (UsbStreamInterface iface :
                device.interfaces) {
            // With several VIDEO interfaces the last one is used; with none, stream stays null.
            if(iface.getType().equals(StreamType.VIDEO)){
                stream = new UvcCameraControl(this, (UvcVideoStream) iface);
            }
        }
    }
}
