/*
 * Each level method checks one shared static flag and forwards to the android.util.Log call of the
 * same level; log maps to verbose.
 */
package com.pelsavio.neutron.util;

import android.util.Log;

/**
 * Tagged logging for the library; nothing is written until setEnabled(true).
 */
public class Log2 {
    /**
     * A plain static field, so a change from one thread is not guaranteed to be seen at once by
     * another.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void log(String tag, String msg) {
        if (enabled) {
            Log.v(tag, msg);
        }
    }

    public static void debug(String tag, String msg) {
        if (enabled) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (enabled) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (enabled) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (enabled) {
            Log.e(tag, msg);
        }
    }
}
