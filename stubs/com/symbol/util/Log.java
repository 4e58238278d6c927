/*
 * Stand-in for the device-configuration framework's logging class: only the member that the
 * project calls, handing on to android.util.Log.
 */
package com.symbol.util;

public class Log {
	public static int d(String tag, String msg) {
		return android.util.Log.d(tag, msg);
	}
}
