package com.epson.moverio.library.usb;

/**
 * Chosen by start for an idle handle. It holds nothing, so release does nothing.
 */
public class FcbModule extends DeviceModule {
	public FcbModule(UvcVideoStream stream) {
	}

	@Override
	public void release() {
	}
}
