/*
 * Timer task that moves each run onto the main thread: it builds a Handler on the main looper of
 * the owner camera's context and posts a PermissionCheckRunnable holding this task, which reads
 * owner and file there.
 */
package com.epson.moverio.hardware.usb;

import android.os.Handler;

import java.io.File;
import java.util.TimerTask;

/** 録画を停止するかどうかをメインスレッドで確認させるタイマーTask */
public class CheckTimerTask extends TimerTask {
    public final UvcCamera owner;
    public final File file;
    public CheckTimerTask(UvcCamera owner, File file) {
        this.owner = owner;
        this.file = file;
    }
    @Override
    public void run() {
        final Handler handler = new Handler(UvcCamera.getContext(owner).getMainLooper());
        handler.post(new PermissionCheckRunnable(this));
    }
}
