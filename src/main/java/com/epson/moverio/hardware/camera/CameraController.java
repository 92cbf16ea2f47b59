/*
 * Wraps a UVC camera obtained from DeviceInfo and reports its settings. Both constructors register
 * USB and device-state hooks on the camera and start a background HandlerThread; the second also
 * forwards permission results to a caller callback. buildCameraProperty reads capture, exposure,
 * image, white-balance, focus, indicator and gain values from the UvcCameraControl into a
 * CameraProperty. Exposure times are turned into per-product steps by findExposureStep, using the
 * static tables keyed by product name. The format and frame-size queries return data only when the
 * device type is "Interface".
 */
package com.epson.moverio.hardware.camera;

import android.content.Context;
import android.os.HandlerThread;
import android.util.Log;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.library.LibraryException;
import com.epson.moverio.library.UvcCameraControl;
import com.epson.moverio.system.DeviceInfo;
import com.epson.moverio.util.PermissionGrantResultCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

/**
 * UVCカメラのコントローラ.
 */
public class CameraController {

	/**
	 * buildCameraProperty checks this for null and, if it is null, logs a warning and returns null
	 * instead of reading controls.
	 */
	public UvcCamera uvcDevice = null;

	public Context context;

	/**
	 * コンストラクタです.
	 * @param context	アプリケーションコンテキスト
	 */
	public CameraController(Context context ) {
		// Must be assigned first, because DeviceInfo is built from this.context and the camera
		// comes from that DeviceInfo; the USB registrations then need uvcDevice to be set.
		this.context = context;
		/** SystemManagerの取得. */
		deviceInfo = new DeviceInfo(this.context);
		/** HardwareManagerの取得. */
		uvcDevice = deviceInfo.getUvcDevice();

		/** UsbManagerの設定 */
		uvcDevice.registerUsbReceiver(this);
		/** USBデバイス全体のイベントをフックする. */
		uvcDevice.registerDeviceStateCallback( new EmptyCameraUsbListener(this));

		// The thread is started during construction, so its looper is ready as soon as a caller
		// reads the public field.
		handlerThread = new HandlerThread("other");
		handlerThread.start();
	}
	/**
	 * コンストラクタです.
	 * @param context	アプリケーションコンテキスト
	 * @param callback	パーミッション要求結果のコールバック
	 */
	public CameraController(Context context, PermissionGrantResultCallback callback ) {
		// Same sequence as the one-argument constructor, but it hooks device state with
		// EmptyCameraUsbCallback and also registers the caller's permission callback on the
		// camera.
		this.context = context;

		/** SystemManagerの取得. */
		deviceInfo = new DeviceInfo(this.context);
		/** HardwareManagerの取得. */
		uvcDevice = deviceInfo.getUvcDevice();

		/** UsbManagerの設定 */
		uvcDevice.registerUsbReceiver(this);
		/** USBデバイス全体のイベントをフックする. */
		uvcDevice.registerDeviceStateCallback( new EmptyCameraUsbCallback(this));
		/** 許可の終了フックをする. */
		uvcDevice.registerPermissionCallback(this,callback);

		handlerThread = new HandlerThread("other");
		handlerThread.start();
	}
	
	/** UvcCameraの取得*/
	public static UvcCamera getUvcDevice(CameraController self){
		// Static accessor for the instance field; passing a null self throws NullPointerException.
		return self.uvcDevice;
	}

	/** SystemManager.  */
	public DeviceInfo deviceInfo = null;
	
	public HandlerThread handlerThread = null;
	
	/**
	 * Log tag used by every warning and error this class writes.
	 */
	public final String tag = "d";
	
	
	public boolean ready = false;
	
	/**
	 * Inclusive minimum and maximum exposure step per product name. For each key, max - min + 1
	 * equals the length of the matching exposureTable entry: BT-35E gives -5..5, which is 11 steps
	 * for 11 times, and BT-45C gives -7..5, which is 13 steps for 13 times.
	 */
	public static HashMap<String, int[]> exposureLimits = new HashMap<String, int[]>();
	static {
		exposureLimits.put("BT-35E", new int[]{-5, 5});
		exposureLimits.put("BT-45C", new int[]{-7, 5});
		exposureLimits.put("Unknown", new int[]{-7, 5});
	}
	public static HashMap<String, int[]> exposureTable = new HashMap<String, int[]>();
	static {
		// Ascending exposure times, where index i holds step min + i. A product name missing from
		// these maps makes get return null, so findExposureStep throws NullPointerException.
		exposureTable.put("BT-35E", new int[]{11, 22, 33, 44, 110, 166, 221, 332, 442, 995, 1991});
		exposureTable.put("BT-45C", new int[]{5, 11, 32, 60, 90, 110, 140, 160, 200, 300, 333, 500, 1000});
		exposureTable.put("Unknown", new int[]{5, 11, 32, 60, 90, 110, 140, 160, 200, 300, 333, 500, 1000});
	}

	/**
	 * 露出時間から露出ステップを求めます.
	 * @param exposure 露出時間
	 * @return 露出ステップ
	 */
	public final int findExposureStep(int exposure) {
		// Scans upward from min to the first step whose table time is at least the requested
		// exposure. For BT-35E, exposure 100 passes 11, 22, 33 and 44, stops at 110 (index 4) and
		// returns step -1. Exposure 2000 runs past 1991 to step 6 and is clamped to 5. Any
		// exposure up to 11 returns -5.
		int min = exposureLimits.get(DeviceInfo.getProductName())[0];
		int max = exposureLimits.get(DeviceInfo.getProductName())[1];
		int[] table = exposureTable.get(DeviceInfo.getProductName());
		int step = min;
		// The step <= max test comes first, so short-circuiting stops table[step - min] from
		// indexing one entry past the end.
		while (step <= max && exposure > table[step - min]) {
			++step;
		}
		if (step < min) {
			step = min;
		} else if (max < step) {
			step = max;
		}
		return step;
	}
	
	/**
	 * カメラからプロパティ情報を取得します.
	 * @return プロパティ情報。取得できない場合は null
	 */
	public final CameraProperty buildCameraProperty() {
		if( uvcDevice != null ) {
			try {
				CameraProperty prop = new CameraProperty(this);
				UvcCameraControl control;

				// Capture
				prop.setCaptureSize(uvcDevice.getCaptureSize()[0],uvcDevice.getCaptureSize()[1]);
				// The third element of captureInfo is used as the frame rate.
				prop.setCaptureFps(uvcDevice.captureInfo[2]);

				// Exposure
				int exposure = 0;
				// Only "manual" reads the current exposure time; every other mode leaves the step
				// at 0.
				switch ( uvcDevice.getExposureMode()) {
					case "manual":
						control = uvcDevice.uvcCamera;
						if (control == null) {
							throw new IOException();
						}
						long current;
						try {
							current = control.getControlValue(UvcCameraControl.CameraControl.EXPOSURE_TIME_ABSOLUTE);
						} catch (LibraryException e) {
							e.printStackTrace();
							throw new IOException();
						}
						exposure = findExposureStep((int) current);
						break;
				}
				prop.setExposureStep(exposure);

				// Each read re-fetches uvcCamera and checks it for null. A null at any point
				// throws IOException, which abandons the whole property, not just this field.
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				// The control's raw minimum and maximum times go through the same table, so the
				// reported range and the current step share one scale.
				int min = (int) control.getControlMinimum(UvcCameraControl.CameraControl.EXPOSURE_TIME_ABSOLUTE);
				prop.setExposureStepMin(findExposureStep(min));
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				int max = (int) control.getControlMaximum(UvcCameraControl.CameraControl.EXPOSURE_TIME_ABSOLUTE);
				prop.setExposureStepMax(findExposureStep(max));
			
				prop.setExposureMode(uvcDevice.getExposureMode());

				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				long brightness;
				try {
					brightness = control.getControlValue(UvcCameraControl.ProcessingControl.BRIGHTNESS);
				} catch (LibraryException e) {
					e.printStackTrace();
					throw new IOException();
				}
				prop.setBrightness((int)brightness);
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				prop.setBrightnessMin((int)control.getControlMinimum(UvcCameraControl.ProcessingControl.BRIGHTNESS));
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				prop.setBrightnessMax((int)control.getControlMaximum(UvcCameraControl.ProcessingControl.BRIGHTNESS));
		
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				long sharpness;
				try {
					sharpness = control.getControlValue(UvcCameraControl.ProcessingControl.SHARPNESS);
				} catch (LibraryException e) {
					e.printStackTrace();
					throw new IOException();
				}
				prop.setSharpness((int) sharpness);
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				prop.setSharpnessMin((int)control.getControlMinimum(UvcCameraControl.ProcessingControl.SHARPNESS));
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				prop.setSharpnessMax((int)control.getControlMaximum(UvcCameraControl.ProcessingControl.SHARPNESS));
				
				// White Balance
				long value;
				// Manual and the named presets report the live colour temperature. "auto",
				// "Unknown" and any unlisted mode report the control's default value instead.
				switch (uvcDevice.getWhiteBalanceMode()) { 
					case "manual":
					case "incandescent":
					case "fluorescent":
					case "daylight":
					case "twilight":
					case "cloudy-daylight":
						control = uvcDevice.uvcCamera;
						if (control == null) {
							throw new IOException();
						}
						try {
							value = control.getControlValue(UvcCameraControl.ProcessingControl.WHITE_BALANCE_TEMPERATURE);
						} catch (LibraryException e) {
							e.printStackTrace();
							throw new IOException();
						}
						break;
					case "auto":
					case "Unknown":
					default:
						control = uvcDevice.uvcCamera;
						if (control == null) {
							throw new IOException();
						}
						value = control.getControlDefault(UvcCameraControl.ProcessingControl.WHITE_BALANCE_TEMPERATURE);
						break;
				}
				prop.setWhiteBalanceTemperature((int)value);
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				prop.setWhiteBalanceTemperatureMin((int)control.getControlMinimum(UvcCameraControl.ProcessingControl.WHITE_BALANCE_TEMPERATURE));
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				prop.setWhiteBalanceTemperatureMax((int)control.getControlMaximum(UvcCameraControl.ProcessingControl.WHITE_BALANCE_TEMPERATURE));
			
				// WB mode
				prop.setWhiteBalanceMode(uvcDevice.getWhiteBalanceMode());

				// LightFreq
				prop.setPowerLineFrequencyControlMode(uvcDevice.getPowerLineFrequency());

				prop.setCaptureDataFormat(uvcDevice.pixelFormat);

				// Focus: manual / auto 以外のモードでは距離・範囲とも -1
				long focusDistance = -1;
				long focusMin = -1;
				long  focusMax = -1;

				String strFocusMode = uvcDevice.getFocusMode();
				if (strFocusMode.equals("manual")) {
					control = uvcDevice.uvcCamera;
					if (control == null) {
						throw new IOException();
					}
					if (uvcDevice.getFocusMode().equals("manual")) {
						try {
							focusDistance = (int) control.getFocusAbsolute();
						} catch (LibraryException e) {
							e.printStackTrace();
							throw new IOException();
						}
					}
					// In manual mode the range comes from uvcDevice rather than from the control;
					// auto mode fills the range but leaves the distance at -1.
					focusMin = uvcDevice.getMinFocusDistance();
					focusMax = uvcDevice.getMaxFocusDistance();
				} else if (strFocusMode.equals("auto")) {
					focusMin = uvcDevice.getMinFocusDistance();
					focusMax = uvcDevice.getMaxFocusDistance();
				}

				prop.setFocusDistance((int)focusDistance);
				prop.setFocusDistanceMin((int)focusMin);
				prop.setFocusDistanceMax((int)focusMax);
		
				prop.setFocusMode(uvcDevice.getFocusMode());

				// インジケータ: 拡張コントロール 10 の値 (0:off, 1:on, 2:auto)
				String DeviceIndicatorMode = "Unknown";
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				try {
					// If extension control 10 is absent, the mode is reported as "auto". A value
					// other than 0, 1 or 2 leaves it as "Unknown".
					if (control.hasExtensionControl(10)) {
						int index = (int) control.getExtensionControl(10);
						if (index == 0) {
							DeviceIndicatorMode = "off";
						} else if (index == 1) {
							DeviceIndicatorMode = "on";
						} else if (index == 2) {
							DeviceIndicatorMode = "auto";
						}
					} else {
						DeviceIndicatorMode = "auto";
					}
				} catch (LibraryException e) {
					e.printStackTrace();
					throw new IOException();
				}
				prop.setIndicatorMode(DeviceIndicatorMode);

				// Gain: 非対応の場合は -1
				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				long gain;
				if (!control.hasGain()) {
					gain = -1;
				} else {
					try {
						gain = (int) control.getGain();
					} catch (LibraryException e) {
						e.printStackTrace();
						throw new IOException();
					}
				}
				prop.setGain((int)gain); 

				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				// Maximum and minimum follow the same hasGain test as the value, so an unsupported
				// gain gives -1 in all three fields.
				int gainMax = !control.hasGain() ? -1 : (int)control.getGainMaximum();
				prop.setGainMax(gainMax); 

				control = uvcDevice.uvcCamera;
				if (control == null) {
					throw new IOException();
				}
				int gainMin = control.hasGain() ? (int)control.getGainMinimum() : -1;
				prop.setGainMin(gainMin); 

				return prop;

			} catch (IOException e) {
				// Any IOException raised above ends up here: the stack trace is printed, the
				// partly filled prop is dropped, and control falls through to return null.
				e.printStackTrace();
			}
		} else {
			Log.w(tag, "Can not use uvc control.");
		}
		return null;
	}
		
	
	/**
	 * カメラが対応しているフォーマットを取得.
	 * @return フォーマットリスト
	 */
	public List<String> getSupportedFormats() {
		List<String> result = null;
		// Only "Interface" devices return the camera's format names. "Standalone" returns null
		// without logging, and any other type logs a warning and returns null, so callers must
		// handle null.
		String model = DeviceInfo.getDeviceType();
		switch (model) {
		case "Standalone": 
			break;
		case "Interface": 
			result = this.uvcDevice.getFormatNames();
			break;
		case "Unknown":
		default:
			Log.w(tag, "Unknown model.");
			break;
		}
		return result;
	}

	/**
	 * カメラがもつフォーマットの幅と高さ、サポートFPSを取得.
	 * @param formatName フォーマット名
	 * @return 幅、高さ、サポートFPSリスト
	 */
	public List<int[]> getFrameSizes(String formatName) {
		List<int[]> result = null;
		String model = DeviceInfo.getDeviceType();
		switch (model) {
		case "Standalone": 
			break;
		case "Interface": 
			// Follows the same device-type rules as getSupportedFormats, so the result is null for
			// anything other than "Interface".
			result = uvcDevice.getResolutions(formatName);
			break;
		case "Unknown":
		default:
			Log.w(tag, "Unknown model.");
			break;
		}
		return result;
	}

	/**
	 * サポートしている端末名であるか判定します.<br/>
	 * BT-35E、BT-45C のカメラを接続した端末でのみ true を返します.
	 * @return　結果
	 */
	public boolean isSupportedDevice(){
		boolean isSupported = false;
		String model = DeviceInfo.getDeviceType();
		switch (model) {
		case "Standalone":
			isSupported = false;
			break;
		case "Interface":
			// The names accepted here are exactly the keys of exposureLimits and exposureTable, so
			// findExposureStep has table data for every supported product. "Unknown" is accepted
			// and logged as a BT-45C camera-only device. Any other name, listed or not, is
			// rejected.
			switch (DeviceInfo.getProductName()) {
			case "BT-40":
			case "Debug device":
			case "BT-30C":
				isSupported = false;
				break;
			case "Unknown":
				isSupported = true;
				Log.w(tag, "Detect BT-45C camera only device.");
				break;
			case "BT-35E":
				isSupported = true;
				break;
			case "BT-45C":
				isSupported = true;
				break;
			default:
				isSupported = false;
				Log.w(tag, "Unknown product name.");
				break;
			}
			break;
		// A device type other than "Standalone" or "Interface" is logged as an error and reported
		// as unsupported.
		default:
			isSupported = false;
			Log.e(tag, "Unknown model.");
			break;
		}
		return isSupported;
	}

}
