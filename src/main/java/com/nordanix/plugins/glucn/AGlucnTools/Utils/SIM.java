package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SIM {
	/**
	 * Null when the device does not give it (no permission).
	 */
	public static String GetDeviceId(Context context) {
		try {
			return GetTelephonyManager(context).getDeviceId();
		} catch (SecurityException e) {
			Debug.w("SIM.GetDeviceId: " + e.toString());
			return null;
		}
	}//FUNC_END: GetDeviceId

	/**
	 * The service provider of the SIM, from its operator (MCC+MNC): "cm" China Mobile, "cu"
	 * China Unicom, "ct" China Telecom; null for any other or no SIM.
	 */
	public static String GetSPType(Context context) {
		String operator = GetTelephonyManager(context).getSimOperator();
		if (operator == null) {
			return null;
		}
		switch (operator) {
			case "46000":
			case "46002":
			case "46007":
				return "cm";
			case "46001":
			case "46006":
				return "cu";
			case "46003":
			case "46005":
			case "46011":
				return "ct";
			default:
				return null;
		}
	}//FUNC_END: GetSPType

	private static TelephonyManager GetTelephonyManager(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}//FUNC_END: GetTelephonyManager
}
