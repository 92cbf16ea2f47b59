/*
 * Base for device modules; UvcVideoStream.stop calls release before dropping one.
 */
package com.epson.moverio.library.usb;

public abstract class DeviceModule {
	public abstract void release();
}
