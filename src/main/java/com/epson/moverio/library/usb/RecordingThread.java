/*
 * Starts an AudioRecord on a background thread and polls it with non-blocking reads until the
 * first bytes arrive. It then sets the owner's started flag under the shared lock. The lock is
 * passed in, so any reader of owner.started must synchronize on that same object to see the write.
 */
package com.epson.moverio.library.usb;

import android.media.AudioRecord;

/*
* Recording background thread.
* Starts recording and marks the owner as started once the first data has been read.
*/
public class RecordingThread extends Thread {
    public final UsbAudioCapture owner;
    public final AudioRecord recorder;
    public final Object lock;

    public RecordingThread(UsbAudioCapture owner, AudioRecord recorder, Object lock) {
        this.owner = owner;
        this.recorder = recorder;
        this.lock = lock;
    }

    @Override
    public void run() {
        // The scratch buffer takes the owner's bufferSize, and each read asks for exactly that
        // many bytes. The data is discarded; only whether any arrived matters.
        byte[] tempBuffer = new byte[owner.bufferSize];
        recorder.startRecording();
        int count = 0;
        int readSize = 0;
        for (count = 0; count < 20; count++) {   // Max 200ms to wait.
            readSize = recorder.read(tempBuffer, 0, owner.bufferSize, AudioRecord.READ_NON_BLOCKING); 
            try {
                // The sleep runs after every read, including the successful one, and an interrupt
                // is swallowed, so the loop cannot be cut short that way.
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
            if (0 < readSize) {
                break;
            }
        }
        // If all 20 reads return 0 or a negative error, started is left untouched and the recorder
        // is not stopped here.
        if (0 < readSize) {                  
            synchronized (lock) {
                owner.started = true;
            }
        }
    }
}
