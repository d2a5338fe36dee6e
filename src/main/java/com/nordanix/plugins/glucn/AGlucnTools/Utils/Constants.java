package com.nordanix.plugins.glucn.AGlucnTools.Utils;

public class Constants {
	/**
	 * The Unity GameObject that receives the plug-in's callbacks (OnIapInitialized, OnBuyComplete...).
	 */
	public static final String UnityCallbackGameObjectName = "AGlucnTools";
}
