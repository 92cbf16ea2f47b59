/*
 * Stand-in for the transfers on a connection to one of the headset's USB devices: a Robolectric
 * shadow of UsbDeviceConnection that routes control and bulk transfers to the attached Headset,
 * which answers them from its own state.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowHeadsetUsbDeviceConnection extends ShadowUsbDeviceConnection {

    @RealObject
    private UsbDeviceConnection realConnection;

    private Headset headset() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return Headset.of(device);
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        // The interface and force flag are ignored here; only a found headset decides the result.
        return headset() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return headset() != null;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        Headset headset = headset();
        // The timeout is dropped here, unlike Android, which ends the transfer when it runs out.
        return headset == null ? -1 : headset.control(requestType, request, value, index, buffer, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        Headset headset = headset();
        if (headset == null) {
            return -1;
        }
        if ((endpoint.getAddress() & 0x80) != 0) {
            return headset.read(endpoint.getAddress(), buffer, length, timeout);
        }
        return headset.write(endpoint.getAddress(), buffer, length);
    }
}
