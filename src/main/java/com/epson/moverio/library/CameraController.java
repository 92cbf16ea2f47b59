/*
 * Connects UsbAudioCapture to a ResultListener. open stores the listener and starts capture with
 * an inner Callback. The Callback wraps each buffer in a RequestToken and converts errors between
 * UsbException and LibraryException by matching ErrorCode and UsbError names. close stops capture
 * by clearing running, setting state to -1, interrupting and joining the recording thread, then
 * releasing the capture.
 */
package com.epson.moverio.library;

import com.epson.moverio.library.usb.UsbAudioCapture;
import com.epson.moverio.library.usb.UsbException;

/**
 * Wraps a USB capture device and forwards its results to a listener.
 */
public class CameraController {

    public static final class RequestToken {

        public RequestToken(UsbAudioCapture.AudioBuffer buffer) {
        }

    }

    public interface ResultListener {
        void onResult(RequestToken token) throws LibraryException;

        void onError(Throwable error);
    }

    public UsbAudioCapture audioCapture;

    /** Listener that receive various processes result. */
    public ResultListener resultListener;

    public CameraController() throws LibraryException {
        try {
            // A failure to create the capture is thrown as a LibraryException carrying the
            // name-matched ErrorCode.
            audioCapture = new UsbAudioCapture();
        } catch(UsbException e) {
            throw new LibraryException(e);
        }
    }

    public void close() {
        // Stop the capture thread before releasing the device.
        UsbAudioCapture capture = audioCapture;
        capture.running = false;
        capture.state = -1;
        Thread thread = capture.recordingThread;
        // With no recording thread, close goes straight to release.
        if (thread != null) {
            thread.interrupt();
            try {
                // Waits for the thread to end before release runs; any exception from join,
                // including interruption, is dropped.
                capture.recordingThread.join();
            } catch (Exception e) {
                // ignored
            }
            capture.recordingThread = null;
        }
        capture.release();
    }

    /**
     * The listener is stored before start, since Callback reads it and may be called as soon as
     * capture starts.
     */
    public void open(int sampleRate, int channelCount, int bitsPerSample, ResultListener listener) throws LibraryException {
        try {
            this.resultListener = listener;
            audioCapture.start(sampleRate, channelCount, bitsPerSample, new Callback());
        } catch(UsbException e) {
            throw new LibraryException(e);
        }
    }

    public class Callback implements UsbAudioCapture.AudioListener {
        public void onError(Throwable error) {
            if (error instanceof UsbException) {
                UsbException e = (UsbException)error;
                // The USB code is mapped by name, so a UsbError with no ErrorCode of the same name
                // reaches the listener as UNKNOWN_ERROR.
                LibraryException ex = new LibraryException(ErrorCode.fromUsbError(e.errorCode));
                resultListener.onError(ex);
            } else {
                resultListener.onError(error);
            }
        }
        public void onBuffer(UsbAudioCapture.AudioBuffer buf) throws UsbException {
            RequestToken token = new RequestToken(buf);
            try {
                resultListener.onResult(token);
            } catch(LibraryException e) {
                // A listener failure goes back to the capture as a UsbException built from the
                // UsbError named like its ErrorCode, or from UNKNOWN_ERROR when no such name
                // exists.
                throw new UsbException(ErrorCode.toUsbError(e.error));
            }
        }
    }
}
