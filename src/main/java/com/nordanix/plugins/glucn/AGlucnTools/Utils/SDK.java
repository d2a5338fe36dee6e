package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import android.app.Activity;

public class SDK {
	/**
	 * The IAP SDK that matches the SIM's service provider, null when there is none.
	 */
	public static String AutoDetectIapSdk(Activity activity) {
		String spType = SIM.GetSPType(activity);
		Debug.d("SDK.AutoDetectIapSdk: Detected SIM SP: '" + spType + "'.");
		return spType;
	}//FUNC_END: AutoDetectIapSdk
}
