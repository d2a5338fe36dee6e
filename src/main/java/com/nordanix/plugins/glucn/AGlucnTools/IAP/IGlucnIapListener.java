package com.nordanix.plugins.glucn.AGlucnTools.IAP;

/**
 * Receives what the IAP backends report.
 */
public interface IGlucnIapListener {
	/**
	 * resultCode: 0 success, -1 cancelled, -2 failed; message: the product id, maybe with details.
	 */
	void OnPurchaseResult(int resultCode, String message);

	void OnSdkExitConfirmed();
}
