/*
 * Dialog button handler that, on any click, asks the controller to request its permission names if
 * needed, passing the fixed value 4147; the dialog and button index are ignored.
 */
package com.epson.moverio.hardware.usb;

import android.content.DialogInterface;

public class PermissionClickListener implements DialogInterface.OnClickListener {

    public final UsbAudioGainControl controller;

    public PermissionClickListener(UsbAudioGainControl controller) {
        this.controller = controller;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        UsbAudioGainControl.requestPermissionsIfNeeded(
                controller,
                UsbAudioGainControl.getPermissionNames(controller),
                4147);
    }
}
