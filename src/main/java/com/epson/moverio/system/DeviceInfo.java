/*
 * Probes the connected hardware and reports the device type, product name, serial number and
 * firmware version. The first instance creates five USB helper objects held in static fields, and
 * every later instance and static query shares them. getDeviceType drives the other queries:
 * getProductName switches on it, and the serial and firmware lookups switch on it again, so each
 * lookup probes the USB interfaces afresh.
 */
package com.epson.moverio.system;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.epson.moverio.hardware.usb.UsbAudioGainControl;
import com.epson.moverio.hardware.usb.UsbCdcDevice;
import com.epson.moverio.hardware.usb.UsbDeviceMonitor;
import com.epson.moverio.hardware.usb.UsbHidControl;
import com.epson.moverio.hardware.usb.UvcCamera;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Device information manager.
 *
 */
public class DeviceInfo {
	/** The {@link Context}. */
	public Context context;

	public final List<String> supportedModels = new ArrayList<String>(
        Arrays.asList(
				"BT-35E", "BT-30C", "BT-40", "BT-45C"
        ) );

	public final String tag = "h";

	/**
	 * The static methods below dereference these helpers, so a DeviceInfo must be constructed
	 * before getDeviceType is called unless the brand check returns first.
	 */
	public static UsbCdcDevice cdcDevice;
	public static UsbHidControl hidControl;
	public static UvcCamera uvcDevice;
	public static UsbDeviceMonitor deviceMonitor;
	public static UsbAudioGainControl audioGainControl;

	/**
	 * Creates a {@link DeviceInfo}.
	 * 
	 * @param context work {@link Context}.
	 */
	public DeviceInfo(Context context){
		this.context = context;
		// The null checks make construction idempotent: a second DeviceInfo with another Context
		// reuses helpers built with the first Context.
		if(cdcDevice == null)
			cdcDevice = new UsbCdcDevice(this.context);
		if(hidControl == null)
			hidControl = new UsbHidControl(this.context);
		if(uvcDevice == null)
			uvcDevice = new UvcCamera(this.context);
		if(deviceMonitor == null)
			deviceMonitor = new UsbDeviceMonitor(this.context);
		if(audioGainControl == null)
			audioGainControl = new UsbAudioGainControl(this.context);
	}

	/**
	 * Get device type.
	 * 
	 * @return String "Standalone" or "Interface" or "Unknown".
	 */
	public static String getDeviceType(){
		if(Build.BRAND.equals("MOVERIO")){
			return "Standalone";
		}else{
			// One present interface is enough for "Interface". Only when all three are absent does
			// it scan, and it returns "Unknown" if attachedDevice is still null after the scan.
			if(!cdcDevice.isDevicePresent() && 
				!hidControl.isDeviceAttached() && 
				!uvcDevice.isCameraAvailable()){
			    
				deviceMonitor.scanDevices();
				if(deviceMonitor.attachedDevice==null){
                	return "Unknown";
                }
			}
			return "Interface";
		}
	}

	/**
	 * Get device model.
	 * 
	 * @return String model name.
	 */
	public static String getProductName(){
			String model = null;

			switch(getDeviceType()) {
			case "Standalone":
				model = Build.PRODUCT;
				break;
			case "Interface":
				model = cdcDevice.getDeviceModel();
				break;
			default:
				model = "Unknown";
				break;
			}

			return model;
	}

	/**
	 * Get device serial number.
	 * 
	 * @return Serial number.
	 */
	public String getSerialNumber(){
		String serial = null;

		switch(getDeviceType()) {
		case "Interface":
			// The result is "Unknown" when a serial does not apply: a non-interface device, the
			// first model group, or an unrecognised name. It is null when the query itself fails.
			switch(getProductName()) {
			case "BT-30C":
			case "BT-35E":
				serial = "Unknown";
				break;
			case "BT-40":
			case "BT-45C":
			case "Debug device":
				String command = "gethserial";
				serial = cdcDevice.sendCommand(command);
				// A null reply, or one containing any of the codes NG 0 to NG 4, counts as a
				// failure. For example, a reply of "NG 2" is logged and yields null.
				if (serial == null || serial.contains("NG 0") || serial.contains("NG 1") || serial.contains("NG 2") || serial.contains("NG 3") || serial.contains("NG 4")) {
					Log.w(tag, "\"" + command + "\"is failed. [" + serial + "]");
					serial = null;
				}
				break;
			default:
				Log.w(tag, "Unknown product name.");
				serial = "Unknown";
				break;
			}

			break;
		default:
			serial = "Unknown";
			break;
		}

		return serial;
	}
	
	/**
	 * Get device firmware version.
	 * 
	 * @return Firmware version.
	 */
	public String getFirmwareVersion(){
		String version = null;

		switch(getDeviceType()) {
		case "Standalone":
			version = Build.ID;
			break;
		case "Interface":
			String command = "getfirmver";
			// The reply is returned unfiltered, unlike the serial query, so an NG error reply
			// reaches the caller as text.
			version = cdcDevice.sendCommand(command);
			break;
		default:
			version = "Unknown";
			break;
		}

		return version;
	}

	public UsbDeviceMonitor getDeviceMonitor(){
		return deviceMonitor;
	}
	public UsbCdcDevice getCdcDevice(){
		return cdcDevice;
	}
	public UsbHidControl getHidControl(){
		return hidControl;
	}

    public UsbAudioGainControl getAudioGainControl(){
        return audioGainControl;
    }
	public UvcCamera getUvcDevice(){
		return uvcDevice;
	}
}
