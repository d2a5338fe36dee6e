/*
 * Looks up Android resource IDs by name and type in the app's own package at runtime; getResID
 * returns 0 when nothing matches.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI;

import android.content.Context;

public class Util {
	public static final String RES_ID = "id";
	public static final String RES_LAYOUT = "layout";
	public static final String RES_DRAWABLE = "drawable";
	
	public static final String LIVE = "0";
	public static final String DEBUG = "1";
	
	public static int getResID(Context context, String key, String which) {
		return context.getResources().getIdentifier(key, which, context.getPackageName());
    }
}
