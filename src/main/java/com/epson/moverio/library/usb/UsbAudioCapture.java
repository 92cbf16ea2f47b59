/*
 * Captures audio with Android AudioRecord and forwards it either to a native USB stream or to a
 * recorder codec. start first probes a temporary AudioRecord through a helper thread, then adopts
 * the parameters the system actually granted. It passes those parameters to the native side and
 * launches the inner RecordingThread. That thread reads blocks in a loop and hands each one to the
 * listener and then to a FrameConsumer chosen by native availability. running is the stop flag
 * shared by start, release and the thread, and nativeHandle is freed by release or finalize.
 */
package com.epson.moverio.library.usb;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Arrays;

public final class UsbAudioCapture implements NativeHandle, UsbCallback {
  /**
   * Native stream handle. It is zero when native code is unavailable or after release, and start
   * refuses to run with zero when native code is available.
   */
  public long nativeHandle;

  /**
   * Stays -1 until start sets it from AudioRecord.getMinBufferSize.
   */
  public int bufferSize = -1;

  /**
   * Together with useAltSource this picks the AudioRecord source: useSecondSource wins and selects
   * CAMCORDER, otherwise useAltSource selects VOICE_RECOGNITION, otherwise MIC.
   */
  public boolean useSecondSource = false;
  /** If true, clear buffer by zero (mutes) */
  public boolean clearBuffer;
  /**
   * Set by start before it launches the thread and cleared by release; the loop exits at its next
   * check.
   */
  public boolean running;
  /**
   * Only CodecFrameSink uses this, casting it to UsbRecorder; while it is null, frames are
   * dropped.
   */
  public DeviceController codec;

  /**
   * Parameters the probe recording really got; start stores them and RecordingThread reads them to
   * build its own AudioRecord.
   */
  public int sampleRate;
  public int channelConfig;
  public int audioFormat;

  public AudioListener listener;
  public RecordingThread recordingThread;

  public boolean useAltSource = false;

  /**
   * Read under the agree lock while the probe runs; start resets it to false before probing.
   */
  public boolean started = false;

  /** Set to -1 when the capture is closed. */
  public int state;
  /** Restart the capture when the stream restarts. */
  public boolean autoRestart;
  /** Whether the recording takes this capture's sound. */
  public boolean recordAudio;

  /**
   * A native stream handle is allocated only when native code is available; otherwise nativeHandle
   * stays 0 and audio goes to the codec.
   */
  public UsbAudioCapture() throws UsbException {
    if (CodecUtil.isNativeAvailable()) {
      long handle[] = new long[1];
      UsbJNI.checkError(UsbJNI.n900(handle));
      nativeHandle = handle[0];
    }
  }

  @Override
  public void finalize() {
    if (nativeHandle != 0) {
      UsbJNI.stopStream(nativeHandle);
    }
    nativeHandle = 0;
  }

  /**
   * Ends the recording thread, which then releases its AudioRecord, and stops the native stream at
   * most once, because nativeHandle is zeroed afterwards; a later release or finalize then does
   * nothing.
   */
  public final void release() {
    running = false;
    if (nativeHandle != 0) {
      UsbJNI.stopStream(nativeHandle);
    }
    nativeHandle = 0;
  }

  public class RecordingThread extends Thread {
    @Override
    public void run() {
      AudioRecord audioRecord = null;
      try {
        AudioBuffer audioBuffer = null;
        // With native code each read fills up to the minimum buffer size computed by start;
        // without it, reads use fixed 1024-byte blocks.
        int sizeInBytes = bufferSize;
        FrameConsumer consumer;

        if (CodecUtil.isNativeAvailable()) {
          consumer = new UsbFrameSink();
        } else {
          consumer = new CodecFrameSink();
          sizeInBytes = 1024;
        }
        // The system buffer is twice the read block, for example 2048 bytes when reading 1024-byte
        // blocks.
        audioRecord =
            new AudioRecord(
                useSecondSource ? MediaRecorder.AudioSource.CAMCORDER
                    : useAltSource ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC,
                sampleRate,
                CodecUtil.toAudioChannelConfig(channelConfig),
                CodecUtil.toChannelCountCode(audioFormat),
                sizeInBytes * 2);
        audioBuffer = new AudioBuffer(sizeInBytes);
        audioRecord.startRecording();

        while (running) {
          int count = audioRecord.read(audioBuffer.data, 0, audioBuffer.data.length);
          // Zero or a negative error code leaves nothing to pass on, so the thread waits 10 ms and
          // reads again.
          if (count <= 0) {
            sleep(10);
          } else {
            // The listener sees the buffer before the sink writes it, so it still gets the data
            // before CodecFrameSink mutes it.
            if (listener != null) {
              listener.onBuffer(audioBuffer);
            }
            // throws InterruptedException, UsbException
            consumer.writeFrame(audioBuffer, count);
            continue;
          }
        }
      } catch (Throwable e) {
        // Errors after release has cleared running, and interrupts, are not reported, so a
        // shutdown does not surface as an error.
        if (running && listener != null && !(e instanceof InterruptedException)) {
          listener.onError(e);
        }
      } finally {
        // Runs on every exit path; failures while stopping a record that never started are
        // ignored.
        if (audioRecord != null) {
          try {
            audioRecord.stop();
            audioRecord.release();
          } catch (Exception ignore) {
          }
        }
      }
    }
  }

  public void start(int sampleRate, int channelCount, int bitsPerSample, AudioListener listener)
      throws UsbException {
    // After release the handle is 0, so with native code a released capture cannot be started
    // again.
    if (CodecUtil.isNativeAvailable() && nativeHandle == 0) {
      throw new IllegalStateException();
    }
    bufferSize =
        AudioRecord.getMinBufferSize(
            sampleRate,
            CodecUtil.toAudioChannelConfig(channelCount),
            AudioFormat.ENCODING_PCM_16BIT);
    // Without native code, a minimum above 25600 bytes is raised to 51200: a minimum of 30000
    // becomes 51200, while 20000 is kept.
    if (!CodecUtil.isNativeAvailable() && (1024 * 25) < bufferSize) {
      bufferSize = 1024 * 50;
    }
    // Lock shared with the probe thread for reading and writing started.
    Object agree = new Object();

    final AudioRecord tmpRecord =
        new AudioRecord(
            useSecondSource ? MediaRecorder.AudioSource.CAMCORDER
                : useAltSource ? MediaRecorder.AudioSource.VOICE_RECOGNITION : MediaRecorder.AudioSource.MIC,
            sampleRate,
            CodecUtil.toAudioChannelConfig(channelCount),
            AudioFormat.ENCODING_PCM_16BIT,
            bufferSize * 2);

    started = false;
    // Probe whether the audio buffer can be read before starting the real recording
    new com.epson.moverio.library.usb.RecordingThread(this, tmpRecord, agree).start();
    // Polls up to 20 times at 10 ms, about 200 ms in all, and stops early once started is true or
    // the wait is interrupted.
    for (int i = 0; i < 20; i++) {
      try {
        Thread.sleep(10);
        synchronized (agree) {
          if (started == true) {
            break;
          }
        }
      } catch (InterruptedException e) {
        break;
      }
    }

    // Reads back the rate, channel layout and format the temporary record really uses, which may
    // differ from the request, before releasing it.
    sampleRate = tmpRecord.getSampleRate();
    channelCount = CodecUtil.fromAudioChannelConfig(tmpRecord.getChannelConfiguration());
    bitsPerSample = CodecUtil.fromChannelCountCode(tmpRecord.getAudioFormat());
    tmpRecord.stop();
    tmpRecord.release();

    // If the probe never set started within the wait, start fails and no recording thread runs.
    synchronized (agree) {
      if (started != true) {
        throw new UsbException("The audio buffer can not read.");
      }
    }

    this.sampleRate = sampleRate;
    this.channelConfig = channelCount;
    this.audioFormat = bitsPerSample;

    // The native side gets the same block size and parameters the thread will deliver.
    if (CodecUtil.isNativeAvailable()) {
      UsbJNI.submitRequest(nativeHandle, bufferSize, sampleRate, channelCount, bitsPerSample);
    }
    this.listener = listener;
    // running must be true before the thread starts, or its loop would exit at once.
    running = true;
    recordingThread = new RecordingThread();
    recordingThread.start();
  }

  public static final class AudioBuffer {
    public byte data[];

    public AudioBuffer(int bufferSize) {
      data = new byte[bufferSize];
    }
  }

  private interface FrameConsumer {
    void writeFrame(AudioBuffer buffer, int count) throws UsbException, InterruptedException;
  }

  private class UsbFrameSink implements FrameConsumer {
    @Override
    public void writeFrame(AudioBuffer buffer, int count) throws UsbException, InterruptedException {
      UsbJNI.writeBlock(nativeHandle, buffer.data, count);
    }
  }

  private class CodecFrameSink implements FrameConsumer {
    @Override
    public void writeFrame(AudioBuffer buffer, int count)
        throws UsbException, InterruptedException {
      if (codec == null) {
        return;
      }
      try {
        UsbRecorder controller = (UsbRecorder) codec;
        if (buffer != null) {
          // Muting zeroes the whole array, so the codec receives count bytes of silence.
          if (clearBuffer) {
            Arrays.fill(buffer.data, (byte) 0);
          }
          // A frame is queued only when writeAudio reports true.
          if (controller.writeAudio(buffer.data, count)) {
            controller.queueAudioFrame();
          }
        }
      } catch (IllegalStateException ex) {
        listener.onError(new UsbException(UsbError.CANNOT_USE_CODEC));
      }
    }
  }

  /**
   * Listener for audio
   *
   */
  public interface AudioListener {
    void onBuffer(AudioBuffer buffer) throws UsbException;

    void onError(Throwable error);
  }
}
