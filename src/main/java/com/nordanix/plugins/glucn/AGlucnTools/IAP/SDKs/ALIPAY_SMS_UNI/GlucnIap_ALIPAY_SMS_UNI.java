package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.SIM;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.StringUtils;

/**
 * Lets the player choose between SMS billing, through the backend of the SIM's provider, and
 * Alipay in PayMethodChooseActivity. Payload: [0] price text, [1] SMS pay code (empty: no SMS),
 * [2] "1" when Alipay is allowed.
 */
public class GlucnIap_ALIPAY_SMS_UNI extends GlucnIapBase {
	private static final String SDK_NAME = "alipay_sms_uni";

	// Keys of the "Data" bundle, as PayMethodChooseActivity reads them; PayMethodHelper reads
	// the product and payload back for the chosen method.
	static final String EXTRAS_KEY_DATA = "Data";
	static final String BUNDLE_KEY_IAP_PRICE = "IapPrice";
	static final String BUNDLE_KEY_IAP_NAME = "IapName";
	static final String BUNDLE_KEY_PRODUCT_ID = "ProductId";
	static final String BUNDLE_KEY_SMS_SDK = "SmsSdk";
	static final String BUNDLE_KEY_SMS_AVAILABLE = "SmsAvailable";
	static final String BUNDLE_KEY_ALIPAY_AVAILABLE = "AlipayAvailable";
	static final String BUNDLE_KEY_PAYLOAD = "Payload";


	@Override
	public void BuyProduct(Activity gameActivity, String productId, String productName, String[] payload) {
		String smsSdk = SIM.GetSPType(gameActivity);
		Bundle data = new Bundle();
		data.putString(BUNDLE_KEY_IAP_PRICE, payload[0]);
		data.putString(BUNDLE_KEY_IAP_NAME, productName);
		data.putString(BUNDLE_KEY_PRODUCT_ID, productId);
		data.putString(BUNDLE_KEY_SMS_SDK, smsSdk);
		data.putBoolean(BUNDLE_KEY_SMS_AVAILABLE, payload.length > 1 && !StringUtils.IsNullOrEmpty(payload[1]) && smsSdk != null);
		data.putBoolean(BUNDLE_KEY_ALIPAY_AVAILABLE, payload.length > 2 && payload[2].equals("1"));
		data.putStringArray(BUNDLE_KEY_PAYLOAD, payload);
		gameActivity.startActivity(new Intent(gameActivity, PayMethodChooseActivity.class).putExtra(EXTRAS_KEY_DATA, data));
	}//FUNC_END: BuyProduct


	@Override
	public String GetSdkName() {
		return SDK_NAME;
	}//FUNC_END: GetSdkName.


	/**
	 * The SMS backend is created and initialised when the player chooses it.
	 */
	@Override
	public void Init(Activity gameActivity) { }//FUNC_END: Init
}
