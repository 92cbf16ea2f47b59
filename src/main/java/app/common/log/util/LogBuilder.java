package app.common.log.util;

import android.util.Log;

import com.epson.moverio.library.LibraryException;

import java.io.File;
import java.io.IOException;

/**
 * Helpers for log messages and for passing library errors on as I/O errors.
 */
public final class LogBuilder {

    private LogBuilder() {
    }

    /** Starts a message that the caller appends to. */
    public static StringBuilder begin(String text) {
        return new StringBuilder(text);
    }

    /** Logs prefix, the file and suffix as an error under the tag. */
    public static void logConcat(String prefix, File value, String suffix, String tag) {
        Log.e(tag, prefix + value + suffix);
    }

    /** The library error as an I/O error, with the library error as its cause. */
    public static IOException wrap(LibraryException e) {
        return new IOException(e);
    }
}
