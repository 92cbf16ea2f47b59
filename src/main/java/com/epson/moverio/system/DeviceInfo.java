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

	/**
	 * Omits "Debug device", which HeadsetStateMonitor#isHeadsetSupported accepts; the two lists
	 * are kept separately.
	 */
	public final List<String> supportedModels = new ArrayList<String>(
        Arrays.asList(
				"BT-35E", "BT-30C", "BT-40", "BT-45C"
        ) );

	public final String tag = "h";

	/**
	 * Process-wide. These are created once, by the first constructor using its context, and reused
	 * by all later instances and by the static methods.
	 */
	public static UsbCdcDevice deviceManager;
	public static UsbHidControl interfaceManager;
	public static UvcCamera hardwareManager;
	public static UsbDeviceMonitor connectionManager;
	public static UsbAudioGainControl audioManager;
	public static UsbHidControl moduleManager;

	/**
	 * Creates a {@link DeviceInfo}.
	 * 
	 * @param context work {@link Context}.
	 */
	public DeviceInfo(Context context){
		// Later instances keep the first instance's managers; their context only sets the field.
		this.context = context;
		if(deviceManager == null)
			deviceManager = new UsbCdcDevice(this.context);
		if(interfaceManager == null)
			interfaceManager = new UsbHidControl(this.context);
		if(hardwareManager == null)
			hardwareManager = new UvcCamera(this.context);
		if(connectionManager == null)
			connectionManager = new UsbDeviceMonitor(this.context);
		if(audioManager == null)
			audioManager = new UsbAudioGainControl(this.context);
		
		if(moduleManager == null)
			moduleManager = interfaceManager;
	}

	/**
	 * Get device type.
	 * 
	 * @return String "Standalone" or "Interface" or "Unknown".
	 */
	public static String getDeviceType(){
		// A MOVERIO-brand build counts as standalone with no USB check. The static methods need a
		// DeviceInfo to have been constructed first, because they use the static managers.
		if(Build.BRAND.equals("MOVERIO")){
			return "Standalone";
		}else{
			// Scans only when none of the three interfaces reports the device; any one of them
			// reporting it is enough for "Interface".
			if(!deviceManager.isDevicePresent() && 
				!interfaceManager.isDeviceAttached() && 
				!hardwareManager.isCameraAvailable()){
			    
				connectionManager.scanDevices();
				if(connectionManager.attachedDevice==null){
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

			// The model comes from Build.PRODUCT on standalone and from the CDC device on
			// interface, otherwise it is "Unknown".
			switch(getDeviceType()) {
			case "Standalone":
				model = Build.PRODUCT;
				break;
			case "Interface":
				model = deviceManager.getDeviceModel();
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

		// Returns "Unknown" for standalone, unknown type, BT-30C/BT-35E and unrecognized products,
		// and null when the command fails.
		switch(getDeviceType()) {
		case "Interface":
			switch(getProductName()) {
			case "BT-30C":
			case "BT-35E":
				serial = "Unknown";
				break;
			case "BT-40":
			case "BT-45C":
			case "Debug device":
				String command = String.format("gethserial");
				serial = deviceManager.sendCommand(command);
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
			// The reply is returned as received, without the NG check used for the serial number.
			String command = String.format("getfirmver");
			version = deviceManager.sendCommand(command);
			break;
		default:
			version = "Unknown";
			break;
		}

		return version;
	}

	public UsbDeviceMonitor getConnectionManager(){
		return connectionManager;
	}
	public UsbCdcDevice getDeviceManager(){
		return deviceManager;
	}
	public UsbHidControl getInterfaceManager(){
		return interfaceManager;
	}

    public UsbAudioGainControl getAudioManager(){
        return audioManager;
    }
	
	public UsbHidControl getModuleManager(){
		return moduleManager;
	}
	public UvcCamera getHardwareManager(){
		return hardwareManager;
	}
}
