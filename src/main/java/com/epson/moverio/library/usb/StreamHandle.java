package com.epson.moverio.library.usb;

import java.util.List;

/**
 * Audio-class stream interface of a USB device, beside the video stream UvcVideoStream.
 */
public class StreamHandle extends UsbStreamInterface implements NativeHandle {

	/** Audio-class unit types. */
	public enum UnitType {
		InputTerminal,
		FeatureUnit
	}

	/** One entry of the stream's table: a sample rate, or a channel setting, and its code. */
	public static class Entry {
		public int key;
		public int value;

		public Entry(LittleEndianBuffer buffer) {
			key = buffer.buffer.getInt();
			value = buffer.buffer.getInt();
		}
	}

	/** The native handle of the stream. */
	public long handle;
	public boolean rateKnown;
	public int rate;
	public List<Entry> rateEntries;
	public List<Entry> channelEntries;

	public StreamHandle(UsbDeviceHandle device, int interfaceNumber) {
		super(device, interfaceNumber);
	}

	@Override
	public StreamType getType() {
		return StreamType.AUDIO;
	}

	@Override
	public void openNative(long[] pResponse, long deviceHandle, int interfaceNumber) throws UsbException {
		UsbJNI.checkError(UsbJNI.n800(pResponse, deviceHandle, 0L, interfaceNumber));
		handle = pResponse[0];
	}

	@Override
	public void start() throws UsbException {
		UsbJNI.checkError(UsbJNI.n802(nativeHandle));
	}

	@Override
	public void stop() {
		UsbJNI.n803(nativeHandle);
	}

	@Override
	public void closeNative(long handle) {
		UsbJNI.n801(handle);
	}

	/**
	 * Ends reading the stream's table: the rate of its first entry is the stream's rate.
	 */
	public void finish() {
		if (rateEntries != null && !rateEntries.isEmpty()) {
			rate = rateEntries.get(0).key;
			rateKnown = true;
		}
	}
}
