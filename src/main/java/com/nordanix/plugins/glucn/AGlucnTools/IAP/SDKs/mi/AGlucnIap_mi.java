package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.mi;

import mi.channel.MiChannelSdk;

import com.nordanix.plugins.glucn.threerdsdk.AGlucnTools3rdSDKManager;
import com.nordanix.plugins.glucn.threerdsdk.IAPCallback;
import com.nordanix.plugins.glucn.threerdsdk.SDKHandleBase;

/**
 * Handle of the mi channel: Init hands the game activity to the channel SDK, BuyProduct pays
 * through it and reports the outcome to Unity through IAPCallback.
 */
public class AGlucnIap_mi extends SDKHandleBase {
	@Override
	public void Init() {
		MiChannelSdk.init(AGlucnTools3rdSDKManager.mActivity);
	}

	@Override
	public void BuyProduct(final String productID) {
		this.productID = productID;
		MiChannelSdk.pay(productID, new MiChannelSdk.PayListener() {
			@Override
			public void onPayResult(int code) {
				if (code == MiChannelSdk.PAY_PAID) {
					IAPCallback.Instance().OnBuySuccess(productID);
				} else if (code == MiChannelSdk.PAY_UNPAID) {
					IAPCallback.Instance().OnBuyCancel(productID);
				} else {
					IAPCallback.Instance().OnBuyFailed(productID);
				}
			}
		});
	}

	@Override
	public void ExitGame() {
		if (null != AGlucnTools3rdSDKManager.mActivity) {
			AGlucnTools3rdSDKManager.mActivity.finish();
		}
	}
}
