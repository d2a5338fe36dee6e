package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import android.util.Log;

/**
 * Logcat output of the glucn tools, under one tag.
 */
public class Debug {
	private static final String TAG = "AGlucnTools";

	public static void d(String message) {
		Log.d(TAG, message);
	}//FUNC_END: d

	public static void w(String message) {
		Log.w(TAG, message);
	}//FUNC_END: w

	public static void e(String message) {
		Log.e(TAG, message);
	}//FUNC_END: e
}
