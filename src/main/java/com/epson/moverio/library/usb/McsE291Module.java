package com.epson.moverio.library.usb;

/**
 * Chosen by start for the MCS-E291 bridge. It holds nothing, so release does nothing.
 */
public class McsE291Module extends DeviceModule {
	public McsE291Module(UvcVideoStream stream) {
	}

	@Override
	public void release() {
	}
}
