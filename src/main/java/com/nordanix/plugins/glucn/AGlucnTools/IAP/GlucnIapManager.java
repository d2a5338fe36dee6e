package com.nordanix.plugins.glucn.AGlucnTools.IAP;

import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;

import java.util.Locale;

public class GlucnIapManager {
	/**
	 * Both %s slots take the upper-cased SDK name, e.g. "ct" gives
	 * com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.CT.GlucnIap_CT.
	 */
	private static final String ClassNameTemplate = "com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.%s.GlucnIap_%s";

	/**
	 * The backend of sdk, null when there is none.
	 */
	public static GlucnIapBase CreateInstance(String sdk) {
		String sdkName = sdk.toUpperCase(Locale.US);
		try {
			Object instance = Class.forName(String.format(ClassNameTemplate, sdkName, sdkName)).newInstance();
			if (instance instanceof GlucnIapBase) {
				return (GlucnIapBase) instance;
			}
			Debug.w("GlucnIapManager.CreateInstance: Instance does not derive from GlucnIapBase.");
		} catch (ClassNotFoundException | LinkageError | IllegalAccessException | InstantiationException e) {
			Debug.w("GlucnIapManager.CreateInstance: Create IAP instance failed. Detail: " + e.toString());
		}
		return null;
	}//FUNC_END: CreateInstance

	public static void RegisterIapListener(IGlucnIapListener listener) {
		GlucnIapBase.iapListener = listener;
	}//FUNC_END: RegisterIapListener
}
