/*
 * Connects the Unicom payment SDK to GlucnIapBase. Init reads the PackageType extra, defaulting to
 * 1, and initializes the SDK on the UI thread. BuyProduct checks the payload and starts payment on
 * the UI thread with payload[1] as the pay code. The result flag is mapped to BuyComplete codes: 3
 * is cancel (-1), 9 or 15 is success (0), and any other flag is failure (-2).
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.CU;

import android.app.Activity;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.unicom.dcLoader.Utils;

public class GlucnIap_CU extends GlucnIapBase {
	public static final String SDK_NAME = "cu";
	public static final String KEY_PACKAGE_TYPE = "PackageType";
	
	/**
	 * Defaults to 1; Init overwrites it before the SDK is initialized.
	 */
	private int package_type = 1;

	
	@Override
	public void BuyProduct(final Activity gameActivity, final String productId, final String productName, final String[] payload) {
		// Check we have enough parameters.
		if (payload == null || payload.length < 2) {
			Debug.w("GlucnIap_CU.BuyProduct: Invalid payload data.");
			BuyComplete(-2, productId);
			return;
	    }//if
		// Payment is started on the UI thread; payload[0] is only logged.
		gameActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Debug.d("[" + "GlucnIap_CT" + "][productId]:" + productId
						+ "  [" + "payload(0)]:" + payload[0] + "  [" + "payload(1)]:" + payload[1]);

				final String paycode = payload[1];
				Utils.getInstances().pay(gameActivity, paycode, new Utils.UnipayPayResultListener() {
					@Override
					public void PayResult(String pPayCode, int pFlag, String pResultInfo) {
						Debug.d("paycode=" + pPayCode+ " flag = " + pFlag
								+ " error=" + pResultInfo);
						switch (pFlag) {
							case 3:  // Purchase cancelled.
								BuyComplete(-1, productId);
								break;
							case 9:  // Purchase succeeded.
							case 15:
								BuyComplete(0, productId);
								break;
							default:
								// On failure the SDK's result info is appended to the id, so
								// product "gem" with info "timeout" reports "gem#timeout".
								BuyComplete(-2, productId + "#" + pResultInfo);
								break;
						}
					}
				});
			}
		});
	}//FUNC_END: BuyProduct

	
	@Override
	public String GetSdkName() {
		return SDK_NAME;
	}//FUNC_END: GetSdkName.

	
	@Override
	public void Init(final Activity gameActivity) {
		// The PackageType extra data (AGTIap.SetExtraIapData), 1 when none was given.
		String packageType = GetExtra(KEY_PACKAGE_TYPE);
		// A non-numeric PackageType makes parseInt throw NumberFormatException before the SDK is
		// initialized.
		package_type = packageType == null ? 1 : Integer.parseInt(packageType);
		gameActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				//联通支付初始化(需在主线程调用)
				Utils.getInstances().initSDK(gameActivity, package_type);
			}
		});
	}//FUNC_END: Init


	@Override
	public void UnInit(Activity gameActivity) { }//FUNC_END: UnInit.


	@Override
	public boolean IsSdkRequiresExtraData() {
		// Reports true, matching Init's read of the PackageType extra.
		return true;
	}

	
	@Override
	public boolean SdkIsSoundEnabled() {
		return true;
	}
	
	
	@Override
	public boolean SdkIsExitSupported() {
		return false;
	}

	@Override
	public void SdkExitGame(final Activity gameActivity) {
	}

	@Override
	public void SdkViewMoreGame(Activity gameActivity) {
	}
}
