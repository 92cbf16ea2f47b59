/*
 * Holds a snapshot of camera settings as public fields: current values with their Min/Max bounds,
 * mode strings, and the capture size, frame rate and data format. The get/set accessors only read
 * or write these fields, with no range checks and no device access. The getSupported* and
 * is*Supported methods are the exceptions. They query the CameraController given to the
 * constructor, or its UVC device on "Interface" devices, and return null or false on "Standalone"
 * and unrecognised device types. Integer fields start at 0 and mode strings start at an unknown
 * marker until something fills them.
 */
package com.epson.moverio.hardware.camera;

import android.util.Log;

import com.epson.moverio.library.UvcCameraControl;
import com.epson.moverio.system.DeviceInfo;

import java.util.List;

/**
 * カメラパラメーターの制御を行うクラスです。<br>
 * セッターは値を保持するだけで、反映するときは{@link CameraDevice#setParameters(CameraProperty)}を呼ぶ必要があります。<br>
 * ゲッターは、カメラデバイスの状態を見に行くのではなくこのクラスが保持している値を返すだけなので、{@link CameraDevice#getParameters()}でこのインスタンスを取得しなおしてください。
 */
public class CameraProperty {
    /**
     * Every current/Min/Max triple starts at 0, so until the bounds are filled, Min and Max are
     * both 0 and give no usable range.
     */
    public int exposureStep = 0;
    public int exposureStepMin = 0;
    public int exposureStepMax = 0;
    public int brightness = 0;
    public int brightnessMin = 0;
    public int brightnessMax = 0;
    public int sharpness = 0;
    public int sharpnessMin = 0;
    public int sharpnessMax = 0;
    public int whiteBalanceTemperature = 0;
    public int whiteBalanceTemperatureMin = 0;
    public int whiteBalanceTemperatureMax = 0;
    /**
     * The mode fields start as "Unknown", the same value held by the matching *_UNKNOWN constants.
     */
    public String exposureMode = "Unknown";
    public String whiteBalanceMode = "Unknown";
    public String powerLineFrequencyControlMode = "Unknown";
    /**
     * Width and height are stored separately, but getCaptureSize() and setCaptureSize() always
     * handle them as a pair.
     */
    public int captureWidth = 0;
    public int captureHeight = 0;
    public int captureFps = 0;
    /**
     * The supported frame sizes are looked up for whatever format this field holds, including a
     * format set locally but not yet applied.
     */
    public String captureDataFormat = "Unknown";
    /**
     * This default is lowercase "unknown", matching FOCUS_MODE_UNKNOWN, whereas the other mode
     * defaults use "Unknown". String comparisons must use the constant for the specific field.
     */
    public String focusMode = "unknown";
    public int focusDistance = 0;
    public int focusDistanceMin = 0;
    public int focusDistanceMax = 0;
    public String indicatorMode = "Unknown";
    public int gain = 0;
    public int gainMin = 0;
    public int gainMax = 0;

    /**
     * May be null. In that case getSupportedCaptureInfo, getSupportedCaptureDataFormat and
     * getSupportedPowerLineFrequencyControlMode return null, while the other query methods
     * dereference it.
     */
    public CameraController camera;

    /**
     * Several groups reuse the same strings: "auto" appears in the exposure, white balance, focus
     * and indicator groups, and "off" in both focus and indicator. A value therefore has meaning
     * only together with the field it is stored in.
     */
    public static final String EXPOSURE_MODE_MANUAL = "manual";
    public static final String EXPOSURE_MODE_AUTO = "auto";
    public static final String EXPOSURE_MODE_UNKNOWN = "Unknown";
    @Deprecated
    public static final String WHITE_BALANCE_MODE_MANUAL = "manual";
    public static final String WHITE_BALANCE_MODE_AUTO = "auto";
    public static final String WHITE_BALANCE_MODE_INCANDESCENT = "incandescent";
    public static final String WHITE_BALANCE_MODE_FLUORESCENT = "fluorescent";
    public static final String WHITE_BALANCE_MODE_DAYLIGHT = "daylight";
    public static final String WHITE_BALANCE_MODE_CLOUDY_DAYLIGHT = "cloudy-daylight";
    public static final String WHITE_BALANCE_MODE_TWILIGHT  ="twilight";
    public static final String WHITE_BALANCE_MODE_UNKNOWN ="Unknown";
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN = "Unknown";
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_DISABLE = "disable";
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_50HZ = "50Hz";
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_60HZ = "60Hz";
    public static final String FOCUS_MODE_AUTO = "auto";
    public static final String FOCUS_MODE_OFF = "off";
    public static final String FOCUS_MODE_MANUAL = "manual";
    public static final String FOCUS_MODE_UNKNOWN = "unknown";
    /**
     * These are the values that getSupportedIndicatorMode lists for UVC cameras.
     */
    public static final String INDICATOR_MODE_ON = "on";
    public static final String INDICATOR_MODE_OFF = "off";
    public static final String INDICATOR_MODE_AUTO = "auto";
    public static final String INDICATOR_MODE_UNKNOWN = "Unknown";
    /** Fixed type YUV */
    public static final String CAPTURE_DATA_FORMAT_YUY2 = "yuy2";
    /** Fixed type H.264 */
    public static final String CAPTURE_DATA_FORMAT_H264 = "h264";
    /** Fixed type RGB565 */
    public static final String CAPTURE_DATA_FORMAT_RGB_565 = "rgb565";
    /** Fixed type ARGB8888 */
    public static final String CAPTURE_DATA_FORMAT_ARGB_8888 = "argb8888";
    /** Unknown type */
    public static final String CAPTURE_DATA_FORMAT_UNKNOWN = "Unknown";



    /**
     * 現在のデータ形式でサポートしているフレームサイズを取得します。
     * @return フレームサイズ配列のリストです。それぞれのフレームサイズ配列の0はwidth, 1はheightです。
     */
    public List<int[]> getSupportedCaptureInfo() {
        if (camera != null) {
            // The current captureDataFormat is passed in. For example, after
            // setCaptureDataFormat(CAPTURE_DATA_FORMAT_H264), the sizes returned are those for
            // "h264", even before the change is applied to the device.
            return camera.getFrameSizes(captureDataFormat);
        }
        // A null result means there is no controller; it does not mean an empty list.
        return null;
    }

    /**
     * サポートしているデータ形式を表す文字列を取得します。
     * @return サポートしているデータ形式の文字列のリスト
     */
    public List<String> getSupportedCaptureDataFormat() {
        if (camera != null) {
            // The list comes straight from the controller, with no filtering by device type.
            return camera.getSupportedFormats();
        }
        return null;
    }

    /**
     * サポートしているフォーカスモードを取得します。
     * @return UVCカメラのみフォーカスモードのリストを返します。それ以外のタイプのカメラではnullを返します。
     */
    public List<String> getSupportedFocusMode() {
        // No null check on camera comes first. On "Interface" and unrecognised device types, both
        // branches dereference it.
        String modelName = DeviceInfo.getDeviceType();
        switch (modelName) {
            case "Standalone":
                break;
            case "Interface": {
                // The list comes from the UVC device without change; "Standalone" falls through
                // and returns null.
                return this.camera.uvcDevice.getFocusModes();
            }
            default: {
                // Unrecognised device types, including "Unknown", are only logged and then return
                // null.
                Log.w(this.camera.tag, "Unknown model.");
            }
        }
        return null;
    }

    /**
     * サポートしているindicatorモードを取得します。
     * @return UVCカメラのみ指定indicatorモードを文字列配列で返します。それ以外のタイプのカメラではnullを返します。<br>auto, on, off
     */
    public List<String> getSupportedIndicatorMode() {
        String modelName = DeviceInfo.getDeviceType();
        switch (modelName) {
            case "Standalone":
                break;
            case "Interface": {
                // The modes come from the UVC device without change.
                return this.camera.uvcDevice.getIndicatorModes();
            }
            default: {
                Log.w(this.camera.tag, "Unknown model.");
            }
        }
        return null;
    }

    /**
     * サポートしているPowerLineFrequencyControlモードを取得します。
     * @return {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_50HZ}, {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_60HZ},{@link #POWER_LINE_FREQUENCY_CONTROL_MODE_DISABLE}の文字列配列が部分的な配列で返ります。
     */
    public List<String> getSupportedPowerLineFrequencyControlMode() {
        // Unlike the focus and indicator queries, this one checks for a null camera before reading
        // the device type.
        if (camera != null) {
            String modelName = DeviceInfo.getDeviceType();
            switch (modelName) {
                case "Standalone":
                    break;
                case "Interface": {
                    return this.camera.uvcDevice.getPowerLineFrequencyModes();
                }
                default: {
                    Log.w(this.camera.tag, "Unknown model.");
                }
            }
        }
        return null;
    }

    /**
     * ゲインコントロールがサポートされているかどうかを返します。
     * @return デバイスがゲインコントロールをサポートしている場合は true。それ以外の場合は false。
     */
    public boolean isGainControlSupported() {
        String modelName = DeviceInfo.getDeviceType();
        switch (modelName) {
            case "Standalone":
                break;
            case "Interface": {
                // uvcCamera stays null until the UVC device has been opened. This check therefore
                // reports false before open() succeeds, and also while a USB permission request is
                // still pending.
                final UvcCameraControl cameraControl = this.camera.uvcDevice.uvcCamera;
                return cameraControl != null && cameraControl.hasGain();
            }
            default: {
                Log.w(this.camera.tag, "Unknown model.");
            }
        }
        // "Standalone" and unrecognised device types never report gain control.
        return false;
    }

    /**
     * シャープネスコントロールがサポートされているかどうかを返します。
     * @return デバイスがシャープネスコントロールをサポートしている場合は true。それ以外の場合は false。
     */
    public boolean isSharpnessControlSupported() {
        String modelName = DeviceInfo.getDeviceType();
        switch (modelName) {
            case "Standalone":
                break;
            case "Interface": {
                final UvcCameraControl cameraControl = this.camera.uvcDevice.uvcCamera;
                // The same pre-open rule as for gain applies: a null uvcCamera gives false.
                return cameraControl != null && cameraControl.hasSharpness();
            }
            default: {
                Log.w(this.camera.tag, "Unknown model.");
            }
        }
        return false;
    }
    /**
     * The controller is stored as given. Settings fields keep their defaults until a caller fills
     * them.
     */
    public CameraProperty(CameraController camera) {
        this.camera = camera;
    }

    /**
     * 現在のexposureの値を取得します。<br>
     * @return          現在のexposureの値
     */
    public int getExposureStep() {
        return this.exposureStep;
    }

    /**
     * The Min/Max setters carry no Javadoc and no checks; for example, a Min larger than Max is
     * stored as given.
     */
    public void setExposureStepMin(int exposureStepMin) {
        this.exposureStepMin = exposureStepMin;
    }

    /**
     * exposureの最小値を取得します。
     * @return          exposureの最小値
     */
    public int getExposureStepMin() {
        return this.exposureStepMin;
    }

    public void setExposureStepMax(int exposureStepMax) {
        this.exposureStepMax = exposureStepMax;
    }

    /**
     * exposureの最大値を取得します。
     * @return          exposureの最大値
     */
    public int getExposureStepMax() {
        return this.exposureStepMax;
    }

    /**
     * 現在のexposureの値を設定します。<br>
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param exposureStep      直接設定する値。
     */
    public void setExposureStep(int exposureStep) {
        // The value is stored as given and never clamped here. For example, 200 is kept even when
        // exposureStepMax is 100.
        this.exposureStep = exposureStep;
    }

    public void setBrightnessMin(int brightnessMin) {
        this.brightnessMin = brightnessMin;
    }

    /**
     * デバイスの輝度(ブライトネス)の最小値を取得します。<br>
     * UVCカメラのみで、その他のデバイスでは0を返します。
     * @return          輝度の最小値
     */
    public int getBrightnessMin() {
        return this.brightnessMin;
    }

    public void setBrightnessMax(int brightnessMax) {
        this.brightnessMax = brightnessMax;
    }

    /**
     * デバイスの輝度(ブライトネス)の最大値を取得します。<br>
     * UVCカメラのみで、その他のデバイスでは0を返します。
     * @return          輝度の最大値
     */
    public int getBrightnessMax() {
        return this.brightnessMax;
    }

    /**
     * 現在の輝度(ブライトネス)を取得します。<br>
     * @return          現在の輝度の値
     */
    public int getBrightness() {
        return this.brightness;
    }

    /**
     * 現在の輝度(ブライトネス)を設定します。<br>
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param brightness    直接設定する値
     */
    public void setBrightness(int brightness) {
        // No bounds check is made against brightnessMin/brightnessMax.
        this.brightness = brightness;
    }

    public void setSharpnessMin(int sharpnessMin) {
        this.sharpnessMin = sharpnessMin;
    }

    /**
     * デバイスの鮮明度(シャープネス)の最小値を取得します。<br>
     * UVCカメラのみで、その他のデバイスでは0を返します。
     * @return          鮮明度の最小値
     */
    public int getSharpnessMin() {
        return this.sharpnessMin;
    }

    public void setSharpnessMax(int sharpnessMax) {
        this.sharpnessMax = sharpnessMax;
    }

    /**
     * デバイスの鮮明度(シャープネス)の最大値を取得します。<br>
     * UVCカメラのみで、その他のデバイスでは0を返します。
     * @return          鮮明度の最大値
     */
    public int getSharpnessMax() {
        return this.sharpnessMax;
    }

    /**
     * 現在の鮮明度(シャープネス)を取得します。<br>
     * @return          現在の鮮明度の値
     */
    public int getSharpness() {
        return this.sharpness;
    }

    /**
     * 現在の鮮明度(シャープネス)を設定します。<br>
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param sharpness    直接設定する値
     */
    public void setSharpness(int sharpness) {
        // No bounds check is made against sharpnessMin/sharpnessMax.
        this.sharpness = sharpness;
    }


    public void setWhiteBalanceTemperatureMin(int whiteBalanceTemperatureMin) {
        this.whiteBalanceTemperatureMin = whiteBalanceTemperatureMin;
    }

    /**
     * ホワイトバランスの色温度の最小値を取得します。<br>
     * UVCカメラのみで、その他のデバイスでは0を返します。
     * @return          ホワイトバランスの色温度の最小値
     */
    @Deprecated
    public int getWhiteBalanceTemperatureMin() {
        return this.whiteBalanceTemperatureMin;
    }

    public void setWhiteBalanceTemperatureMax(int whiteBalanceTemperatureMax) {
        this.whiteBalanceTemperatureMax = whiteBalanceTemperatureMax;
    }

    /**
     * ホワイトバランスの色温度の最大値を取得します。<br>
     * UVCカメラのみで、その他のデバイスでは0を返します。
     * @return          ホワイトバランスの色温度の最大値
     */
    @Deprecated
    public int getWhiteBalanceTemperatureMax() {
        return this.whiteBalanceTemperatureMax;
    }

    /**
     * 現在のホワイトバランスの色温度を取得します。<br>
     * @return          現在のホワイトバランスの色温度の値
     */
    @Deprecated
    public int getWhiteBalanceTemperature() {
        return this.whiteBalanceTemperature;
    }

    /**
     * 現在のホワイトバランスの色温度を設定します。<br>
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param whiteBalanceTemperature    直接設定する値
     */
    @Deprecated
    public void setWhiteBalanceTemperature(int whiteBalanceTemperature) {
        // The deprecated temperature value is still stored and kept alongside whiteBalanceMode.
        this.whiteBalanceTemperature = whiteBalanceTemperature;
    }


    public void setGainMin(int gainMin) {
        this.gainMin = gainMin;
    }

    /**
     * ゲインの最小値を取得します。<br>
     * UVCカメラのみで、その他のデバイスでは0を返します。
     * @return          ゲインの最小値
     */
    public int getGainMin() {
        return this.gainMin;
    }

    public void setGainMax(int gainMax) {
        this.gainMax = gainMax;
    }

    /**
     * ゲインの最大値を取得します。<br>
     * UVCカメラのみで、その他のデバイスでは0を返します。
     * @return          ゲインの最大値
     */
    public int getGainMax() {
        return this.gainMax;
    }

    /**
     * 現在のゲインの値を取得します。
     * @return 現在のゲインの値
     */
    public int getGain() {return this.gain;}

    /**
     * 現在のゲインを設定します。<br>
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param gain    設定する値
     */
    public void setGain (int gain) {this.gain = gain;}

    /**
     * 現在の露光モード(マニュアル/自動)を取得します。<br>
     * {@link #EXPOSURE_MODE_MANUAL}, {@link #EXPOSURE_MODE_AUTO}, {@link #EXPOSURE_MODE_UNKNOWN}が返ります。
     * @return          露光モード
     */
    public String getExposureMode() {
        return this.exposureMode;
    }

    /**
     * 現在の露光モード(マニュアル/自動)を設定します。<br>
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param exposureMode    設定する露光モードの文字列
     */
    public void setExposureMode(String exposureMode) {
        // Any string is accepted; it is not checked against the EXPOSURE_MODE_* constants.
        this.exposureMode = exposureMode;
    }

    /**
     * 現在のホワイトバランスモードの値を取得します。<br>
     * @return          現在のホワイトバランスモードの文字列<br>{@link #WHITE_BALANCE_MODE_MANUAL}, {@link #WHITE_BALANCE_MODE_AUTO}, {@link #WHITE_BALANCE_MODE_INCANDESCENT}, {@link #WHITE_BALANCE_MODE_FLUORESCENT}, {@link #WHITE_BALANCE_MODE_DAYLIGHT}, {@link #WHITE_BALANCE_MODE_CLOUDY_DAYLIGHT},{@link #WHITE_BALANCE_MODE_TWILIGHT},{@link #WHITE_BALANCE_MODE_UNKNOWN}
     */
    public String getWhiteBalanceMode() {
        return this.whiteBalanceMode;
    }

    /**
     * 現在のホワイトバランスモードを設定します。<br>
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param whiteBalanceMode    設定するホワイトバランスモードの文字列
     */
    public void setWhiteBalanceMode(String whiteBalanceMode) {
        this.whiteBalanceMode = whiteBalanceMode;
    }

    /**
     * 現在のPowerLineFrequencyControlモードの値を取得します。<br>
     * @return          現在のPowerLineFrequencyControlモードの文字列{@link #POWER_LINE_FREQUENCY_CONTROL_MODE_DISABLE},{@link #POWER_LINE_FREQUENCY_CONTROL_MODE_50HZ}, {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_60HZ}, {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN}
     */
    public String getPowerLineFrequencyControlMode() {
        return this.powerLineFrequencyControlMode;
    }

    /**
     * 現在のPowerLineFrequencyControlモードを設定します。<br>
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param powerLineFrequencyControlMode    設定するPowerLineFrequencyControlモードの文字列
     */
    public void setPowerLineFrequencyControlMode(String powerLineFrequencyControlMode) {
        this.powerLineFrequencyControlMode = powerLineFrequencyControlMode;
    }

    /**
     * 画像サイズを取得します。<br>
     * @return          画像の幅と高さの配列。インデックス0が幅、インデックス1が高さです。
     */
    public int[] getCaptureSize() {
        // A new array is built on each call. For example, after setCaptureSize(1280, 720) it
        // returns {1280, 720}, and writing to that array leaves the fields unchanged.
        int[] captureSize = new int[] { this.captureWidth, this.captureHeight };
        return captureSize;
    }

    /**
     * 画像サイズを設定します。<br>
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param width 幅
     * @param height 高さ
     */
    public void setCaptureSize(int width, int height) {
        // Both dimensions are stored without checking them against getSupportedCaptureInfo().
        this.captureWidth = width;
        this.captureHeight = height;
    }

    /**
     * 1秒あたりのキャプチャする画像の数を取得します。
     * @return          1秒あたりの画像数
     */
    public int getCaptureFps() {
        return this.captureFps;
    }

    /**
     * 1秒あたりのキャプチャする画像の数を設定します。
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param fps フレームレート
     */
    public void setCaptureFps(int fps) {
        // Zero and negative values are stored as given.
        this.captureFps = fps;
    }

    /**
     * 画像のデータ形式を文字列で取得します。<br>
     * @return          画像データの形式を表す文字列{@link com.epson.moverio.hardware.camera.CameraProperty#CAPTURE_DATA_FORMAT_YUY2},{@link com.epson.moverio.hardware.camera.CameraProperty#CAPTURE_DATA_FORMAT_RGB_565},{@link com.epson.moverio.hardware.camera.CameraProperty#CAPTURE_DATA_FORMAT_ARGB_8888},{@link com.epson.moverio.hardware.camera.CameraProperty#CAPTURE_DATA_FORMAT_H264}, {@link com.epson.moverio.hardware.camera.CameraProperty#CAPTURE_DATA_FORMAT_UNKNOWN}
     */
    public String getCaptureDataFormat() {
        return this.captureDataFormat;
    }

    /**
     * 画像のデータ形式を文字列で設定します。<br>
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param format 画像のデータ形式を表す文字列{@link com.epson.moverio.hardware.camera.CameraProperty#CAPTURE_DATA_FORMAT_YUY2},{@link com.epson.moverio.hardware.camera.CameraProperty#CAPTURE_DATA_FORMAT_RGB_565},{@link com.epson.moverio.hardware.camera.CameraProperty#CAPTURE_DATA_FORMAT_ARGB_8888},{@link com.epson.moverio.hardware.camera.CameraProperty#CAPTURE_DATA_FORMAT_H264}, {@link com.epson.moverio.hardware.camera.CameraProperty#CAPTURE_DATA_FORMAT_UNKNOWN}
     */
    public void setCaptureDataFormat(String format) {
        // Changing this also changes what getSupportedCaptureInfo() returns, because that call
        // reads this field.
        this.captureDataFormat = format;
    }

    /**
     * 現在のピントのモードを取得します
     * @return          {@link #FOCUS_MODE_AUTO}, {@link #FOCUS_MODE_MANUAL}, {@link #FOCUS_MODE_OFF}, {@link #FOCUS_MODE_UNKNOWN}
     */
    public String getFocusMode() {
        return this.focusMode;
    }

    /**
     * 現在のピントのモードを設定します
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param focusMode ピントのモード{@link #FOCUS_MODE_AUTO}, {@link #FOCUS_MODE_MANUAL}, {@link #FOCUS_MODE_OFF}, {@link #FOCUS_MODE_UNKNOWN}
     */
    public void setFocusMode(String focusMode) {
        this.focusMode = focusMode;
    }

    /**
     * 現在のフォーカスの距離を取得します
     * @return          フォーカスの距離
     */
    public int getFocusDistance() {
        return this.focusDistance;
    }

    /**
     * 現在のフォーカスの距離を設定します
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param focusDistance 設定するフォーカスの距離
     */
    public void setFocusDistance(int focusDistance) {
        // The value is not clamped to focusDistanceMin/focusDistanceMax.
        this.focusDistance = focusDistance;
    }

    /**
     * フォーカスの最大距離を設定します
     * @param max フォーカスの最大距離
     */
    public void setFocusDistanceMax(int max) {
        // The bound is stored only and does not affect focusDistance.
        this.focusDistanceMax = max;
    }

    /**
     * フォーカスの最大距離を取得します
     * @return フォーカスの最大距離
     */
    public int getFocusDistanceMax() {return focusDistanceMax;}

    /**
     * フォーカスの最小距離を設定します
     * @param min フォーカスの最小値
     */
    public void setFocusDistanceMin(int min) {focusDistanceMin = min;}

    /**
     * フォーカスの最小距離を取得します
     * @return フォーカスの最小距離
     */
    public int getFocusDistanceMin() {return focusDistanceMin;}

    /**
     * インジケータの設定モードを取得します。
     * @return {@link CameraProperty#INDICATOR_MODE_AUTO}, {@link CameraProperty#INDICATOR_MODE_ON}, {@link CameraProperty#INDICATOR_MODE_OFF}, {@link CameraProperty#INDICATOR_MODE_UNKNOWN}の文字列が返ります
     */
    public String getIndicatorMode() {
        return this.indicatorMode;
    }

    /**
     * インジケータの設定モードを設定します。
     * 反映する場合には、{@link CameraDevice#setParameters(CameraProperty)}に設定したパラメーターを渡してください。
     * @param mode インジケータをとる値{@link CameraProperty#INDICATOR_MODE_AUTO}, {@link CameraProperty#INDICATOR_MODE_ON}, {@link CameraProperty#INDICATOR_MODE_OFF}, {@link CameraProperty#INDICATOR_MODE_UNKNOWN}
     */
    public void setIndicatorMode(String mode) {
        // Any string is accepted, including ones outside getSupportedIndicatorMode().
        this.indicatorMode = mode;
    }
}
