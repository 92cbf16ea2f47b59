/*
 * Checked exception that carries an ErrorCode. When built from a UsbException, it takes the
 * name-matched ErrorCode. Its message is the exception's own text for USER_SPECIFIC and the
 * UsbError's message otherwise.
 */
package com.epson.moverio.library;

import com.epson.moverio.library.usb.UsbError;
import com.epson.moverio.library.usb.UsbException;

public class LibraryException extends Exception {

    public ErrorCode error;

    public LibraryException(ErrorCode error) {
        super(error.message);
        this.error = error;
    }

    public LibraryException(UsbException exception) {
        super(exception.errorCode == UsbError.USER_SPECIFIC?
                exception.getMessage(): exception.errorCode.message);
        this.error = ErrorCode.fromUsbError(exception.errorCode);
    }

}
