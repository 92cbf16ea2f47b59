/*
 * Stand-in for the host's answer to a USB permission request for the headset's devices: a
 * Robolectric shadow of UsbManager that hands the request to the attached Headset, which grants,
 * denies or holds it and then sends the permission broadcast as the host does.
 */
package standin;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowHeadsetUsbManager extends ShadowUsbManager {

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        Headset headset = Headset.of(device);
        if (headset != null) {
            headset.requestPermission(device, pendingIntent);
        }
    }
}
