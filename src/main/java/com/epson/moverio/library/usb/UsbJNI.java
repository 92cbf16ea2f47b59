/*
 * Java side of a native USB library. A static initializer picks one native library variant from
 * the Android release string and loads it. Thin static wrappers then forward a long handle to
 * numbered native methods. Each wrapper rejects a zero handle with IllegalStateException before
 * crossing into native code. Those whose native returns an int status pass it to checkError, which
 * turns nonzero codes into UsbException via errorTable. getHandleValue extracts the long from a
 * StreamHandle or UsbAudioCapture.
 */
package com.epson.moverio.library.usb;

import android.app.Activity;
import android.app.Service;
import android.os.Build;

public final class UsbJNI
{
	/**
	  * Message used when the device has to be plugged in again.
	  */
	public static String replugMessage = "Please plug in the Orvix via USB";
	
	/**
	 * Indexed directly by a positive native error code, so entry order is the mapping. It has 30
	 * entries, so valid codes run 1 to 29; for example, 26 gives DEVICE_DISCONNECTED. Slot 0 is
	 * null, but checkError returns before indexing on 0. Codes 3, 15 and 21 all map to
	 * USB_TRANSFER_ERROR.
	 */
	public static final UsbError[] errorTable = { 
		null,
		UsbError.FATAL,
		UsbError.NO_MEMORY,
		UsbError.USB_TRANSFER_ERROR,
		UsbError.INVALID_DEVICE_CONFIG,
		UsbError.CANNOT_USE_CODEC,
		UsbError.UNSUPPORTED_MACHINE,
		UsbError.INVALID_XFER_TYPE,
		
		UsbError.INVALID_VIDEO_STREAM_PACKET,
		UsbError.SHORT_PACKET,
		UsbError.ERROR_FILEIO,
		UsbError.FATAL_11,
		UsbError.FATAL_12,
		UsbError.STOPPED,
		UsbError.INVALID_FRAME_SIZE,
		UsbError.USB_TRANSFER_ERROR,
		UsbError.ERROR_IN_DRIVER,
		UsbError.ERROR_DECODE,
		
		UsbError.INVALID_VALUE,
		UsbError.ERROR_OUT_OF_PERIOD1,
		UsbError.UNSUPPORTED_DEVICE,
		UsbError.USB_TRANSFER_ERROR,
		UsbError.INVALID_CALLING_SEQUENCE,
		UsbError.TOO_SMALL_BUFFER_SIZE, 
		UsbError.UNSUPPORTED_OPERATION,
		UsbError.FAILED_GET_USB_DESCRIPTOR,
		UsbError.DEVICE_DISCONNECTED, 
		UsbError.ERROR_OUT_OF_PERIOD2,
		UsbError.INVALID_JPEG_FORMAT,
		UsbError.RECORD_SIZE_OVER, 
	};
	
	static {
		// Starts at the oldest variant, which is also what any parse failure falls back to.
		String libSuffix = "400";
		try {
			String version = Build.VERSION.RELEASE;
			// The release string is split on literal dots; the regex needs the escaped dot because
			// a bare "." would match every character.
			String[] verString = version.split("\\.");
			int version_num = 0;
			switch(verString.length) {
			case 1:
				// Builds major*100 + minor*10 + patch. For example, "4.4.2" gives 442, "7.1" gives
				// 710, and a bare "10" gives 1000. A part above 9 spills into the next digit, so
				// "4.10" gives 500. A non-numeric part makes parseInt throw, which the outer catch
				// handles.
				version_num =  Integer.parseInt(verString[0]) * 100;
				break;
			case 2:
				version_num =  Integer.parseInt(verString[0]) * 100 + Integer.parseInt(verString[1]) * 10;
				break;
			case 3:
				version_num =  Integer.parseInt(verString[0]) * 100 + Integer.parseInt(verString[1]) * 10 + Integer.parseInt(verString[2]);
				break;
			default:
				// Four or more dot-separated parts fall back to 400, which selects the "400"
				// variant.
				version_num = 400;
			}
			
			// Below 440 selects the "400" build, 440 to 699 the "440" build, and 700 or above the
			// "700" build. For example, 442 selects "440" and 1000 selects "700".
			if (version_num < 440) {
				libSuffix = "400";
			} else if (version_num < 700){
				libSuffix = "440";
			} else {
				// Only the newest variant preloads two helper libraries first. A failure there is
				// swallowed, so loading continues and any missing dependency shows up in the final
				// loadLibrary call instead.
				try {
					System.loadLibrary("iftc++");
					System.loadLibrary("iftcutils");
				}
				catch(Throwable e) {
				}
				libSuffix = "700";
			}
		}
		catch(Throwable e) {
			// Any throwable during parsing, including NumberFormatException, resets to the oldest
			// variant.
			libSuffix = "400";
		}
		// Loads "iftusb400", "iftusb440" or "iftusb700". This call is not guarded, so if it
		// throws, class initialization fails and later uses of UsbJNI fail with
		// NoClassDefFoundError.
		System.loadLibrary("iftusb" + libSuffix);
	}
	
	/**
	 * Unwraps the raw value from StreamHandle.handle or UsbAudioCapture.nativeHandle. Any other
	 * NativeHandle throws IllegalArgumentException, and so does null, because instanceof is false
	 * for null. The returned value can still be 0, which every wrapper below rejects.
	 */
	public static long getHandleValue(NativeHandle handle)
	{
		if (handle instanceof StreamHandle) {
			return ((StreamHandle) handle).handle;
		}
		else if (handle instanceof UsbAudioCapture) {
			return ((UsbAudioCapture) handle).nativeHandle;
		}
		else {
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Returns 0 unchanged, so a caller that gets a value back always gets 0. Codes 1 to 29 throw
	 * the matching errorTable entry. Code 2000 throws with replugMessage as its text. Anything
	 * else, negatives included, throws UNKNOWN_ERROR with the code in the message; for example, 45
	 * gives "Unknown(45)".
	 */
	public static int checkError(int errorCode)
		throws UsbException
	{
		if (errorCode == 0) {
			return errorCode;
		}
		if ((0<=errorCode) && (errorCode<errorTable.length)) {
			throw new UsbException(errorTable[errorCode]);
		} 
		// 2000 lies outside the table range, so it needs its own branch. The text is read from the
		// static replugMessage at throw time, so any reassignment of that field changes the
		// message.
		if(errorCode == 2000){
			throw new UsbException(replugMessage);			
		}
		throw new UsbException(UsbError.UNKNOWN_ERROR, "Unknown(" + errorCode + ")");
	}
	
	/**
	 * n504 returns a non-negative count on success or a negated error code. The sign is flipped
	 * before checkError: -26 becomes 26 and throws DEVICE_DISCONNECTED, while 0 or any positive
	 * count passes as success and is returned as is. A result of -2000 likewise becomes 2000 and
	 * throws the replug message.
	 */
	public static int readData(long handle, byte[] buffer)
		throws UsbException
	{
		// Every wrapper repeats this guard, so a zero handle fails in Java with
		// IllegalStateException and is never passed to native code.
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		int errorCode = n504(handle, buffer);
		checkError((0<=errorCode) ? 0 : -errorCode);
		return errorCode;
	}
	
	/**
	 * Forwards to n101, which returns void, so no failure can be reported from here.
	 */
	public static void releaseDevice(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n101(handle);
	}
	
	/**
	 * Forwards mode to the void n604, with no status check.
	 */
	public static void applyMode(long handle, int mode)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n604(handle, mode);
	}
	
	/**
	 * Passes four integers to n903; any nonzero status is thrown through checkError.
	 */
	public static void submitRequest(long handle, int value0, int value1, int value2, int value3)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n903(handle, value0, value1, value2, value3));
	}
	
	/**
	 * Passes seven integers and a flag to n502; any nonzero status throws.
	 */
	public static void submitVideoRequest(long handle, int value0, int value1, int value2, int value3, int value4, int value5, int value6, boolean value7)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n502(handle, value0, value1, value2, value3, value4, value5, value6, value7));
	}
	
	/**
	 * Passes three longs to n507 and throws on a nonzero status.
	 */
	public static void submitBlock(long handle, long value0, long value1, long value2)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n507(handle, value0, value1, value2));
	}
	
	/**
	 * Hands the int array to n509 and throws on a nonzero status. The caller sees only what the
	 * native call leaves in buffer.
	 */
	public static void submitIntBlock(long handle, long value0, long value1, int[] buffer)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n509(handle, value0, value1, buffer));
	}
	
	/**
	 * Same shape as submitIntBlock but with a long array, via n508.
	 */
	public static void submitLongBlock(long handle, long value0, long value1, long[] buffer)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n508(handle, value0, value1, buffer));
	}
	
	/**
	 * Sends name to n702 and throws on a nonzero status.
	 */
	public static void setDeviceName(long handle, String name)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n702(handle, name));
	}
	
	/**
	 * Forwards two strings to the void n112, so no error is reported.
	 */
	public static void configure(long handle, String value0, String value1)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n112(handle, value0, value1);
	}
	
	/**
	 * Forwards the flag to the void n540.
	 */
	public static void setEnabled(long handle, boolean value)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n540(handle, value);
	}
	
	/**
	 * Passes buffer and value to n904 and throws on a nonzero status.
	 */
	public static void writeBlock(long handle, byte[] buffer, int value)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n904(handle, buffer, value));
	}
	
	/**
	 * Passes buffer to n108 and throws on a nonzero status. Nothing is returned, so any result
	 * reaches the caller only through the array.
	 */
	public static void readInts(long handle, int[] buffer)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n108(handle, buffer));
	}

	/**
	 * Returns n110's int unchanged, without checkError, so the caller must interpret the value.
	 */
	public static int getStatus(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		return n110(handle);
	}
	
	/**
	 * Sends buffer through n510 and throws on a nonzero status.
	 */
	public static void writeRaw(long handle, byte[] buffer) 
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n510(handle, buffer));
	}
	
	/**
	 * Forwards the level to the void n611.
	 */
	public static void setLevel(long handle, int value)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n611(handle, value);
	}
	
	/**
	 * Same shape as submitLongBlock but via n609. The caller sees only what it leaves in buffer.
	 */
	public static void fetchLongBlock(long handle, long value0, long value1, long[] buffer)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n609(handle, value0, value1, buffer));
	}
	
	/**
	 * Returns n111's int unchanged, without checkError.
	 */
	public static int getMode(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		return n111(handle);
	}
	
	/**
	 * Sends data through n512 and throws on a nonzero status.
	 */
	public static void sendBytes(long handle, byte[] data)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n512(handle, data));
	}

	/**
	 * n705 returns void, so no status is checked here despite the throws clause.
	 */
	public static void setFormat(long handle, int format)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n705(handle, format);
	}
	
	/**
	 * Forwards to the void n113.
	 */
	public static void closeInterface(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n113(handle);
	}
	
	/**
	 * Sends data through n606 and throws on a nonzero status.
	 */
	public static void sendCommand(long handle, byte[] data) 
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n606(handle, data));
	}
	
	/**
	 * n706 returns void, so no status is checked here.
	 */
	public static void setPriority(long handle, int priority)
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n706(handle, priority);
	}
	
	/**
	 * Forwards to the void n501.
	 */
	public static void freeBuffer(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n501(handle);
	}
	
	/**
	 * Sends buffer through n607 and throws on a nonzero status.
	 */
	public static void sendControl(long handle, byte[] buffer) 
		throws UsbException
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		checkError(n607(handle, buffer));
	}
	
	/**
	 * Forwards to the void n503.
	 */
	public static void stopTransfer(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n503(handle);
	}
	
	/**
	 * Forwards to the void n517.
	 */
	public static void resetDevice(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n517(handle);
	}
	
	/**
	 * True only when n523 returns exactly 0; any other value, negative ones included, gives false.
	 */
	public static boolean isIdle(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		return (n523(handle) == 0);
	}
	
	/**
	 * Returns n541's long unchanged; zero is not treated as an error here.
	 */
	public static long getHandleInfo(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		return n541(handle);
	}
	
	/**
	 * Forwards to the void n601.
	 */
	public static void flush(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n601(handle);
	}
	
	/**
	 * Returns nothing; it only converts n703's status into an exception when nonzero.
	 */
	public static void readStatus(long handle)
    	throws UsbException
    {
	  	if (handle == 0L) {
	  		throw new IllegalStateException();
	  	}
    	checkError(n703(handle));
	}
	
	/**
	 * Forwards to the void n704.
	 */
	public static void startStream(long handle)
    {
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n704(handle);
    }

	/**
	 * Forwards to the void n901.
	 */
	public static void stopStream(long handle)
	{
		if (handle == 0L) {
			throw new IllegalStateException();
		}
		n901(handle);
	}

	// Calls every native entry point once with dummy arguments; any failure is ignored.
	public static void exerciseNatives() {
		// One catch wraps every call, so the first throwable ends the sequence and the remaining
		// natives are skipped. Handles are passed as 0L directly, bypassing the zero checks the
		// wrappers make.
		try{
			n000();
			n001(null );
			n002(null, null, null );
			n003(null );
			n004(null );
			n005(0, null );
			n006(null );
			n007(null, null, null, null, 0 );
			n008(null, null, null, null, 0 );
			n009(null, null, null );
			n010(null, null );
			n011(null, null, null, null, 0 );
			n012(null, null, null, null, 0);
			n013(null, null, null );
			n014();
			n015();
			n016(null );
			n100(null, 0 );
			n101(0L );
			n102(0L );
			n103(0L );
			n104(0L, true );
			n105(0L, null, null, null );
			n106(0L, 0 );
			n107(0L, true, 0 );
			n108(0L, null );
			n109(0L, 0 );
			n200(0, 0, 0, 0, null, 0, 0, null);
			n201(0, 0, 0, 0, null, 0, 0, 0, 0L );
			n202(0, 0, 0, 0, 0, 0L, 0, 0, null );
			n203(0, 0, 0, null, 0, false, false, null, null );
			n204();
			n205(0, 0, 0, 0, null, 0, 0, 0, null );
			n206(0, 0, 0, 0, null, 0, 0, 0, 0L );
			n207(0, 0, 0, 0, 0L, 0, 0, 0, null );
			n208(0, 0, 0, 0, 0, null, 0, 0, 0, null, false, false);
			n209(0, 0, 0, 0, 0, null, 0, 0, null);
			n500(null, 0L, 0 );
			n501(0L );
			n502(0L, 0, 0, 0, 0, 0, 0, 0, true);
			n503(0L );
			n504(0L, null );
			n505(0L );
			n506(0L );
			n507(0L, 0L, 0L, 0L );
			n508(0L, 0L, 0L, null );
			n509(0L, 0L, 0L, null );
			n510(0L, null );
			n511(0L, null );
			n512(0L, null );
			n513(0L, false );
			n514(0L, 0, 0, 0, 0, 0, true, false);
			n515(0L, 0 );
			n516(0L, null );
			n517(0L );
			n518(0L, null );
			n519(0L, null );
			n520(0L, 0 );
			n521(0L, false );
			n522(0L, false );
			n523(0L );
			n524(0L, 0, 0 );
			n525(0L, false );
			n526(0L, false );
			n527(0L, null );
			n528(0L, 0 );
			n529(0L, 0L );
			n530(0L, 0L );
			n531(0L, 0, 0, 0 );
			n532(0L, 0 );
			n533(0L, null );
			n534(0L, 0, null );
			n535(0L, 0 );
			n536(0L, 0 );
			n537(0L, 0L, 0L, null, 0 );
			n538(0L, 0L, 0L, null, 0 );
			n539(0L, 0 );
			n540(0L, false );
			n541(0L );
			n600(null, 0L, 0 );
			n601(0L );
			n602(0L );
			n603(0L, 0, 0 );
			n604(0L, 0 );
			n605(0L, null );
			n606(0L, null );
			n607(0L, null );
			n608(0L, 0L, 0L, 0L );
			n609(0L, 0L, 0L, null );
			n610(0L, null, 0 );
			n611(0L, 0 );
			n612(0L, false );
			n613(0L, false );
			n614(0L, 0 );
			n700(null, 0L, 0L, 0 );
			n701(0L );
			n702(0L, null );
			n703(0L );
			n704(0L );
			n705(0L, 0 );
			n706(0L, 0 );
			n800(null, 0L, 0L, 0 );
			n801(0L );
			n802(0L );
			n803(0L );
			n804(0L, 0 );
			n805(0L, 0 );
			n806(0L, null, 0, null );
			n807(0L, null, 0, null);
			n900(null );
			n901(0L );
			n902(0L, false );
			n903(0L, 0, 0, 0, 0 );
			n904(0L, null, 0 );
		}catch(Throwable ex){
			
		}
	}

	// native methods
	public static native void n000(); 
	/**
	 * Each native is static and resolves against the library the static initializer loaded.
	 * Calling one whose symbol that library lacks throws UnsatisfiedLinkError.
	 */
	public static native int n001(Object texture); 
	public static native boolean n002(Object texture, String name1, String name2); 
	public static native void n003(Object context); 
	public static native int n004(byte[] data);
	public static native int n005(int arg1, byte[] arg2);
	public static native void n006(Object context); 
	public static native int n007(Activity activity, byte[] arg2, String arg3, byte[] arg4, int flags); 
	public static native int n008(Activity activity, byte[] arg2, String arg3, byte[] arg4, int flags); 
	public static native boolean n009(Activity activity, byte[] arg2, String arg3); 
	public static native int n010(Activity activity, byte[] arg2); 
	public static native int n011(Service service, byte[] arg2, String arg3, byte[] arg4, int flags); 
	public static native int n012(Service service, byte[] arg2, String arg3, byte[] arg4, int flags);
	public static native boolean n013(Service service, byte[] arg2, String arg3); 
	public static native boolean n014();
	public static native int n015();
	public static native void n016(byte[] conf);
	public static native int n100(long[] values1, int values2);
	public static native void n101(long handle);
	public static native void n102(long handle);
	public static native int n103(long handle);
	public static native void n104(long arg1, boolean arg2);
	public static native void n105(long handle, byte[] arg2, String arg3, Object arg4);
	public static native void n106(long handle, int arg2); 
	public static native void n107(long handle, boolean arg2, int arg3);
	public static native int n108(long handle, int[] data);
	public static native void n109(long handle, int arg2);
	public static native int n110(long handle);
	public static native int n111(long handle);
	public static native void n112(long handle, String arg2, String arg3);
	public static native void n113(long arg1);
	public static native int n200(int arg1, int arg2, int arg3, int arg4, byte[] arg5, int arg6, int arg7, byte[] arg8);
	public static native int n201(int arg1, int arg2, int arg3, int arg4, byte[] arg5, int arg6, int arg7, int arg8, long arg9);
	public static native int n202(int arg1, int arg2, int arg3, int arg4, int arg5, long arg6, int arg7, int arg8, byte[] arg9);
	public static native int n203(int arg1, int arg2, int arg3, byte[] arg4, int arg5, boolean arg6, boolean arg7, byte[] arg8, int[] arg9);
	public static native boolean n204();
	public static native int n205(int arg1, int arg2, int arg3, int arg4, byte[] arg5, int arg6, int arg7, int arg8, byte[] arg9);
	public static native int n206(int arg1, int arg2, int arg3, int arg4, byte[] arg5, int arg6, int arg7, int arg8, long arg9);
	public static native int n207(int arg1, int arg2, int arg3, int arg4, long arg5, int arg6, int arg7, int arg8, byte[] arg9);
	public static native int n208(int arg1, int arg2, int arg3, int arg4, int arg5, byte[] arg6, int arg7, int arg8, int arg9, byte[] arg10, boolean arg11, boolean arg12);
	public static native int n209(int arg1, int arg2, int arg3, int arg4, int arg5, byte[] arg6, int arg7, int arg8, byte[] arg9);
	public static native int n500(long[] arg1, long arg2, int arg3);
	public static native void n501(long handle);
	public static native int n502(long handle, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, boolean arg9); 
	public static native void n503(long handle);
	/**
	 * Backs readData, the one wrapper that treats a negative result as a negated error code
	 * instead of a plain status.
	 */
	public static native int n504(long handle, byte[] data); 
	public static native int n505(long handle); 
	public static native int n506(long handle);
	public static native int n507(long handle, long arg2, long arg3, long arg4);
	public static native int n508(long handle, long arg2, long arg3, long[] arg4);
	public static native int n509(long handle, long arg2, long arg3, int[] arg4); 
	public static native int n510(long handle, byte[] data); 
	public static native int n511(long handle, byte[] data); 
	public static native int n512(long handle, byte[] data); 
	public static native void n513(long handle, boolean streaming);
	public static native int n514(long handle, int arg2, int arg3, int arg4, int arg5, int arg6, boolean arg7, boolean arg8);
	public static native int n515(long handle, int mode); 
	public static native int n516(long handle, byte[] data); 
	public static native void n517(long handle);
	public static native int n518(long handle, byte[] data); 
	public static native int n519(long handle, byte[] data); 
	public static native void n520(long handle, int arg2);
	public static native void n521(long handle, boolean mode);
	public static native void n522(long handle, boolean mode);
	public static native int n523(long handle);
	public static native int n524(long handle, int arg2, int arg3);
	public static native int n525(long handle, boolean flag);
	public static native int n526(long handle, boolean flag);
	public static native void n527(long handle, int[] data);
	public static native void n528(long handle, int arg2);
	public static native void n529(long arg1, long arg2);
	public static native void n530(long handle, long arg2);
	public static native void n531(long handle, int arg2, int arg3, int arg4);
	public static native void n532(long handle, int mode);
	public static native int n533(long handle, int[] data);
	public static native int n534(long handle, int arg2, int[] data);
	public static native int n535(long handle, int arg2); 
	public static native void n536(long handle, int arg2);

	public static native int n537(long handle, long arg2, long arg3, byte[] arg4, int arg5); 
	public static native int n538(long arg1, long arg2, long arg3, byte[] arg4, int arg5); 
	public static native int n539(long handle, int status);
	public static native void n540(long handle, boolean enabled); 
	/**
	 * The only native here returning a long; getHandleInfo passes it through unchecked.
	 */
	public static native long n541(long handle);
	public static native int n600(long[] data, long arg2, int arg3); 
	public static native void n601(long handle);
	public static native int n602(long handle);
	public static native int n603(long handle, int arg2, int arg3); 
	public static native void n604(long handle, int mode); 
	public static native int n605(long handle, byte[] data); 
	public static native int n606(long handle, byte[] data); 
	public static native int n607(long handle, byte[] data); 
	public static native int n608(long handle, long arg2, long arg3, long arg4); 
	public static native int n609(long handle, long arg2, long arg3, long[] data); 
	public static native int n610(long handle, byte[] data, int arg3); 
	public static native void n611(long handle, int level); 
	public static native void n612(long handle, boolean enabled);
	public static native void n613(long handle, boolean active); 
	public static native void n614(long handle, int priority);
	public static native int n700(long[] data, long arg2, long arg3, int arg4);
	public static native void n701(long handle);
	public static native int n702(long handle, String name);
	public static native int n703(long handle);
	public static native void n704(long handle);
	public static native void n705(long handle, int format);
	public static native void n706(long handle, int priority);
	public static native int n800(long[] data, long arg2, long arg3, int arg4);
	public static native void n801(long handle);
	public static native int n802(long handle);
	public static native void n803(long handle); 
	public static native void n804(long handle, int level); 
	public static native void n805(long handle, int format); 
	public static native int n806(long handle, byte[] data, int arg3, int[] arg4); 
	public static native int n807(long handle, byte[] data, int arg3, int[] arg4); 
	public static native int n900(long[] data);
	public static native void n901(long handle);
	public static native void n902(long handle, boolean mute);
	public static native int n903(long handle, int arg2, int arg3, int arg4, int arg5);
	/**
	 * Backs writeBlock, whose int result goes through checkError.
	 */
	public static native int n904(long handle, byte[] data, int arg3);

// end native methods
}
