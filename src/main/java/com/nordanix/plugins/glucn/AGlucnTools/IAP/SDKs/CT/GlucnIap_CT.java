/*
 * Connects the EgamePay SDK to GlucnIapBase. Init must run first, because it stores the activity
 * that Pay uses and initializes EgamePay. BuyProduct checks the payload and builds a request map
 * from payload[1] and the product name. Pay then maps the SDK listener's cancel, failure and
 * success to BuyComplete codes -1, -2 and 0. Exit and more-games requests go to CheckTool.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.CT;

import android.app.Activity;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;
import cn.play.dserv.CheckTool;
import cn.play.dserv.ExitCallBack;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;

import java.util.HashMap;
import java.util.Map;

public class GlucnIap_CT extends GlucnIapBase {
	private static final String SDK_NAME = "ct";
	/**
	 * Set only in Init; Pay uses this field, not the activity passed to BuyProduct.
	 */
	private Activity gameActivity;

	
	@Override
	public String GetSdkName() {
		return SDK_NAME;
	}//FUNC_END: GetSdkName.

	
	/**
	 * Do the pay operation with the given request.
	 */
	private void Pay(HashMap<String, String > hashMap, final String productId) {
		EgamePay.pay(gameActivity, hashMap,
				new EgamePayListener() {
					@Override
					public void payCancel(Map<String, String> arg0) {
						Debug.d("GlucnIap_CT.BuyProduct!SMSListener.smsCancel: Purchase canncelled.");
						BuyComplete(-1, productId);
					}

					@Override
					public void payFailed(Map<String, String> arg0, int errorCode) {
						Debug.d("GlucnIap_CT.BuyProduct!SMSListener.smsFail: Purchase failed errorCode = '" + errorCode + "'.");
						BuyComplete(-2, productId);
					}

					@Override
					public void paySuccess(Map<String, String> arg0) {
						BuyComplete(0, productId);
					}
				}
		);
	}//FUNC_END: Pay.
	
	
	@Override
	public void BuyProduct(final Activity gameActivity, final String productId, final String productName, final String[] payload) {
		// 启动支付界面
		// 普通短代计费
	    if (payload == null || payload.length < 2) {
	    		Debug.w("GlucnIap_CM.BuyProduct: Invalid payload data.");
	    		BuyComplete(-2, productId);
	    		return;
	    }//if
	    
    		final String consumeCode = payload[1];
		Debug.d("pId = " + productId);
		Debug.d("pName = " + productName);
		Debug.d("consumeCode = " + consumeCode);
		HashMap<String,String> hashMap=new HashMap<String,String>();
		// The SDK receives the consume code as toolsAlias and a description such as "购买金币" for
		// product name "金币".
		hashMap.put("toolsAlias", consumeCode);
		hashMap.put("toolsDesc", "购买" + productName);
		Pay(hashMap, productId);
	}//FUNC_END: BuyProduct
	
	
	@Override
	public void Init(Activity gameActivity) {
		this.gameActivity = gameActivity;
    		EgamePay.init(gameActivity);
	}//FUNC_END: Init.

	
	@Override
	public void UnInit(Activity gameActivity) { }//FUNC_END: UnInit


	@Override
	public boolean IsSdkRequiresExtraData() {
		return false;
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
		// 游戏退出界面
		CheckTool.exit(gameActivity, new ExitCallBack() {
			@Override
			public void exit() {
				// Exit closes the game activity; cancel leaves it running.
				gameActivity.finish();
			}

			@Override
			public void cancel() {
				// do nothing;
			}
		});
		
	}

	@Override
	public void SdkViewMoreGame(Activity gameActivity) {
		CheckTool.more(gameActivity);
	}
	
}
