/*
 * Runs a UVC video stream on a native USB handle. start parses unit and control descriptors from a
 * native buffer and picks a device module. startStreaming submits the video request, fills a free
 * queue with FrameBuffers and starts an input thread and a callback thread that cycle buffers
 * between the free and ready queues. The input thread reads frames into buffers or, for H264 with
 * processing enabled, feeds reads to an H264Decoder whose FrameHandler fills them. The callback
 * thread passes each ready buffer to the frame listener and, while recording, to the UsbRecorder.
 * stop ends streaming, clears descriptors, releases the module and closes the handle.
 */
package com.epson.moverio.library.usb;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.library.ErrorCode;
import com.epson.moverio.library.LibraryException;
import com.epson.moverio.library.UvcCameraControl.ErrorCallback;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/*
 * UVCビデオストリームクラス
 */
public final class UvcVideoStream extends UsbStreamInterface {
	/**
	 * Held for the whole of startStreaming and stopStreaming, so one of them finishes before the
	 * other begins.
	 */
	public Object lock = new Object();
	/**
	 * When false, CallbackThread skips the frame listener but still does recording delivery and
	 * returns the buffer to freeQueue.
	 */
	public boolean callbackEnabled = true;
	/**
	 * Set from startStreaming's autoStream argument before H264 forces the native flag off. It
	 * selects the decoder path for H264, the FrameBuffer sizing and whether frames go to the
	 * recorder.
	 */
	public boolean processingEnabled = true;
	public boolean closing = false;
	public boolean paused = false;
	/**
	 * startStreaming reads this for queue capacity and buffer count. Changing it while streaming has no
	 * effect until the next start.
	 */
	public int queueSize = 2;
	/**
	 * Chooses which thread feeds the recorder: when true the input thread or FrameHandler does,
	 * when false CallbackThread does. When false it also lets the override sizes take effect.
	 */
	public boolean autoSize = true;
	/**
	 * Loop condition of every worker thread; startStreaming sets it after the request is submitted
	 * and stopStreaming clears it first.
	 */
	public boolean streaming;
	/**
	 * Capture size from startStreaming, raised to the decoder's size when that is larger, and used
	 * to size FrameBuffers on the processing path.
	 */
	public int frameWidth;
	public int frameHeight;
	public StreamFormat format;
	public StreamListener listener;
	public Thread inputThread;
	public Thread callbackThread;
	public Thread auxThread;

	/**
	 * Read target of CaptureThread, reused for every read; it exists only on the H264 decode path.
	 */
	public byte[] rawBuffer;

	/**
	 * Only consulted when processingEnabled; null, or a format the FrameBuffer constructor does
	 * not handle, gives YUV422-sized buffers.
	 */
	public CodecUtil.PixelFormat colorFormat = null;
	/**
	 * Zero keeps the decoder's own rate; any other value is applied before decoder.start.
	 */
	public int decoderFps = 0;

	/**
	 * Filled buffers waiting for CallbackThread. Its capacity equals the number of buffers in
	 * circulation, so adding a buffer just taken from freeQueue cannot overflow it.
	 */
	public ArrayBlockingQueue<FrameBuffer> readyQueue;
	public ArrayBlockingQueue<FrameBuffer> freeQueue;

	/**
	 * Treated as a UsbRecorder wherever it is used. Frames reach the recorder only while it is set
	 * and recording, and stopStreaming clears it.
	 */
	public DeviceController controller;

	public H264Decoder decoder;

	/**
	 * Passed to FrameHandler as rawMode and to H264Decoder; on the non-native path, H264 frames
	 * reach the recorder only when it is true.
	 */
	public boolean fastPath = true;

	public List<UnitDescriptor> units;

	private enum ExternalUnitType {
		UVCFUNC_EXTERNAL_NONE,
		UVCFUNC_EXTERNAL_FCB,
		UVCFUNC_EXTERNAL_MCSW225,
		UVCFUNC_EXTERNAL_MCSE291
	}

	/**
	 * Chosen by start; stop releases it and resets usbdeviceType to NONE.
	 */
	public DeviceModule deviceModule = null;
	private ExternalUnitType usbdeviceType = ExternalUnitType.UVCFUNC_EXTERNAL_NONE;

	/**
	 * These three take effect only when autoSize is false and the value is above zero; otherwise
	 * the getters report the stream's own sizes.
	 */
	public int overrideWidth = 0;
	public int overrideHeight = 0;
	public int frameWidthOverride = 0;
	/**
	 * FrameHandler copies one decoded frame into snapshotFrame when both are set and snapshotReady
	 * is false, then sets snapshotReady and wakes waiters on snapshotLock.
	 */
	public Object snapshotLock = null;
	public boolean snapshotReady = false;
	public FrameBuffer snapshotFrame;

	/**
	 * When true, TransferThread stamps each buffer with getHandleInfo; otherwise timestamp stays
	 * -1.
	 */
	public boolean timestampEnabled = false;


	/**
	 * The code is what startStreaming passes to submitVideoRequest.
	 */
	public enum CompressionType {
		UNCOMPRESSED(1),
		MJPEG(2),
		H264(3);
		public int code;
		private CompressionType(int code) {
			this.code = code;
		}
	}

	/**
	 * Its code also goes to submitVideoRequest; startStreaming rejects a null pixel format, so
	 * UNKNOWN serves as the default.
	 */
	public enum PixelFormat {
		UNKNOWN(0),
		YUY2(1),
		UYVY(2),
		RGB565(3),
		GRAY8(4),
		GRAY10(5),
		I420(6),
		USER_UE(100);
		public int code;
		private PixelFormat(int code) {
			this.code = code;
		}
	}

	/**
	 * ビデオストリーム（非圧縮・MJPEG・H264）を扱うためのフォーマットクラス
	 */
	public static final class StreamFormat {
		/**
		 * ストリームの圧縮種別
		 */
		public CompressionType format;	// 圧縮種別（非圧縮・MJPEG・H264）

		/**
		 * ストリームの画素フォーマット種別(TODO:説明は使用時)
		 */
		public PixelFormat pixelFormat = PixelFormat.UNKNOWN;	// 非圧縮時の画素フォーマット種別

		/**
		 * ストリームのフレーム幅
		 */
		public int width;				// フレーム幅

		/**
		 * ストリームのフレーム高さ
		 */
		public int height;				// フレーム高さ

		/**
		 * フレーム単位の最大データサイズ
		 * @see #getMaxFrameSize()
		 */
		public int maxFrameSize;		// １フレームの最大データサイズ

		/**
		 * Carried by the constructors and copy but ignored by equals and toString.
		 */
		public short formatIndex;
		public int stride;
		public int sequence;

		public StreamFormat(
				CompressionType format,
				PixelFormat pixelFormat,
				int width,
				int height,
				int maxFrameSize,
				short formatIndex,
				int stride,
				int sequence) {
			this.format = format;
			this.pixelFormat = pixelFormat;
			this.width = width;
			this.height = height;
			this.maxFrameSize = maxFrameSize;
			this.formatIndex = formatIndex;
			this.stride = stride;
			this.sequence = sequence;
		}

		public StreamFormat(CompressionType format, int width, int height, int maxFrameSize) {
			this(format, PixelFormat.UNKNOWN, width, height, maxFrameSize, (short) 0, 0, 0);
		}

		/**
		 * startStreaming keeps such a copy, so editing the caller's object afterwards does not
		 * change the active format.
		 */
		public final StreamFormat copy() {
			return new StreamFormat(format, pixelFormat, width, height, maxFrameSize,
					formatIndex, stride, sequence);
		}

		/**
		 * １フレームの最大データサイズ[byte]を取得する。
		 * @return	最大データサイズ
		 */
		public int getMaxFrameSize() {
			return maxFrameSize;
		}

		/**
		 * Two formats are equal when compression, pixel format, size and maxFrameSize match; any
		 * other object falls back to Object identity.
		 */
		@Override
		public boolean equals(Object obj) {
			if(!(obj instanceof StreamFormat))
				return super.equals(obj);
			StreamFormat f = (StreamFormat) obj;
			return f.format == this.format && f.pixelFormat == this.pixelFormat && f.width == this.width
					&& f.height == this.height && f.maxFrameSize == this.maxFrameSize;
		}

		@Override
		public String toString() {
			return format + "/" + width + "x" + height;
		}
	}

	/**
	 * Two bytes per pixel, so 640x480 needs 614400 bytes.
	 */
	public static int yuv422Size(int width, int height) {
		return width * height * 2;
	}

	/**
	 * ビデオストリームのフレーム一時詰め込みバッファクラス
	 */
	public final class FrameBuffer {
		public byte[] data;
		public int length;
		public long timestamp = -1;

		/**
		 * The boolean only tells the two constructors apart.
		 */
		private FrameBuffer(boolean unused, int width, int height, CodecUtil.PixelFormat pixelFormat) {
			int imageSize = 0;
			if(pixelFormat != null) {
				switch (pixelFormat) {
				// For a frame 641 wide and 480 high: (1923 + 1) * 480 + 54 = 923574 bytes.
				case BMP24:
					// pixel:24bit+4byte alignment
					imageSize = (width*3 + width%4) * height + 54;	// 54 is bmp file header size
					break;
				// Semi-planar 4:2:0 takes 1.5 bytes per pixel, so 640x480 gives 460800.
				case YUV420SP:
				case YVU420SP:
					imageSize = width * height * 3/2;
					break;
				default:
					imageSize = 0;
					break;
				}
			}
			if(imageSize == 0) {
				// If converter can't be used, get YUV422(Captured data size)
				imageSize = UvcVideoStream.yuv422Size(width, height);
			}
			data = new byte[imageSize];
		}

		/**
		 * Sized from the stream format rather than the frame size. startStreaming has already rejected a
		 * null compression type.
		 */
		private FrameBuffer(boolean unused, StreamFormat format) {
			int imageSize = 0;
			switch (format.format) {
			case UNCOMPRESSED:
			case MJPEG:
			case H264:
				// Every compression type gets room for a whole YUV422 frame, for example 614400
				// bytes at 640x480.
				imageSize = UvcVideoStream.yuv422Size(format.width, format.height);
				break;
			default:
				break;
			}
			data = new byte[imageSize];
		}

		/**
		 * フレームデータバッファを取得する。
		 * @return	フレームデータを格納しているバイト配列
		 */
		public byte[] getData() {
			return data;
		}

		/**
		 * フレームデータ長を取得する。
		 * @return	フレームデータ長
		 */
		public int getLength() {
			return length;
		}
	}

	/**
	 * ビデオストリームのインプットスレッドクラス
	 *
	 * 圧縮データを不要な処理を加えずそのまま受信キューに追加する。
	 */
	private class TransferThread extends Thread {
		public void run() {
			try {
				while(streaming) {
					// The 100 ms timeout lets the loop see that stopStreaming cleared streaming, even when
					// no buffer comes back.
					FrameBuffer buffer = freeQueue.poll(100, TimeUnit.MILLISECONDS);
					if(buffer == null)
						continue;
					// The returned count becomes the frame length that the listener and recorder
					// see.
					buffer.length = UsbJNI.readData(nativeHandle, buffer.data);

					if(timestampEnabled)
						buffer.timestamp = UsbJNI.getHandleInfo(nativeHandle);

					// If recording, send data directly
					if (controller != null && !CodecUtil.isNativeAvailable() && autoSize && processingEnabled &&
							((UsbRecorder)controller).recording)
						deliverFrame(UvcVideoStream.this, buffer);
					// The buffer came from freeQueue, so readyQueue holds fewer than queueSize
					// buffers and this add fits.
					readyQueue.add(buffer);
				}
			}catch (Throwable e) {
				// Failures after stopStreaming cleared streaming, and interrupts, end the thread silently.
				// The listener must be an ErrorCallback for this cast to succeed.
				if(streaming && !(e instanceof InterruptedException))
					((ErrorCallback)listener).onError(e);
			}
		}
	}

	/**
	 * ビデオストリームのインプットスレッドクラス
	 *
	 * 圧縮データを内部デコーダに送り解析・YUV変換を行う。その後受信キューに追加する。
	 */
	private class CaptureThread extends Thread {
		public void run() {
			try {
				while(streaming) {
					// rawBuffer is reused for every read, and readData's return is passed on as
					// the byte count.
					int ret = UsbJNI.readData(nativeHandle, rawBuffer);
					decoder.queueInput(rawBuffer, ret);
				}
			}catch (Throwable e) {
				if(streaming && !(e instanceof InterruptedException))
					((ErrorCallback)listener).onError(e);
			}
		}
	}

	/**
	 * ビデオストリームの配信スレッドクラス
	 *
	 * 受信済みのデータをコールバックする。
	 */
	private class CallbackThread extends Thread {
		public void run() {
			try {
				while(streaming) {
					FrameBuffer buffer = readyQueue.poll(100, TimeUnit.MILLISECONDS);
					if(buffer == null)
						continue;
					if(callbackEnabled) {
						// The listener must be an ErrorCallback; its handle is pointed at this
						// buffer before onFrame, so the frame listener reads this frame.
						ErrorCallback callback = (ErrorCallback)listener;
						callback.handle.frameBuffer = buffer;
						try {
							callback.getFrameListener().onFrame(callback.handle);
						}catch(LibraryException e) {
							throw new UsbException(ErrorCode.toUsbError(e.error));
						}
					}

					// Recording delivery for autoSize false. streaming is checked again since
					// stopStreaming may have started while the callback ran.
					if(streaming && controller != null && processingEnabled && !autoSize) {
						if (((UsbRecorder)controller).recording) {
							// With the native codec, the raw bytes go through sendBytes; otherwise
							// deliverFrame writes them to the UsbRecorder.
							if (CodecUtil.isNativeAvailable()) {
								UsbJNI.sendBytes(nativeHandle, buffer.data);
							} else {
								if (!isH264Streaming() || fastPath) {
									// Non-H264 stream or fast path: send the frame as captured
									deliverFrame(UvcVideoStream.this, buffer);
								}
							}
						}
					}

					// The buffer is recycled whether or not the callback or the recorder used it.
					freeQueue.add(buffer);
				}
			}catch (Throwable e) {
				if(streaming && !(e instanceof InterruptedException))
					((ErrorCallback)listener).onError(e);
			}
		}
	}

	/**
	 * ビデオストリームのフレームコールバックイベントリスナー
	 */
	public interface StreamListener {
		void onError(Throwable error);
	}

	/**
	 * Receives decoded frames from H264Decoder. It copies them as-is in rawMode or converts them
	 * through convertBuffer, and puts each result on readyQueue in a buffer taken from freeQueue.
	 */
	class FrameHandler implements H264Decoder.FrameSink {
		public int width;
		public int height;
		public boolean rawMode;
		public byte[] convertBuffer = null;
		/**
		 * Zero means not chosen yet; the first converted frame picks YUV420P or YUV420SP from the
		 * decoder's detected format.
		 */
		public int colorSpace = 0;
		/**
		 * The size convertBuffer was allocated for, at 1.5 bytes per pixel: 1280x720 gives 1382400
		 * bytes.
		 */
		public int bufferWidth;
		public int bufferHeight;

		private FrameHandler(int w, int h, int bw, int bh, boolean rawMode) {
			width = w;
			height = h;
			bufferWidth = bw;
			bufferHeight = bh;
			this.rawMode = rawMode;
			if(!rawMode) {
				convertBuffer = new byte[bw * bh *3/2];
			}
		}

		@Override
		public void onOutput(ByteBuffer frameBuffer, int frameSize) {
			// Output arriving after stopStreaming, or a null buffer, is dropped.
			if(!streaming)
				return;
			if(frameBuffer == null)
				return;
			// Waits in 100 ms steps for a free buffer and gives up once streaming is cleared, so
			// output is lost while every buffer is held elsewhere.
			while(streaming) {
				try {
					FrameBuffer frame = freeQueue.poll(100, TimeUnit.MILLISECONDS);
					if(frame == null)
						continue;

					// Output larger than the buffer is cut: 700000 bytes into a 614400-byte buffer
					// keeps 614400.
					frame.length = frameSize > frame.data.length ?
							frame.data.length : frameSize;

					if (rawMode) {
						frameBuffer.get(frame.data, 0, frame.length);
					} else {
						if(colorSpace == 0)
							colorSpace = (UvcVideoStream.this.decoder.detectedFormat == H264Decoder.ColorFormat.I420) ?
									CodecUtil.PixelFormat.YUV420P.code : CodecUtil.PixelFormat.YUV420SP.code;

						int decoderWidth = UvcVideoStream.this.decoder.width;
						int decoderHeight = UvcVideoStream.this.decoder.height;
						// Grows convertBuffer before copying when the decoder reports a larger
						// size than it was made for.
						if(decoderWidth > bufferWidth || decoderHeight > bufferHeight) {
							resize(decoderWidth, decoderHeight);
						}

						frameBuffer.get(convertBuffer, 0, frame.length);
						// Converts from convertBuffer into frame.data; any exception lands in the
						// catch below.
						UsbJNI.checkError(UsbJNI.n209(colorSpace, width, height,
								decoderWidth, decoderHeight, convertBuffer, bufferWidth, bufferHeight, frame.data));
					}

					// If processing, use decoded frame
					if(controller != null && !CodecUtil.isNativeAvailable() && autoSize && processingEnabled
							&& ((UsbRecorder)controller).recording && fastPath) {
						deliverFrame(UvcVideoStream.this, frame);
					}
					else if(snapshotFrame != null && snapshotLock != null && !snapshotReady) {
						// Copies frame.length bytes and wakes any thread waiting on snapshotLock;
						// snapshotReady stops further copies until it is cleared.
						synchronized(snapshotLock) {
							ByteBuffer.wrap(frame.data).get(snapshotFrame.data, 0, frame.length);
							snapshotReady = true;
							snapshotLock.notifyAll();
						}
					}

					readyQueue.add(frame);
					break;
				}catch (Throwable e) {
					if(streaming && !(e instanceof InterruptedException))
						((ErrorCallback)listener).onError(e);
					break;
				}
			}
		}

		/**
		 * Reallocates only when growing in converting mode, yet always records the new size. Going
		 * from 640x480 to 1280x720 allocates 1382400 bytes, while shrinking keeps the old array.
		 */
		public final void resize(int nw, int nh) {
			if(!rawMode && (nw > bufferWidth || nh > bufferHeight)) {
				convertBuffer = new byte[nw * nh *3/2];
			}
			bufferWidth = nw;
			bufferHeight = nh;
		}
	}

	/** ビデオストリームを起動する。
	 *
	 * このメソッドを呼び出すと、カメラからビデオストリームの配信が開始される。
	 * @param format コール後も優先される出力フォーマット
	 * @param streamWidth	内部取り込みフレーム幅
	 * @param streamHeight	内部取り込みフレーム高さ
	 * @param autoStream	自動転送フラグ
	 * @param listener	フレーム・エラーコールバック
	 * @throws UsbException
	 */
	public void startStreaming(StreamFormat format, final int streamWidth, final int streamHeight, boolean autoStream, StreamListener listener) throws UsbException {
		synchronized(lock) {
			// A second start without stopStreaming is refused.
			if(this.streaming)
				throw new UsbException(UsbError.STREAMING_STARTED);
			if(listener == null || format == null || format.format == null || format.pixelFormat == null)
				throw new IllegalArgumentException();
			// The capture size must cover the output format; for example, a 1280x720 format with a
			// 640x480 capture is rejected.
			if(streamWidth < format.width || streamHeight < format.height)
				throw new IllegalArgumentException();

			// Fresh queues on each start pick up the current queueSize.
			freeQueue = new ArrayBlockingQueue<FrameBuffer>(queueSize);
			readyQueue = new ArrayBlockingQueue<FrameBuffer>(queueSize);

			this.processingEnabled = autoStream;
			// H264 is always requested with autoStream false; the caller's value survives in
			// processingEnabled.
			if(isH264(format))
				autoStream = false;

			UsbJNI.submitVideoRequest(nativeHandle, format.format.code, format.pixelFormat.code,
					format.width, format.height,
					streamWidth, streamHeight, format.maxFrameSize, autoStream);
			frameWidth = streamWidth;
			frameHeight = streamHeight;
			Object callbackFormat = format.copy();
			this.format = (StreamFormat)callbackFormat;

			this.listener = listener;
			// Set before the threads exist, since their loops exit at once while it is false.
			this.streaming = true;

			// H264 is decoded internally before delivery
			if(isH264(format) && processingEnabled) {
				inputThread = new CaptureThread();
				// Sized from the output format: 1920x1080 gives 829440 bytes.
				rawBuffer = new byte[this.format.width * this.format.height *2/5];
				// fastPath becomes rawMode, so the fast path copies decoder output instead of
				// converting it.
				FrameHandler frameHandler = new FrameHandler(format.width, format.height, frameWidth, frameHeight, fastPath);
				decoder = new H264Decoder(UvcVideoStream.this, frameHandler, fastPath);

				try {
					if(decoderFps != 0) {
						decoder.fps = decoderFps;
						decoder.applyFps();
					}

					decoder.start();

					// The capture size grows to the decoder's: 1280x720 requested with a 1920x1088
					// decoder becomes 1920x1088.
					int decodeWidth = decoder.width;
					int decodeHeight = decoder.height;
					if(decodeWidth > frameWidth)
						frameWidth = decodeWidth;
					if(decodeHeight > frameHeight)
						frameHeight = decodeHeight;

					frameHandler.resize(frameWidth, frameHeight);
				}catch (IOException e) {
					// Nothing is left streaming, so a later start is not refused.
					stopStreaming();
					throw new UsbException(UsbError.ERROR_DECODE, "Decoder start error.", e);
				}catch (UsbException e) {
					// stopStreaming takes lock again here, which works because Java monitors are
					// reentrant.
					stopStreaming();
					throw e;
				}
			}
			else {
				inputThread = new TransferThread();
			}

			// Exactly queueSize buffers are made. The processing path sizes them from the capture
			// size and colorFormat, the other path from the stream format.
			for(int i = 0; i < queueSize; ++i) {
				if(processingEnabled)
					freeQueue.add(new FrameBuffer(true, frameWidth, frameHeight, this.colorFormat));
				else
					freeQueue.add(new FrameBuffer(true, format));
			}

			inputThread.start();
			callbackThread = new CallbackThread();
			callbackThread.start();
		}
	}

	/**
	 * Returns the override only when autoSize is false and it is positive; before any start,
	 * format is null and 0 is returned.
	 */
	public int getWidth() {
		if( !autoSize && overrideWidth > 0 )
			return overrideWidth;
		return format ==null ? 0 : format.width;
	}

	public int getHeight() {
		if( !autoSize && overrideHeight > 0 )
			return overrideHeight;
		return format ==null ? 0 : format.height;
	}


	/**
	 * Same rule as getWidth with frameWidthOverride, but it falls back to the capture width rather
	 * than the format width.
	 */
	public int getFrameWidth() {
		if( !autoSize && frameWidthOverride > 0 )
			return frameWidthOverride;
		return frameWidth;
	}

	public final boolean isH264(StreamFormat format) {
		return format.format == CompressionType.H264;
	}

	/**
	 * Throws UNSUPPORTED_OPERATION instead of answering when no stream is running.
	 */
	public boolean isH264Streaming() throws UsbException {
		if(!this.streaming || format == null)
			throw new UsbException(UsbError.UNSUPPORTED_OPERATION);
		return isH264(format);
	}

	public void stopStreaming() {
		synchronized(lock) {
			// Cleared first so every loop ends and the catch blocks stop reporting errors.
			streaming = false;

			controller = null;

			if (nativeHandle != 0) {
				UsbJNI.resetDevice(nativeHandle);
			}
			// interrupt wakes a thread waiting in a queue poll, and join waits for it to end
			// before the decoder and queues are torn down.
			if(inputThread != null) {
				inputThread.interrupt();
				try{ inputThread.join(); }
				catch (InterruptedException e) {}
				inputThread = null;
			}

			// The decoder stops only after CaptureThread has ended, so no input is queued into a
			// stopped decoder.
			if(decoder != null) {
				decoder.stop();
				decoder = null;
				rawBuffer = null;
			}

			if(nativeHandle != 0)
				UsbJNI.stopTransfer(nativeHandle);

			if(callbackThread != null) {
				callbackThread.interrupt();
				try{ callbackThread.join(); }
				catch (InterruptedException e) {}
				callbackThread = null;
			}

			if(auxThread != null) {
				auxThread.interrupt();
				try{ auxThread.join(); }
				catch (InterruptedException e) {}
				auxThread = null;
			}

			// Queues are emptied and dropped; the next startStreaming builds new ones.
			if(freeQueue != null) {
				while(freeQueue.iterator().hasNext())
					freeQueue.remove(freeQueue.iterator().next());
				freeQueue = null;
			}
			if(readyQueue != null) {
				while(readyQueue.iterator().hasNext())
					readyQueue.remove(readyQueue.iterator().next());
				readyQueue = null;
			}
			// Cleared last, after every thread that might report to it has been joined.
			listener = null;
		}
	}

	@Override
	public void openNative(long[] handle, long fd, int options) throws UsbException {
		UsbJNI.checkError(UsbJNI.n500(handle, fd, options));
	}

	@Override
	public void closeNative(long handle) {
		UsbJNI.freeBuffer(handle);
	}

	@Override
	public void stop() {
		// Streaming ends before the descriptors are cleared, and the handle is closed last, after
		// the module is released.
		stopStreaming();

		if(units != null) {
			for(int i = 0; i < units.size(); ++i) {
				UnitDescriptor ud = units.get(i);
				ud.unitId = 0;
				ud.controls.removeAll(ud.controls);
			}
			units.removeAll(units);
			units = null;
		}

		if (deviceModule != null) {
			deviceModule.release();
			deviceModule = null;
			usbdeviceType = ExternalUnitType.UVCFUNC_EXTERNAL_NONE;
		}

		// UVCデバイスハンドルを閉じる
		closeHandle();
	}

	@Override
	public void start() throws UsbException {
		// The native call fills this 10,000-byte array, which is then parsed from the start: a
		// unit-count byte, then that many unit records.
		LittleEndianBuffer buffer = new LittleEndianBuffer(10 * 1000);

		UsbJNI.writeRaw(nativeHandle, buffer.buffer.array());

		int unitCount = buffer.buffer.get();
		units = new ArrayList<UnitDescriptor>(unitCount);
		for(int i = 0; i < unitCount; ++i)
			units.add(new UnitDescriptor(buffer));
		// Idle handles get FcbModule; otherwise the product and vendor ID pair picks a module, and
		// any other device gets none.
		if (UsbJNI.isIdle(nativeHandle)) {
			deviceModule = new FcbModule(this);
			usbdeviceType = ExternalUnitType.UVCFUNC_EXTERNAL_FCB;
		} else if (this.deviceHandle.getProductId() == 0xF111 && this.deviceHandle.getVendorId() == 0x2588) {
			deviceModule = new UsbTransfer(this);
			usbdeviceType = ExternalUnitType.UVCFUNC_EXTERNAL_MCSW225;
		} else if (this.deviceHandle.getProductId() == 0xF200 && this.deviceHandle.getVendorId() == 0x2588) {
			deviceModule = new McsE291Module(this);
			usbdeviceType = ExternalUnitType.UVCFUNC_EXTERNAL_MCSE291;
		} else {
			usbdeviceType = ExternalUnitType.UVCFUNC_EXTERNAL_NONE;
		}
	}

	public UvcVideoStream(UsbDeviceHandle handle, int streamIndex) {
		super(handle, streamIndex);
		new HashMap<CameraControl, ControlId>(2);
	}

	@Override
	public StreamType getType() { return StreamType.VIDEO; }

	/**
	 * コントロール識別子インタフェース
	 */
	public interface ControlId {
	}

	/**
	 * Matched against the unit type byte read by UnitDescriptor; a byte matching none leaves the
	 * unit's type null.
	 */
	public enum UnitType {
		InputTerminal(0x02),		// UVC_VC_INPUT_TERMINAL
		ProcessingUnit(0x05),		// UVC_VC_PROCESSING_UNIT
		ExtensionUnit(0x06);		// UVC_VC_EXTENSION_UNIT
		public int code;
		private UnitType(int code) {
			this.code = code;
		}
	}

	/**
	 * カメラコントロール識別子列挙型クラス
	 */
	public enum CameraControl implements ControlId {
		SCANNING_MODE(0x01),
		AUTO_EXPOSURE_MODE(0x02),
		AUTO_EXPOSURE_PRIORITY(0x03),
		EXPOSURE_TIME_ABSOLUTE(0x04),
		EXPOSURE_TIME_RELATIVE(0x05),
		FOCUS_ABSOLUTE(0x06),
		FOCUS_RELATIVE(0x07),
		FOCUS_AUTO(0x08),
		IRIS_ABSOLUTE(0x09),
		IRIS_RELATIVE(0x0a),
		ZOOM_ABSOLUTE(0x0b),
		ZOOM_RELATIVE(0x0c),
		PAN_TILT_ABSOLUTE(0x0d),
		PAN_TILT_RELATIVE(0x0e),
		ROLL_ABSOLUTE(0x0f),
		ROLL_RELATIVE(0x10),
		PRIVACY(0x11);
		public int code;
		private CameraControl(int code) {
			this.code = code;
		}
	}

	/**
	 * プロセッシングコントロール識別子列挙型クラス
	 */
	public enum ProcessingControl implements ControlId {
		BACKLIGHT_COMPENSATION(0x01),
		BRIGHTNESS(0x02),
		CONTRAST(0x03),
		GAIN(0x04),
		POWER_LINE_FREQUENCY(0x05),
		HUE(0x06),
		SATURATION(0x07),
		SHARPNESS(0x08),
		GAMMA(0x09),
		WHITE_BALANCE_TEMPERATURE(0x0a),
		WHITE_BALANCE_TEMPERATURE_AUTO(0x0b),
		WHITE_BALANCE_COMPONENT(0x0c),
		WHITE_BALANCE_COMPONENT_AUTO(0x0d),
		DIGITAL_MULTIPLIER(0x0e),
		DIGITAL_MULTIPLIER_LIMIT(0x0f),
		HUE_AUTO(0x10);
		public int code;
		private ProcessingControl(int code) {
			this.code = code;
		}
	}

	/**
	 * UVC拡張コントロールでコントロール識別子を指定するためのクラス
	 */
	public static final class RawControl implements ControlId {
		public int value;
		private RawControl(int id) {
			value = id;
		}
		@Override
		public String toString() {
			return Integer.toString(value);
		}
	}

	public final class UnitDescriptor {
		public UnitType type;
		public long unitId;
		public List<ControlDescriptor> controls;

		/**
		 * Reads in order: an id via readLong, one type byte, 16 bytes into ext, a short control
		 * count, then that many control records.
		 */
		private UnitDescriptor(LittleEndianBuffer buffer) {
			byte[] ext = new byte[16];
			this.unitId = buffer.readLong();
			byte unitType = buffer.buffer.get();
			for(UnitType ut : UnitType.values())
				if(ut.code == unitType) {
					this.type = ut;
					break;
				}
			buffer.readBytes(ext);

			short cc = buffer.buffer.getShort();
			this.controls = new ArrayList<ControlDescriptor>(cc);
			for(int i = 0; i < cc; ++i) {
				this.controls.add(new ControlDescriptor(this, buffer));
			}
		}

		public UnitType getType() { return this.type; }

		/**
		 * Compares by identity: enum controls match by constant, while a RawControl matches only
		 * the very instance stored in a descriptor.
		 */
		public ControlDescriptor getControl(ControlId id) {
			if(id == null)
				return null;
			for(ControlDescriptor c : controls) {
				if(c.control == id)
					return c;
			}
			return null;
		}
	}

	public final class ControlDescriptor {
		public UnitDescriptor unit;				// ユニット
		public long controlId;		// コントロールID

		public ControlId control;	// ControlID

		public long value;			// 現在値
		public long minimum;		// 最小値
		public long maximum;		// 最大値
		public long step;			// 刻み値
		public long defaultValue;	// デフォルト値
		public ControlId[] linkedControls;

		/**
		 * After the id via readLong, reads a control code byte, skips three bytes, reads minimum,
		 * maximum, step and default as longs, skips a byte, then reads two link ids.
		 */
		private ControlDescriptor(UnitDescriptor unit, LittleEndianBuffer buffer) {
			this.unit = unit;
			this.controlId = buffer.readLong();
			this.control = UvcVideoStream.this.findControl(unit, buffer.buffer.get());

			buffer.buffer.getShort();	// unused
			buffer.buffer.get();	// unused

			this.minimum = buffer.buffer.getLong();
			this.maximum = buffer.buffer.getLong();
			this.step = buffer.buffer.getLong();
			this.defaultValue = buffer.buffer.getLong();

			buffer.buffer.get();	// unused
			byte setId = buffer.buffer.get();
			byte addId = buffer.buffer.get();
			// A positive setId gives one linked control and a positive addId a second. setId 4
			// with addId 0 gives one slot, and addId is ignored when setId is not positive.
			if(setId > 0) {
				this.linkedControls = new ControlId[(addId > 0) ? 2 : 1];
				this.linkedControls[0] = UvcVideoStream.this.findControl(unit, setId);
				if(addId > 0)
					this.linkedControls[1] = UvcVideoStream.this.findControl(unit, addId);
			}
		}

		/**
		 * Fetches the current value through submitLongBlock into a one-element array and caches it
		 * in value.
		 */
		public long getValue() throws UsbException {
			long result[] = new long[1];
			UsbJNI.submitLongBlock(nativeHandle, unit.unitId, this.controlId, result);
			this.value = result[0];
			return this.value;
		}

		/**
		 * Each linked control found on the same unit is then queried through submitIntBlock. value
		 * is updated only after all of this returns without throwing.
		 */
		public void setValue(long value) throws UsbException {
			UsbJNI.submitBlock(nativeHandle, unit.unitId, controlId, value);

			if(linkedControls != null) {
				for(ControlId control : linkedControls) {
					ControlDescriptor descriptor = unit.getControl(control);
					if(descriptor != null) {
						int[] send = new int[1];
						UsbJNI.submitIntBlock(descriptor.getStream().nativeHandle, descriptor.unit.unitId, descriptor.controlId, send);
						int val = send[0];
					}
				}
			}
			this.value = value;
		}

		private UvcVideoStream getStream() {
			return UvcVideoStream.this;
		}
	}

	/**
	 * Writes the frame's data and length to the controller as a UsbRecorder and queues a video
	 * frame only when the write succeeds. An IllegalStateException is reported to the listener as
	 * CANNOT_USE_CODEC rather than thrown.
	 */
	public static void deliverFrame(UvcVideoStream stream, FrameBuffer frame) throws UsbException {
		UsbRecorder recorder = (UsbRecorder)stream.controller;
		boolean writeOk;
		try {
			writeOk = recorder.writeFrame(frame.getData(), frame.getLength());
			if (writeOk) {
				recorder.queueVideoFrame();
			}
		} catch (IllegalStateException e) {
			((ErrorCallback)stream.listener).onError(new UsbException(UsbError.CANNOT_USE_CODEC));
		}
	}

	public final ControlId findControl(UnitDescriptor unit, int id) {
		// A unit of a type no UnitType names has no known controls.
		if(unit.type == null)
			return null;
		switch(unit.type) {
		case ProcessingUnit:
			for(ProcessingControl c : ProcessingControl.values())
				if(c.code == id)
					return c;
			break;
		case InputTerminal:
			for(CameraControl c : CameraControl.values())
				if(c.code == id)
					return c;
			break;
		case ExtensionUnit:
			// Extension units accept any id, wrapped in a new RawControl.
			return new RawControl(id);
		default:
			throw new IllegalArgumentException();
		}
		// A code matching no constant of the unit's control set gives null.
		return null;
	}
}
