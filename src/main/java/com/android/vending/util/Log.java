/*
 * Forwards every message to android.util.Log under one fixed tag. The varargs methods run the text
 * through String.format only when arguments are actually passed, so a message containing a literal
 * '%' and no arguments is logged as is. event logs at info level like i, but with that same
 * formatting step.
 */
package com.android.vending.util;

/**
 * Logging under one tag. Messages given with arguments are String.format patterns.
 */
public class Log {

    private static final String TAG = "Vending";

    private static String format(String msg, Object... args) {
        // With no arguments the pattern is returned untouched. With arguments, a pattern that does
        // not match them makes String.format throw at the call site.
        return args.length > 0 ? String.format(msg, args) : msg;
    }

    public static void v(String msg, Object... args) {
        android.util.Log.v(TAG, format(msg, args));
    }

    public static void d(String msg, Object... args) {
        android.util.Log.d(TAG, format(msg, args));
    }

    public static void d(Throwable t, String msg, Object... args) {
        android.util.Log.d(TAG, format(msg, args), t);
    }

    public static void i(String msg) {
        android.util.Log.i(TAG, msg);
    }

    public static void i(String msg, Throwable t) {
        android.util.Log.i(TAG, msg, t);
    }

    public static void w(String msg) {
        android.util.Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        android.util.Log.w(TAG, msg, t);
    }

    public static void w(Throwable t) {
        android.util.Log.w(TAG, t);
    }

    public static void e(String msg) {
        android.util.Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        android.util.Log.e(TAG, msg, t);
    }

    /** Timing and flow markers. */
    public static void event(String msg, Object... args) {
        android.util.Log.i(TAG, format(msg, args));
    }
}
