/*
 * Prefixes every log tag with "[MBR] " and passes the message to Android's Log. Only debug output
 * can be switched off, through the enabled flag, which starts as true.
 */
package com.lanvovex.privatebackup.util;

import android.util.Log;

public class MbrLogger {
	private static boolean enabled = true;

	public static void debug(String tag, String msg) {
		if (enabled) {
			Log.d("[MBR] " + tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		Log.e("[MBR] " + tag, msg);
	}

	public static void info(String tag, String msg) {
		Log.i("[MBR] " + tag, msg);
	}

	public static void warn(String tag, String msg) {
		Log.w("[MBR] " + tag, msg);
	}
}
