/*
 * Tracks a connected headset's attach state and display state and sends changes to registered
 * HeadsetStateCallback objects. Each constructor builds a DeviceInfo, copies its shared USB
 * helpers into static fields, and registers the monitor and the static listeners with them; the
 * second constructor also registers a permission callback. Callbacks are stored per monitor in a
 * static map keyed by owner. The static updateState notifies every owner's callbacks.
 * StateCheckTask posts a HeadsetStateNotifier to the main-looper handler, which notifies only this
 * monitor's callbacks. State queries and sendCommand succeed only on an interface-type device
 * whose CDC link this monitor has opened.
 */
package com.epson.moverio.system;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbCdcDevice;
import com.epson.moverio.hardware.usb.UsbDeviceStateCallback;
import com.epson.moverio.hardware.usb.UsbHidControl;
import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

/**
 * Monitor Headset State.<br>
 * In addition, it is also able to handle multiple Monitor. It varies in constructor.
 *
 * @see com.epson.moverio.system.HeadsetStateCallback (Headset State Callback Class)
 * @see com.epson.moverio.system.DeviceInfo
 * @see com.epson.moverio.util.PermissionGrantResultCallback
 */
public class HeadsetStateMonitor {
	/** {@link Context} for work. */
	public Context context = null;

	public final String tag = "f";

	/**
	 * These are copies of the helpers held by DeviceInfo. The static detectDeviceState and
	 * updateState read them, so at least one monitor must be constructed before either is called.
	 */
	public static UsbCdcDevice cdcDevice;
	public static UsbHidControl hidControl;
	public static UvcCamera uvcDevice;

	/** To communicate with the headset. */
	public DeviceInfo deviceInfo = null;

	public boolean ready = false;

	/** To register from a client. */
	public ArrayList<HeadsetStateCallback> callbacks = new ArrayList<HeadsetStateCallback>();
	/**
	 * The map is shared by all monitors. Each value is the same ArrayList object as that monitor's
	 * callbacks field, so later additions are visible through the map.
	 */
	public static ConcurrentHashMap<Object, ArrayList<HeadsetStateCallback>> callbacksByOwner
		= new ConcurrentHashMap<Object, ArrayList<HeadsetStateCallback>>();

	/** Key of this monitor's callbacks in {@link #callbacksByOwner}. */
	public Object owner = null;

	/** Listeners for USB device state changes. */
	public static UsbDeviceStateCallback cdcListener = new ManagerResetListener();
	public static UsbDeviceStateCallback hidListener = new DeviceResetListener();
	public static UsbDeviceStateCallback cameraListener = new SessionResetListener();

	/**
	 * HeadsetStateNotifier stores the last reading here and dispatches only when a new reading
	 * differs from it. The value starts at 0.
	 */
	public int lastHeadsetState = 0;
	/**
	 * Only updateState changes this shared attach state. Because it starts as UNKNOWN, the first
	 * call that detects ATTACHED or DETACHED always notifies.
	 */
	public static DeviceState currentState = DeviceState.DEVICE_STATE_UNKNOWN;
	private enum DeviceState {
		DEVICE_STATE_UNKNOWN,
		DEVICE_STATE_DETACHED,
		DEVICE_STATE_CHANGING,
		DEVICE_STATE_ATTACHED
	}

	public Handler handler = null;
	public Timer timer = null;

	/**
	 * Creates a {@link HeadsetStateMonitor}, use with context.
	 *
	 * @param context work {@link android.content.Context}.
	 */
	public HeadsetStateMonitor(Context context){
		this.context = context;
		deviceInfo = new DeviceInfo(this.context);

		cdcDevice = deviceInfo.getCdcDevice();
		hidControl = deviceInfo.getHidControl();
		uvcDevice = deviceInfo.getUvcDevice();

		cdcDevice.addDeviceStateCallback(cdcListener);
		hidControl.addDeviceStateCallback(hidListener);
		uvcDevice.registerDeviceStateCallback(cameraListener);

		cdcDevice.register(this);
		hidControl.registerClient(this);
		uvcDevice.registerUsbReceiver(this);

		this.handler = new Handler(this.context.getMainLooper());

		// HeadsetStateNotifier matches map keys against owner, so owner must be set before the
		// notifier runs. addCallback keys the map by this, which is the same object.
		owner = this;
		this.addCallback(new HeadsetDetachCallback(this));
	}

	/**
	 * Creates a {@link HeadsetStateMonitor}, use with context and callback.
	 *
	 * @param context work {@link android.content.Context}.
	 * @param callback listen Headset State.
	 */
	public HeadsetStateMonitor(Context context, PermissionGrantResultCallback callback){
		this.context = context;
		deviceInfo = new DeviceInfo(this.context);

		cdcDevice = deviceInfo.getCdcDevice();
		hidControl = deviceInfo.getHidControl();
		uvcDevice = deviceInfo.getUvcDevice();

		cdcDevice.addDeviceStateCallback(cdcListener);
		hidControl.addDeviceStateCallback(hidListener);
		uvcDevice.registerDeviceStateCallback(cameraListener);

		cdcDevice.register(this);
		hidControl.registerClient(this);
		uvcDevice.registerUsbReceiver(this);

		cdcDevice.addPermissionCallback(this, callback);
		hidControl.addPermissionCallback(this, callback);
		uvcDevice.registerPermissionCallback(this, callback);

		this.handler = new Handler(this.context.getMainLooper());

		owner = this;
		this.addCallback(new HeadsetDetachCallback(this));
	}

	/**
	 * To check headset state. If the state change, Notify it.
	 *
	 */
	class StateCheckTask extends TimerTask {
		/** Outer monitor, used by {@link HeadsetStateNotifier}. */
		final HeadsetStateMonitor monitor = HeadsetStateMonitor.this;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void run() {
			// This runs on the Timer thread and does no device work itself. It hands a notifier to
			// the main-looper handler, so the state query and the callbacks run on the main
			// thread.
			HeadsetStateMonitor.this.handler.post(new HeadsetStateNotifier(this));
		}
	}

	/**
	 * get Headset state.
	 *
	 * @return Headset state.
	 */
	public int getHeadsetState(){
		switch(DeviceInfo.getDeviceType()) {
		case "Standalone":
			return -1;
		case "Interface":
			Integer[] params = null;

			String productName = DeviceInfo.getProductName();
			switch(productName) {
			case "BT-40":
			case "Debug device":
			case "BT-45C":
				int state = -1;
				params = new Integer[]{0, 1, 2, 3, 4, 5, 6};
				switch(DeviceInfo.getDeviceType()) {
				case "Standalone":
					state = -1;
					break;
				case "Interface":
					state = -1;

					if(cdcDevice.isOpened(this)) {
						String command = "getsystemstat";
						String result = cdcDevice.sendCommand(command);
						// Only a reply made entirely of digits, with an optional leading minus and
						// no NG 0 to NG 4 code, is parsed: "3" becomes 3, while "3 OK" leaves -1.
						// A digit string beyond int range passes the pattern, but Integer.parseInt
						// throws NumberFormatException on it.
						if (result != null && !result.contains("NG 0") && !result.contains("NG 1") && !result.contains("NG 2") && !result.contains("NG 3") && !result.contains("NG 4")
								&& Pattern.compile("^-?[0-9]+$").matcher(result).find()) {
							state = Integer.parseInt(result);
							if(!Arrays.asList(params).contains(state)){
								Log.w(tag, "Unknown brightness value.");
								state = -1;
							}
						}else{
							Log.w(tag, "\"" + command + "\"is failed. [" + result + "]");
						}
					}else{
						Log.e(tag, "Not execute DeviceManager#open yet.");
					}
					break;
				default:
					state = -1;
					Log.e(tag, "Unknown model.");
					break;
				}

				// Raw states 0, 1, 2, 4 and 5 collapse to the displaying constant. Raw 3 and 6,
				// and -1 from any failed or skipped path, are returned unchanged for the notifier
				// to compare.
				if (state == 0 ||
					1 == state ||
					2 == state ||
					4 == state ||
					5 == state) {
					// Treated as displaying.
					Log.w(tag, "Display state is #" + state + ". In the case of " + productName + ", to decide HEADSET_STATE_DISPLAYING.");
					return DeviceManager.HEADSET_STATE_DISPLAYING;
				} else {
					return state;
				}
			case "BT-30C":
			case "BT-35E":
				return -1;
			default:
				Log.w(tag, "Unknown product name.");
				return -1;
			}
		default:
			Log.e(tag, "Unknown model.");
			return -1;
		}
	}

	/**
	 * Check headset attached or detached.
	 *
	 */
	public static void updateState() {
		DeviceState newState = detectDeviceState();

		// Callbacks fire only on a change to ATTACHED or DETACHED, and they fire for every owner
		// in the map, not just one monitor. A change to CHANGING updates currentState without
		// notifying, so the sequence ATTACHED, CHANGING, ATTACHED fires onHeadsetAttached twice.
		if (newState != currentState) {
			currentState = newState;

			switch (currentState) {
			case DEVICE_STATE_ATTACHED:
				for(Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacksByOwner.entrySet()) {
					for(int iter = 0; iter < entry.getValue().size(); iter++) {
						entry.getValue().get(iter).onHeadsetAttached();
					}
				}
				break;
			case DEVICE_STATE_DETACHED:
				for(Map.Entry<Object, ArrayList<HeadsetStateCallback>> entry : callbacksByOwner.entrySet()) {
					for(int iter = 0; iter < entry.getValue().size(); iter++) {
						entry.getValue().get(iter).onHeadsetDetached();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The communication method to the headset.
	 *
	 * @param command Command as a string type.
	 * @return Get a result of the command as a string type.
	 */
	public final String sendCommand(String command){
		// A reply is returned only on an interface-type device whose CDC link this monitor opened,
		// and only when it is non-null and free of NG 0 to NG 4 codes. Every other path,
		// standalone included, returns null. No numeric check is applied.
		switch(DeviceInfo.getDeviceType()) {
		case "Standalone":
			break;
		case "Interface":
			if(cdcDevice.isOpened(this)) {
				String result = cdcDevice.sendCommand(command);
				if (result != null && !result.contains("NG 0") && !result.contains("NG 1") && !result.contains("NG 2") && !result.contains("NG 3") && !result.contains("NG 4")) {
					return result;
				}else{
					Log.w(tag, "\"" + command + "\"is failed. [" + result + "]");
				}
			}else{
				Log.e(tag, "Not execute DeviceManager#open yet.");
			}
			break;
		default:
			Log.e(tag, "Unknown model.");
			break;
		}

		return null;
	}

	public static Object getOwner(HeadsetStateMonitor self) {
		return self.owner;
	}

	public static String getTag(HeadsetStateMonitor self) {
		return self.tag;
	}

	public static Handler getHandler(HeadsetStateMonitor self) {
		return self.handler;
	}

	public static int getLastHeadsetState(HeadsetStateMonitor self) {
		return self.lastHeadsetState;
	}

	public static int setLastHeadsetState(HeadsetStateMonitor self, int state) {
		self.lastHeadsetState = state;
		return state;
	}

	/**
	 * Add headset State Callback.
	 *
	 * @param callback {@link com.epson.moverio.system.HeadsetStateCallback} ( Headset State Callback Class )
	 */
	public void addCallback(HeadsetStateCallback callback){
		// Null callbacks and duplicates within this monitor's list are rejected with a warning.
		// The same callback can still be added to two monitors, and then updateState fires it once
		// per monitor.
		if(callback == null) {
			Log.w(tag, "Cannot register HeadsetStateCallback. This is null.");
			return;
		}
		if(callbacks.contains(callback)){
			Log.w(tag, "Already register stateCallback.");
			return;
		}

		callbacks.add(callback);
		callbacksByOwner.put(this, callbacks);
	}

	/**
	 * Detect model, and Check supported model. However, Cannot confirm connection.
	 *
	 * @return Supported productCode = true	Not supported productCode = false
	 */
	public boolean isHeadsetSupported(){
		// Standalone devices return false. Only the five listed model names return true; any other
		// name, including "Unknown" from getProductName, is logged and rejected.
		switch(DeviceInfo.getDeviceType()) {
		case "Standalone":
			return false;
		case "Interface":
			switch (DeviceInfo.getProductName()) {
			case "BT-30C":
			case "BT-35E":
			case "BT-40":
			case "BT-45C":
			case "Debug device":
				return true;
			default:
				Log.w(tag, "Unknown product name.");
				return false;
			}
		default:
			Log.e(tag, "Unknown model.");
			return false;
		}
	}

	/**
	 * Determines the attach state from the USB interfaces used by the current product.
	 *
	 * @return Attached, detached, or changing while only some interfaces are present.
	 */
	public static DeviceState detectDeviceState() {
		DeviceState state = DeviceState.DEVICE_STATE_UNKNOWN;

		String product = DeviceInfo.getProductName();
		boolean isAttached = cdcDevice.isDevicePresent();
		// Three-interface models and unrecognised names need CDC, HID and camera for ATTACHED; the
		// second group needs CDC and HID only. If all required interfaces are present the state is
		// ATTACHED, if none are it is DETACHED, and any mix gives CHANGING. For example, CDC and
		// HID present with the camera absent on a three-interface model gives CHANGING.
		switch (product) {
		case "BT-35E":
		case "BT-45C":
			if (isAttached && hidControl.isDeviceAttached() && uvcDevice.isCameraAvailable()) {
				state = DeviceState.DEVICE_STATE_ATTACHED;
			}
			else if (!cdcDevice.isDevicePresent() && !hidControl.isDeviceAttached() && !uvcDevice.isCameraAvailable()) {
				state = DeviceState.DEVICE_STATE_DETACHED;
			} else {
				state = DeviceState.DEVICE_STATE_CHANGING;
			}
			break;
		case "BT-30C":
		case "BT-40":
		case "Debug device":
			if (isAttached && hidControl.isDeviceAttached()) {
				state = DeviceState.DEVICE_STATE_ATTACHED;
			}
			else if (!cdcDevice.isDevicePresent() && !hidControl.isDeviceAttached()) {
				state = DeviceState.DEVICE_STATE_DETACHED;
			} else {
				state = DeviceState.DEVICE_STATE_CHANGING;
			}
			break;
		default:
			if (isAttached && hidControl.isDeviceAttached() && uvcDevice.isCameraAvailable()) {
				state = DeviceState.DEVICE_STATE_ATTACHED;
			}
			else if (!cdcDevice.isDevicePresent() && !hidControl.isDeviceAttached() && !uvcDevice.isCameraAvailable()) {
				state = DeviceState.DEVICE_STATE_DETACHED;
			} else {
				state = DeviceState.DEVICE_STATE_CHANGING;
			}
			break;
		}

		return state;
	}

	/**
	 * Check headset connection.
	 *
	 * @return Connect headset = true	Disconnect headset = false
	 */
	public boolean isHeadsetAttached() {
		// Only ATTACHED counts as attached, so a partial CHANGING state reads as false. This
		// recomputes the state without touching currentState or firing callbacks.
		switch (detectDeviceState()) {
		case DEVICE_STATE_ATTACHED:
			return true;

		case DEVICE_STATE_CHANGING:
		case DEVICE_STATE_DETACHED:
			return false;

		case DEVICE_STATE_UNKNOWN:
		default:
			return false;
		}
	}
}
