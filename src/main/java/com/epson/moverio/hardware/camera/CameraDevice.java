/*
 * Forwards camera requests to the UvcCamera held by a CameraController, choosing what to do from
 * DeviceInfo.getDeviceType(). "Interface" devices do the work. "Standalone" does nothing and
 * yields -1 or null. Any other type logs "Unknown model.", although the stop methods and
 * setDefaultCameraProperty treat "Unknown" like "Interface". Callbacks, the preview surface, the
 * pixel format and the previewing flag live on the shared UvcCamera, so callbacks and the surface
 * must be registered before capture starts, and preview needs an open control plus a surface or
 * holder. Most int results are 0 on success and -1 on failure, while startCapture, takePicture and
 * startRecord pass on the UvcCamera's own result.
 */
package com.epson.moverio.hardware.camera;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.library.UvcCameraControl;
import com.epson.moverio.system.DeviceInfo;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class CameraDevice
{
	/**
	 * Every method reaches the camera only through this controller, and each one returns its
	 * failure value without touching hardware once it is null.
	 */
	public CameraController controller;

	/**
	 * Keeps only the controller; the context, callbacks and holder passed in are not stored by
	 * this constructor.
	 */
	public CameraDevice(
			Context context,
			CaptureStateCallback callback1,
			CaptureDataCallback callback2,
			SurfaceHolder surfaceHolder,
			CameraController controller
	)
	{
		this.controller = controller;
	}
	/**
	 * Same as the other constructor but typed for CaptureStateCallback2; again only the controller
	 * is kept.
	 */
	public CameraDevice(
			Context context,
			CaptureStateCallback2 callback1,
			CaptureDataCallback callback2,
			SurfaceHolder surfaceHolder,
			CameraController controller
	)
	{
		this.controller = controller;
	}

	@Override
	public void finalize() throws Throwable
	{
		try
		{
			// The controller is cleared in finally so it is dropped even if the superclass
			// finalizer throws.
			super.finalize();
		}
		finally
		{
			controller = null;
		}
	}

	/**
	 * Returns null when the controller is gone, on "Standalone", or on an unrecognised type; only
	 * "Interface" asks the controller to build a property.
	 */
	public CameraProperty  getProperty()
	{
		CameraProperty property = null;

		if(controller!= null) {
			switch (DeviceInfo.getDeviceType()) {
				case "Interface":
					property = controller.buildCameraProperty();
					break;

				case "Standalone":
					break;

				default:
					Log.w(controller.tag, "Unknown model.");
					break;
			}
		}

		return property;
	}

	/**
	 * Validates the whole property before touching the camera; the first failing check logs and
	 * ends in -1. Settings are applied only for "Interface", which then returns 0, or -1 when the
	 * camera refuses one.
	 */
	public int     setProperty(CameraProperty property)
	{
		if(controller != null) {
			// Read once here and used only by the final switch that applies the settings.
			String productName = DeviceInfo.getDeviceType();
			if (property == null) {
				Log.e(controller.tag, "Argument error.(" + property + ")");
			} else if (controller.uvcDevice.uvcCamera == null) {
				Log.e(controller.tag, "Already camera control is closed.");
			} else {
				// While capturing, format, size and fps must equal the current ones (Arrays.equals
				// compares the size arrays element by element); every other setting may still
				// change mid-capture.
				if (controller.uvcDevice.isCapturing() &&
						((!controller.uvcDevice.getPixelFormat().equals(property.getCaptureDataFormat())) ||
								(!Arrays.equals(controller.uvcDevice.getCaptureSize(), property.getCaptureSize())) ||
								(controller.uvcDevice.getFps() != property.getCaptureFps()))) {
					Log.e(controller.tag, "Not be changed capture size or frame rate. Because while capturing.");
				} else {
					boolean isFormatExists = false;
					List<String> formats = controller.getSupportedFormats();

					// The loop only records a match; a format missing from the supported list
					// leads to the "Not supported capture format." branch.
					for (String format : formats) {
						if (format.equals(property.getCaptureDataFormat())) {
							isFormatExists = true;
						}
					}

					if (isFormatExists) {
						boolean isFrameExists = false;
						String format = property.getCaptureDataFormat();
						int[] size = property.getCaptureSize();
						int fps = property.getCaptureFps();
						List<int[]> list = null;

						list = controller.getFrameSizes(
								format
						);

						// Each entry is compared as {width, height, fps}: a property asking 1280
						// by 720 at 30 fps matches only an entry holding 1280, 720 and 30 in its
						// first three slots.
						for (int i = 0; i < list.size(); i++) {
							if ((list.get(i)[0] == size[0]) && (list.get(i)[1] == size[1]) && (list.get(i)[2] == fps)) {
								isFrameExists = true;
								break;
							}
						}

						if (isFrameExists) {
							if (!(property.getExposureMode().equals("auto") || property.getExposureMode().equals("manual"))) {
								Log.e(controller.tag, "CameraProperty is bad! " + "(Exposure mode:" + property.getExposureMode() + ")");
							} else {
								// Limits are keyed by getProductName(), not by the device type
								// used elsewhere, and are read even in auto mode, so the product
								// must have an entry in exposureLimits or the lookup yields null
								// and indexing it throws.
								int exposureLower = CameraController.exposureLimits.get(DeviceInfo.getProductName())[0];
								int exposureUpper = CameraController.exposureLimits.get(DeviceInfo.getProductName())[1];

								// The step is checked only in manual mode, against inclusive
								// bounds: with limits 1 and 9 a step of 9 passes and 10 fails.
								if (!(property.getExposureMode().equals("manual")) || ((exposureLower <= property.getExposureStep()) && (exposureUpper >= property.getExposureStep()))) {
									// Brightness, sharpness and gain are checked inclusively
									// against the min and max carried by the property itself, not
									// against values read from the camera.
									if (!(property.getBrightness() >= property.getBrightnessMin() && property.getBrightnessMax() >= property.getBrightness())) {
										Log.e(controller.tag, "CameraProperty is bad! " + "(Brightness:" + property.getBrightness() + ")");
									} else {
										if (!(property.getSharpness() >= property.getSharpnessMin() && property.getSharpnessMax() >= property.getSharpness())) {
											Log.e(controller.tag, "CameraProperty is bad! " + "(Sharpness:" + property.getSharpness() + ")");
										} else {
											if (!(property.getGain() >= property.getGainMin() && property.getGainMax() >= property.getGain())) {
												Log.e(controller.tag, "CameraProperty is bad! " + "(Gain:" + property.getGain() + ")");
											} else {
												// Only these seven white balance modes are accepted;
												// anything else, including a different letter case,
												// fails here.
												if (!(property.getWhiteBalanceMode().equals("auto") || property.getWhiteBalanceMode().equals("cloudy-daylight") || property.getWhiteBalanceMode().equals("daylight") || property.getWhiteBalanceMode().equals("fluorescent") || property.getWhiteBalanceMode().equals("incandescent") || property.getWhiteBalanceMode().equals("twilight") || property.getWhiteBalanceMode().equals("manual"))) {
													Log.e(controller.tag, "CameraProperty is bad! " + "(White balance mode:" + property.getWhiteBalanceMode() + ")");
												} else {
													// The temperature is checked only for manual white
													// balance; the preset modes ignore it.
													if (property.getWhiteBalanceMode().equals("manual") && (property.getWhiteBalanceTemperature() < property.getWhiteBalanceTemperatureMin() || property.getWhiteBalanceTemperatureMax() < property.getWhiteBalanceTemperature())) {
														Log.e(controller.tag, "CameraProperty is bad! " + "(White balance temperature:" + property.getWhiteBalanceTemperature() + ")");
													} else {
														// Power line, focus and indicator modes must each
														// appear in the property's own supported list.
														if (!property.getSupportedPowerLineFrequencyControlMode().contains(property.getPowerLineFrequencyControlMode())) {
															Log.e(controller.tag, "CameraProperty is bad! " + "(Power line frequency mode:" + property.getPowerLineFrequencyControlMode() + ")");
														} else {
															if (!property.getSupportedFocusMode().contains(property.getFocusMode())) {
																Log.e(controller.tag, "CameraProperty is bad! " + "(Focus mode:" + property.getFocusMode() + ")");
															} else {
																// The distance must be in range when the requested
																// focus mode is manual.
																if (property.getFocusMode().equals("manual") && (property.getFocusDistance() < property.getFocusDistanceMin() || property.getFocusDistanceMax() < property.getFocusDistance())) {
																	Log.e(controller.tag, "CameraProperty is bad! " + "(Focus:" + property.getFocusDistance() + ")");
																} else {
																	if (!property.getSupportedIndicatorMode().contains(property.getIndicatorMode())) {
																		Log.e(controller.tag, "CameraProperty is bad! " + "(Indicator mode:" + property.getIndicatorMode() + ")");
																	} else {
																		// Case order has no effect on matching; only
																		// "Interface" reaches the code that writes to the
																		// camera.
																		switch (productName) {
																			case "Standalone":
																				return -1;

																			default:
																				Log.w(controller.tag, "Unknown model.");
																				return -1;

																			case "Interface":
																				// When this is null nothing is sent to the camera.
																				UvcCamera camera = controller.uvcDevice;

																				if (camera == null) {
																					Log.w(controller.tag, "Can not use uvc control.");
																				} else {
																					// Settings go out one by one in this order; an
																					// IOException from any setter skips the rest, leaves
																					// earlier ones applied, and returns -1.
																					try {
																						camera.setCaptureSize(property.getCaptureSize()[0], property.getCaptureSize()[1]);
																						camera.setFps(property.getCaptureFps());
																						camera.setExposureMode(property.getExposureMode());

																						switch (property.getExposureMode()) {
																							case "auto":
																								break;

																							case "manual":
																								// The table index is the step minus the minimum
																								// step, so step 3 with minimum 1 reads entry 2; an
																								// index at or past the table length logs and skips
																								// exposure but later settings are still applied.
																								if ((property.getExposureStep() - property.getExposureStepMin()) < CameraController.exposureTable.get(DeviceInfo.getProductName()).length) {
																									camera.setExposure(CameraController.exposureTable.get(DeviceInfo.getProductName())[property.getExposureStep() - property.getExposureStepMin()]);
																								} else {
																									Log.e(controller.tag, "setExposureStep error.");
																								}
																								break;

																							default:
																								break;
																						}

																						camera.setBrightness(property.getBrightness());
																						camera.setSharpness(property.getSharpness());
																						camera.setWhiteBalanceMode(property.getWhiteBalanceMode());

																						switch (property.getWhiteBalanceMode()) {
																							case "auto":
																								break;

																							case "cloudy-daylight":
																							case "daylight":
																							case "fluorescent":
																							case "incandescent":
																							case "twilight":
																								// Each preset sends its own fixed value through
																								// setWhiteBalance, for example "fluorescent" sends
																								// 4200; manual sends the property's temperature
																								// through the same setter instead.
																								int value = 0;

																								switch (property.getWhiteBalanceMode()) {
																									case "cloudy-daylight":
																										value = 6000;
																										break;

																									case "daylight":
																										value = 5500;
																										break;

																									case "fluorescent":
																										value = 4200;
																										break;

																									case "incandescent":
																										value = 3200;
																										break;

																									case "twilight":
																										value = 3500;
																										break;

																									default:
																										value = 0;
																										break;
																								}

																								camera.setWhiteBalance(value);

																								break;

																							case "manual":
																								camera.setWhiteBalance(property.getWhiteBalanceTemperature());
																								break;

																							default:
																								break;
																						}

																						switch (property.getPowerLineFrequencyControlMode()) {
																							case "50Hz":
																							case "60Hz":
																							case "disable":
																							case "Unknown":
																							default:
																								break;
																						}

																						// The mode string is handed on unchanged.
																						camera.setPowerLineFrequency(
																								property.getPowerLineFrequencyControlMode()
																						);

																						// The pixel format may only change while not capturing
																						String captureFormat = property.getCaptureDataFormat();
																						if (camera.isCapturing() && !captureFormat.equals(camera.pixelFormat)) {
																							Log.e(camera.logTag, "Can not set property. Because capture started.");
																						} else {
																							// The format is only stored on the camera object; no
																							// setter is called for it here.
																							camera.pixelFormat = captureFormat;
																						}

																						camera.setFocusMode(property.getFocusMode());

																						switch (property.getFocusMode()) {
																							case "auto":
																								break;

																							case "manual":
																								int focus = property.getFocusDistance();

																								// The range was already checked during validation,
																								// so for a property that passed, this always takes
																								// the first branch.
																								if (property.getFocusDistanceMin() <= focus && focus <= property.getFocusDistanceMax()) {
																									camera.setFocusDistance(focus);
																								} else {
																									Log.e(controller.tag, "setFocusDistance error.");
																								}
																								break;

																							case "off":
																								break;

																							case "unknown":
																								break;

																							default:
																								break;
																						}

																						// Indicator mode and gain are the last settings
																						// written, so an earlier IOException leaves them
																						// unchanged.
																						camera.setIndicatorMode(property.getIndicatorMode());
																						camera.setGain(property.getGain());
																					} catch (IOException e) {
																						e.printStackTrace();
																						return -1;
																					}
																				}
																				// Reached after all settings are applied, or after
																				// the null-camera warning.
																				return 0;
																		}
																	}
																}
															}
														}
													}
												}
											}
										}
									}
								} else {
									// A manual exposure step outside the limits leads here, then
									// to the shared failure log below.
									Log.e(controller.tag, "CameraProperty is bad! " + "(Exposure step:" + property.getExposureStep() + ")");
								}
							}
						} else {
							Log.e(controller.tag, "Not supported capture info.");
						}
					} else {
						Log.e(controller.tag, "Not supported capture format.");
					}
				}

				// Every validation failure in this branch logs this second line before the final
				// -1; a successful apply returns from inside the switch and never gets here.
				Log.e(controller.tag, "Invalid CameraProperty.");
			}
		}

		return -1;
	}
	/**
	 * Applies the UvcCamera defaults on "Interface" or "Unknown"; an IOException is only printed,
	 * so the caller gets no sign of failure.
	 */
	@Deprecated
	public void    setDefaultCameraProperty()
	{
		if(controller != null) {
			switch (DeviceInfo.getDeviceType()) {
				case "Interface":
				case "Unknown":
				try {
					controller.uvcDevice.applyDefaultSettings();

				} catch (IOException e) {
					e.printStackTrace();
				}
					break;

				case "Standalone":
					break;

				default:
					Log.w(controller.tag, "Unknown model.");
					break;
			}
		}
	}
	/**
	 * Registration is only possible while not capturing, rejects null, and is refused when either
	 * callback kind is already set, so only one CaptureDataCallback or CaptureDataCallback2 can be
	 * held at a time.
	 */
	public int     setCaptureDataCallback(CaptureDataCallback callback)
	{
		int result = -1;

		if(controller != null) {
			String productName = DeviceInfo.getDeviceType();
			switch (productName) {
				case "Standalone":
					break;

				default:
					Log.w(controller.tag, "Unknown model.");
					result = -1;
					break;

				case "Interface":
					if (controller.uvcDevice.isCapturing()) {
						Log.e(controller.tag, "Cannot set callback. Because while capturing.");
						result = -1;
					} else {
						UvcCamera camera = controller.uvcDevice;
						Log.d(camera.logTag, "setCaptureDataCallback()");
						if (callback == null) {
							Log.e(camera.logTag, "Argument error.(" + callback + ")");
						} else if (camera.captureDataCallback == null && camera.captureDataCallback2 == null) {
							camera.captureDataCallback = callback;
							result = 0;
						} else {
							Log.e(camera.logTag, "Already registration of CaptureDataCallback or CaptureDataCallback2.");
						}
					}
					break;
			}
		}

		return result;
	}
	/**
	 * Same rules as the CaptureDataCallback overload; a CaptureDataCallback2 fills the second slot
	 * and blocks the first.
	 */
	public int     setCaptureDataCallback(CaptureDataCallback2 callback2)
	{
		int result = -1;

		if(controller != null) {
			String productName = DeviceInfo.getDeviceType();
			switch (productName) {
				case "Standalone":
					break;

				default:
					Log.w(controller.tag, "Unknown model.");
					result = -1;
					break;

				case "Interface":
					if (controller.uvcDevice.isCapturing()) {
						Log.e(controller.tag, "Cannot set callback. Because while capturing.");
						result = -1;
					} else {
						UvcCamera camera = controller.uvcDevice;
						Log.d(camera.logTag, "setCaptureDataCallback()");
						if (callback2 == null) {
							Log.e(camera.logTag, "Argument error.(" + callback2 + ")");
						} else if (camera.captureDataCallback == null && camera.captureDataCallback2 == null) {
							camera.captureDataCallback2 = callback2;
							result = 0;
						} else {
							Log.e(camera.logTag, "Already registration of CaptureDataCallback or CaptureDataCallback2.");
						}
					}
					break;
			}
		}

		return result;
	}
	/**
	 * The surface can be set once and only while not capturing; a second call, or a null surface,
	 * returns -1 and keeps the first one.
	 */
	public int     setPreviewSurface(Surface surface)
	{
		int result = -1;

		if(controller != null) {
			String productName = DeviceInfo.getDeviceType();
			switch (productName) {
				case "Standalone":
					break;

				default:
					Log.w(controller.tag, "Unknown model.");
					result = -1;
					break;

				case "Interface":
					if (controller.uvcDevice.isCapturing()) {
						Log.e(controller.tag, "Cannot set surface. Because while capturing.");
						result = -1;
					} else {
						UvcCamera camera = controller.uvcDevice;
						Log.d(camera.logTag, "setPreviewSurface()");
						if (surface == null) {
							Log.e(camera.logTag, "Argument error.(" + surface + ")");
						} else if (camera.surface != null) {
							Log.e(camera.logTag, "Already registration of Surface.");
						} else {
							camera.surface = surface;
							result = 0;
						}
					}
					break;
			}
		}

		return result;
	}
	/**
	 * Passes through whatever the UvcCamera returns from startCapture; other device types give -1.
	 */
	public int    startCapture()
	{
		int result = -1;

		if(controller != null) {
			switch (DeviceInfo.getDeviceType()) {
				case "Interface":
					result = controller.uvcDevice.startCapture();
					break;

				case "Standalone":
					break;

				default:
					Log.w(controller.tag, "Unknown model.");
					result = -1;
					break;
			}
		}

		return result;
	}
	public void   stopCapture()
	{
		if(controller != null) {
			switch (DeviceInfo.getDeviceType()) {
				// "Interface" and "Unknown" share this path.
				case "Interface":
				case "Unknown":
					// Release the camera on the controller's handler thread
					new Handler(controller.handlerThread.getLooper()).post(new CameraReleaseRunnable(
									controller
							)
					);
					break;

				case "Standalone":
					break;

				default:
					Log.w(controller.tag, "Unknown model.");
					break;
			}
		}
	}
	/**
	 * Needs an open control and at least one of a surface holder or surface. A second call while
	 * previewing logs at debug level and returns -1.
	 */
	public int    startPreview()
	{
		int result = -1;

		if(controller != null) {
			switch (DeviceInfo.getDeviceType()) {
				case "Interface":
					UvcCamera camera = controller.uvcDevice;
					UvcCameraControl control = camera.uvcCamera;
					if (control != null && control.isOpen()) {
						if (camera.surfaceHolder == null && camera.surface == null) {
							Log.e(camera.logTag, "Can not start preview.");
						} else if (camera.previewing) {
							Log.d(camera.logTag, "Already started preview.");
						} else {
							// The flag is set before the callbacks run, so a callback that checks
							// it already sees preview as started.
							camera.previewing = true;
							// Both state callback kinds are notified, each only if registered.
							CaptureStateCallback stateCallback = camera.stateCallback;
							if (stateCallback != null) {
								stateCallback.onPreviewStarted();
							}
							CaptureStateCallback2 stateCallback2 = camera.stateCallback2;
							if (stateCallback2 != null) {
								stateCallback2.onPreviewStarted();
							}
							result = 0;
						}
					} else {
						Log.e(camera.logTag, "Not start capture.");
					}
					break;

				case "Standalone":
					break;

				default:
					Log.w(controller.tag, "Unknown model.");
					result = -1;
					break;
			}
		}

		return result;
	}
	/**
	 * Delegates to the UvcCamera for "Interface" and "Unknown"; nothing is returned to report
	 * failure.
	 */
	public void    stopPreview()
	{
		if(controller != null) {
			switch (DeviceInfo.getDeviceType()) {
				case "Interface":
				case "Unknown":
					controller.uvcDevice.stopPreview();
					break;

				case "Standalone":
					break;

				default:
					Log.w(controller.tag, "Unknown model.");
					break;
			}
		}
	}
	/**
	 * The null check on the file runs before the device type is looked at, so a null file fails on
	 * every type.
	 */
	public int    takePicture(File file) {
		int result = -1;

		if(controller != null) {
			String productName = DeviceInfo.getDeviceType();
			if (file == null) {
				Log.e(controller.tag, "Argument error.(" + file + ")");
				result = -1;
			} else {
				switch (productName) {
					case "Interface":
						// The UvcCamera's result is returned as is.
						result = controller.uvcDevice.takePicture(file);
						break;

					case "Standalone":
						break;

					default:
						Log.w(controller.tag, "Unknown model.");
						result = -1;
						break;
				}
			}
		}

		return result;
	}
	/**
	 * Same shape as takePicture: null file rejected first, then "Interface" returns the
	 * UvcCamera's startRecord result.
	 */
	public int    startRecord(File file)
	{
		int result = -1;

		if(controller != null) {
			String productName = DeviceInfo.getDeviceType();
			if (file == null) {
				Log.e(controller.tag, "Argument error.(" + file + ")");
				result = -1;
			} else {
				switch (productName) {
					case "Interface":
						result = controller.uvcDevice.startRecord(file);
						break;

					case "Standalone":
						break;

					default:
						Log.w(controller.tag, "Unknown model.");
						result = -1;
						break;
				}
			}
		}

		return result;
	}
	/**
	 * Stops recording on "Interface" and "Unknown" through stopRecord(false); no result is
	 * returned.
	 */
	public void    stopRecord()
	{
		if(controller != null) {
			switch (DeviceInfo.getDeviceType()) {
				case "Interface":
				case "Unknown":
					controller.uvcDevice.stopRecord(false);
					break;

				case "Standalone":
					break;

				default:
					Log.w(controller.tag, "Unknown model.");
					break;
			}
		}
	}
}
