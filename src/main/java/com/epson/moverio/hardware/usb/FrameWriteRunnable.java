/*
 * Runnable that delivers one captured frame for the callback's camera and then marks that camera
 * ready again.
 */
package com.epson.moverio.hardware.usb;

/** フレームを渡してから準備完了状態に戻すRunnable */
public class FrameWriteRunnable implements Runnable {
    public final UvcCamera.FrameCallback owner;
    public final byte[] data;
    public final long timestamp;
    public final int size;

    public FrameWriteRunnable(UvcCamera.FrameCallback owner, byte[] data, long timestamp, int size) {
        this.owner = owner;
        this.data = data;
        this.timestamp = timestamp;
        this.size = size;
    }

    @Override
    public void run() {
        UvcCamera.deliverFrame(owner.camera, data, timestamp, size);
        // Set only after deliverFrame returns, so the camera is not flagged ready for another
        // frame while this one is still being handed over.
        UvcCamera.setFrameReady(owner.camera, true);
    }
}
