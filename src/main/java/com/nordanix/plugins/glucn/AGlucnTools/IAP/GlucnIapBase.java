package com.nordanix.plugins.glucn.AGlucnTools.IAP;

import android.app.Activity;

import java.util.HashMap;

/**
 * Base of the IAP backends, which GlucnIapManager creates by SDK name. By default a backend
 * needs no extra data, has sound on and no exit or more-games screens of its own.
 */
public abstract class GlucnIapBase {
	/**
	 * Set by GlucnIapManager.RegisterIapListener, shared by every backend.
	 */
	static IGlucnIapListener iapListener;

	private final HashMap<String, String> extras = new HashMap<String, String>();

	public abstract void BuyProduct(Activity gameActivity, String productId, String productName, String[] payload);

	public abstract String GetSdkName();

	public abstract void Init(Activity gameActivity);

	public void UnInit(Activity gameActivity) { }//FUNC_END: UnInit

	/**
	 * True when the game must hand extra data (SetExtra) before Init.
	 */
	public boolean IsSdkRequiresExtraData() {
		return false;
	}//FUNC_END: IsSdkRequiresExtraData

	public boolean SdkIsSoundEnabled() {
		return true;
	}//FUNC_END: SdkIsSoundEnabled

	public boolean SdkIsExitSupported() {
		return false;
	}//FUNC_END: SdkIsExitSupported

	public void SdkExitGame(Activity gameActivity) { }//FUNC_END: SdkExitGame

	public void SdkViewMoreGame(Activity gameActivity) { }//FUNC_END: SdkViewMoreGame

	public void SetExtra(String name, String value) {
		extras.put(name, value);
	}//FUNC_END: SetExtra

	/**
	 * The extra data set under name, null when none was.
	 */
	protected String GetExtra(String name) {
		return extras.get(name);
	}//FUNC_END: GetExtra

	/**
	 * Reports a purchase result to the registered listener.
	 */
	public static void BuyComplete(int resultCode, String message) {
		iapListener.OnPurchaseResult(resultCode, message);
	}//FUNC_END: BuyComplete
}
