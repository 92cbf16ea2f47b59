package com.epson.moverio.library;

import com.epson.moverio.library.usb.UsbException;
import com.epson.moverio.library.usb.UsbRecorder;

/**
 * A {@code CameraConnection} object records the video stream of a camera through a {@link UsbRecorder}.
 */
public class CameraConnection{

	
	public UsbRecorder recorder;
	
	
	public CameraConnection(UvcCameraControl camera, CameraController controller) throws LibraryException {
		super();
		// A null camera is rejected here, before any recorder is built.
		if (camera == null) {
			throw new IllegalArgumentException();
		}
		try {
			// A null controller is allowed; the recorder then receives null in place of a USB
			// device.
			this.recorder = new UsbRecorder(camera.device, controller == null ? null : controller.audioCapture);
			// A fixed bitrate is applied right after creation. A failure here is wrapped like a
			// failure of the constructor.
			recorder.setBitrate(5000000);
		} catch (UsbException e) {
			throw new LibraryException(e);
		}
	}
	
	
	/**
	 * Starts the recorder, once its file and frame rate limit are set.
	 * 
	 * @throws LibraryException
	 * 		if the recorder cannot be started.
	 * 
	 */
	public void start() throws LibraryException {
		try {
			recorder.start();
		} catch (UsbException e) {
			throw new LibraryException(e);
		}
	}
	
	/**
	 * Sets the frame rate limit of the recorder.
	 * 
	 * @param framerate
	 * 		the frame rate limit.
	 * 
	 * @throws LibraryException
	 *		if the frame rate limit cannot be set.
	 * 
	 */
	public void setFrameRateLimit(int framerate) throws LibraryException {
		try {
			recorder.setFrameRateLimit(framerate);
		} catch (UsbException e) {
			throw new LibraryException(e);
		}
	}
	
	/**
	 * Passes the specified string to the recorder.
	 * 
	 * @param command
	 * 		the string to pass to the recorder.
	 * 
	 * @throws LibraryException
	 * 		when the recorder rejects it.
	 * 
	 */
	public void openFile(String path) throws LibraryException {
		try {
			// The string is handed to the recorder's openFile unchanged.
			recorder.openFile(path);
		} catch (UsbException e) {
			throw new LibraryException(e);
		}
	}

}
