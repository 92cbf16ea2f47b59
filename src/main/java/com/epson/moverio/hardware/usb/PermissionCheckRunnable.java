/*
 * Runs on the main thread once CheckTimerTask posts it, and stops the owner's recording when
 * storage for the task's file is low or the recording has run longer than two hours.
 */
package com.epson.moverio.hardware.usb;

/** 録画を停止する可否をチェックするRunnable */
public class PermissionCheckRunnable implements Runnable {
    public final CheckTimerTask task;
    public PermissionCheckRunnable(CheckTimerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // 7200000ms = 2時間
        if(UvcCamera.checkStorageLow(task.owner, task.file) || 7200000L < (System.currentTimeMillis() - UvcCamera.getRecordStartTime(task.owner))) {
            task.owner.stopRecord(false);
        }
    }
}
