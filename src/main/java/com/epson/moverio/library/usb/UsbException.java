/*
 * Carries a UsbError code with the message so callers can branch on errorCode. Constructors that
 * take only text tag the error USER_SPECIFIC; the others keep the given code, optionally with a
 * custom message or a cause.
 */
package com.epson.moverio.library.usb;

/** USB exception */
public class UsbException extends Exception {
  /** Error code */
  public UsbError errorCode;

  public UsbException(UsbError name) {
    super(name.toString());
    this.errorCode = name;
  }

  public UsbException(String message) {
    super(message);
    this.errorCode = UsbError.USER_SPECIFIC;
  }

  public UsbException(UsbError errorCode, String message, Throwable throwable) {
    super(message, throwable);
    this.errorCode = errorCode;
  }

  public UsbException(String message, Throwable throwable) {
    super(message, throwable);
    this.errorCode = UsbError.USER_SPECIFIC;
  }

  public UsbException(UsbError name, String message) {
    super(message);
    this.errorCode = name;
  }
}
