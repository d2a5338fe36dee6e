package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class MetaData {
	/**
	 * The application's meta-data value for key as text, null when it is absent.
	 */
	public static String GetValue(Context context, String key) {
		Bundle metaData;
		try {
			metaData = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
		} catch (PackageManager.NameNotFoundException e) {
			Debug.e("MetaData.GetValue: " + e.toString());
			return null;
		}
		Object value = metaData == null ? null : metaData.get(key);
		return value == null ? null : value.toString();
	}//FUNC_END: GetValue
}
