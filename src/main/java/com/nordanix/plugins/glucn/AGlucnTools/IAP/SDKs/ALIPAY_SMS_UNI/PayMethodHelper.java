/*
 * Turns the choice from PayMethodChooseActivity into a purchase: SMS goes to the backend named in
 * the bundle, Alipay reports its outcome through GlucnIapBase.BuyComplete, and any other method
 * does nothing.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI;

import android.app.Activity;
import android.os.Bundle;

import com.alipay.sdk.AliPay;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapManager;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.unity3d.player.UnityPlayer;

/**
 * Carries out the payment method picked in PayMethodChooseActivity.
 */
public class PayMethodHelper {
	/**
	 * method: 0 SMS, 1 Alipay, -1 none (PayMethodChooseActivity has reported to Unity already).
	 * data: the bundle GlucnIap_ALIPAY_SMS_UNI.BuyProduct gave the activity.
	 */
	public static void OnPayMethodSelected(int method, Bundle data) {
		Activity gameActivity = UnityPlayer.currentActivity;
		final String productId = data.getString(GlucnIap_ALIPAY_SMS_UNI.BUNDLE_KEY_PRODUCT_ID);
		switch (method) {
			case 0:
				// CreateInstance upper-cases the stored name, so "cm" looks up GlucnIap_CM; the
				// backend is created and initialised anew on each SMS purchase.
				GlucnIapBase smsIap = GlucnIapManager.CreateInstance(data.getString(GlucnIap_ALIPAY_SMS_UNI.BUNDLE_KEY_SMS_SDK));
				smsIap.Init(gameActivity);
				smsIap.BuyProduct(gameActivity, productId, data.getString(GlucnIap_ALIPAY_SMS_UNI.BUNDLE_KEY_IAP_NAME),
						data.getStringArray(GlucnIap_ALIPAY_SMS_UNI.BUNDLE_KEY_PAYLOAD));
				break;

			case 1:
				AliPay.pay(gameActivity, productId, new AliPay.PayCallback() {
					@Override
					public void OnPayResult(boolean paid, String info) {
						Debug.d("PayMethodHelper.OnPayMethodSelected: Alipay paid = " + paid + ", info = " + info);
						// A paid result reports 0 with the product id; any other result reports -2
						// (failed), never -1.
						GlucnIapBase.BuyComplete(paid ? 0 : -2, productId);
					}
				});
				break;

			default:
				break;
		}
	}//FUNC_END: OnPayMethodSelected
}
