/*
 * Static wrappers over android.util.Log that accept any Object and turn it into text with
 * String.valueOf, so a null message prints as "null" rather than failing. Several methods only
 * forward to another one (verbose with a throwable, warning, printLog), so each level's output and
 * its debug gate are decided in one place.
 */
package com.welderex.utils;

import android.util.Log;

/**
 * The app's logging: android.util.Log at each level. Verbose and debug lines are written only
 * while AppUtils.debugLogging is on; info, warnings and errors always.
 */
public final class AppLog {

    private AppLog() {
    }

    public static void verbose(String tag, Object message) {
        // The flag is read on every call, so switching AppUtils.debugLogging takes effect from the
        // next line with no re-setup.
        if (AppUtils.debugLogging) {
            Log.v(tag, String.valueOf(message));
        }
    }

    /**
     * Forwards to verboseWithThrowable, so both overloads share the same debug gate.
     */
    public static void verbose(String tag, Object message, Throwable throwable) {
        verboseWithThrowable(tag, message, throwable);
    }

    public static void verboseWithThrowable(String tag, Object message, Throwable throwable) {
        if (AppUtils.debugLogging) {
            Log.v(tag, String.valueOf(message), throwable);
        }
    }

    public static void debug(String tag, Object message) {
        if (AppUtils.debugLogging) {
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void debugWithThrowable(String tag, Object message, Throwable throwable) {
        if (AppUtils.debugLogging) {
            Log.d(tag, String.valueOf(message), throwable);
        }
    }

    public static void info(String tag, Object message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void info(String tag, Object message, Throwable throwable) {
        Log.i(tag, String.valueOf(message), throwable);
    }

    public static void warn(String tag, Object message) {
        Log.w(tag, String.valueOf(message));
    }

    /**
     * Alias of warn; like info and error, it is written whatever debugLogging says.
     */
    public static void warning(String tag, Object message) {
        warn(tag, message);
    }

    public static void error(String tag, Object message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, Object message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    /** Same as verbose. */
    public static void printLog(String tag, Object message) {
        verbose(tag, message);
    }
}
