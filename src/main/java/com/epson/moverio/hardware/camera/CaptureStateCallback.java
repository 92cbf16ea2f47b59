package com.epson.moverio.hardware.camera;

/**
 * 撮影の状態が変化したときのコールバック。
 * @deprecated use {@link CaptureStateCallback2} instead
 */
@Deprecated
public interface CaptureStateCallback {

    /**
     * プレビュー開始時に呼ばれます。
     */
    void onPreviewStarted();

    /**
     * プレビュー停止時に呼ばれます。
     */
    void onPreviewStopped();

    /**
     * 動画録画開始時に呼ばれます。
     */
    void onRecordStarted();

    /**
     * 動画録画終了時に呼ばれます。
     */
    void onRecordStopped();

    /**
     * 画像撮影開始時に呼ばれます。
     */
    void onCaptureStarted();

    /**
     * 画像撮影完了時に呼ばれます。
     */
    void onPictureCompleted();

    /**
     * 画像撮影中断時に呼ばれます。
     */
    void onCaptureStopped();

}
