/*
 * Runs on the main thread after a StateCheckTask posts it. It reads the monitor's headset state
 * and, when the state differs from the last stored value, dispatches only to the callbacks
 * registered under that monitor's owner.
 */
package com.epson.moverio.system;

import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

/**
 * Notify headset state to client.
 *
 */
public class HeadsetStateNotifier implements Runnable {
	public final HeadsetStateMonitor.StateCheckTask task;

	/**
	 * @param task the task whose monitor is checked.
	 */
	public HeadsetStateNotifier(HeadsetStateMonitor.StateCheckTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		int state = task.monitor.getHeadsetState();

		// The stored value is updated on every run, changed or not, so a repeated state fires only
		// once. Raw states 0, 1, 2, 4 and 5 pass silently, while a value matching neither constant
		// nor those states is logged.
		if (HeadsetStateMonitor.getLastHeadsetState(task.monitor) != state) {
			switch (state) {
			case DeviceManager.HEADSET_STATE_DISPLAYING:
				for(Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : HeadsetStateMonitor.callbacksByOwner.entrySet()) {
					if(HeadsetStateMonitor.getOwner(task.monitor).equals(entry.getKey())) {
						for(int iter = 0; iter < entry.getValue().size(); iter++) {
							entry.getValue().get(iter).onHeadsetDisplaying();
						}
					}
				}
				break;
			case DeviceManager.HEADSET_STATE_TEMPERATURE_ERROR:
				for(Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : HeadsetStateMonitor.callbacksByOwner.entrySet()) {
					if(HeadsetStateMonitor.getOwner(task.monitor).equals(entry.getKey())) {
						for(int iter = 0; iter < entry.getValue().size(); iter++) {
							entry.getValue().get(iter).onHeadsetTemperatureError();
						}
					}
				}
				break;
			case 0:
			case 1:
			case 2:
			case 4:
			case 5:
				break;
			default:
				Log.w(HeadsetStateMonitor.getTag(task.monitor), "Unknown headset state. #" + state);
				break;
			}
		}

		HeadsetStateMonitor.setLastHeadsetState(task.monitor, state);
	}
}
