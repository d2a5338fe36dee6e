/*
 * Shows a full-screen landscape dialog that lets the player choose SMS or Alipay payment for one
 * in-app product, using price, name, product id, SDK name and availability flags read from the
 * intent's "Data" bundle. onCreate picks one of three layouts from the two availability flags, or
 * closes at once when neither method is available or the SDK logo is missing. A click records the
 * choice in payMethod and finishes the activity. onDestroy then hands payMethod and the original
 * bundle to PayMethodHelper. Cancel, back and the early-exit paths also report code -2 to Unity
 * through a handler on the main looper.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordanix.plugins.glucn.AGlucnTools.Utils.Constants;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.StringUtils;
import com.unity3d.player.UnityPlayer;

public class PayMethodChooseActivity extends Activity implements View.OnClickListener {
	
	// UI related consts.
	private static final String TEXT_BUTTON_TEMPLATE = "短信支付%s 购买%s";
	private static final String TEXT_BOTTOM_TEMPLATE = "您将选择使用【购买%s】业务 共需花费%s";
	private static final String BUNDLE_KEY_IAP_PRICE = "IapPrice";
	private static final String BUNDLE_KEY_IAP_NAME = "IapName";
	private static final String BUNDLE_KEY_PRODUCT_ID = "ProductId";
	private static final String BUNDLE_KEY_SMS_SDK = "SmsSdk";
	private static final String BUNDLE_KEY_SMS_AVAILABLE = "SmsAvailable";
	private static final String BUNDLE_KEY_ALIPAY_AVAILABLE = "AlipayAvailable";
	private static final String EXTRAS_KEY_DATA = "Data";
	
	private static final int TAG_CANCEL = 1;
	private static final int TAG_SMS_PAY = 2;
	private static final int TAG_ALIPAY = 3;
	
	String iapProductID;
	
	private Button buttonCancel;
	private Button buttonSms;
	private Button buttonAlipay;
	private ImageView imgLogo;
	private TextView labelBottomContext;
	
	private Bundle bundle;
	private int payMethod = -1;
	Resources resources;
	
	/**
	 * Created when the class is first loaded, so UnityPlayer.currentActivity must already be set
	 * by then; posting to it delivers Unity messages on the main thread.
	 */
	private static final Handler handler = new Handler(UnityPlayer.currentActivity.getMainLooper());
	
	
	/**
	 * Notify Unity engine that the purchase process is completed.
	 * 
	 * @param responseCode
	 * @param productId
	 */
	private void UnityOnBuyCompleteCallback(final int responseCode, String productId) {
		// Joins the code and product id with ";" as separator; when packing returns null, Unity
		// gets no message at all.
		final String packedParamsString = StringUtils.PackParamsString(
				new String[] { String.valueOf(responseCode), productId }, ";", false);
		if(packedParamsString == null) {
			Debug.e("AGTIap.UnityOnBuyCompleteCallback: packedParamsString is null.");
			return;
		}
			
		handler.post(new Runnable() {
			@Override
			public void run() {
				Debug.d("AGTIap.UnityOnBuyCompleteCallback: Calling Unity OnBuyComplete callback.");
				UnityPlayer.UnitySendMessage(Constants.UnityCallbackGameObjectName, "OnBuyComplete", packedParamsString);
			}
		});
	}//FUNC_END: UnityOnBuyCompleteCallback
	
	@Override
	public void onClick(View view) {
		// Each button carries an Integer tag set in onCreate, which selects the case here.
		switch((Integer) view.getTag()) {
		case TAG_CANCEL:
			Debug.d("PayMethodChooseActivity.onClick: Use cancelled.");
			// Cancel reports -2 to Unity right away, while the SMS and Alipay cases only record
			// the choice and leave the outcome to the OnPayMethodSelected call in onDestroy.
			payMethod = -1;
			UnityOnBuyCompleteCallback(-2, iapProductID);
			finish();
			break;
			
		case TAG_SMS_PAY:
			Debug.d("PayMethodChooseActivity.onClick: Selected method: SMS");
			payMethod = 0;
			finish();
			break;
			
		case TAG_ALIPAY:
			Debug.d("PayMethodChooseActivity.onClick: Selected method: Alipay");
			payMethod = 1;
			finish();
			break;
		default:
			break;
		}
	}//FUNC_END: onClick.
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this stays ahead of the
		// layout selection below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN
		);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// The bundle is kept in a field because onDestroy passes it on to PayMethodHelper together
		// with the chosen method.
		bundle = getIntent().getBundleExtra(EXTRAS_KEY_DATA);
		String iapPrice = bundle.getString(BUNDLE_KEY_IAP_PRICE);
		String iapName = bundle.getString(BUNDLE_KEY_IAP_NAME);
		iapProductID = bundle.getString(BUNDLE_KEY_PRODUCT_ID);
		boolean smsAvailable = bundle.getBoolean(BUNDLE_KEY_SMS_AVAILABLE);
		boolean alipayAvailable = bundle.getBoolean(BUNDLE_KEY_ALIPAY_AVAILABLE);
		// The button text takes price then name, and the bottom text takes name then price; with
		// price "6元" and name "金币", the button reads "短信支付6元 购买金币".
		String buyText = String.format(TEXT_BUTTON_TEMPLATE, iapPrice, iapName);
		String bottomText = String.format(TEXT_BOTTOM_TEMPLATE, iapName, iapPrice);
		resources = getApplicationContext().getResources();
		
		// Set the proper layout based on payments availability.
		if(alipayAvailable && !smsAvailable) {
			// Only Alipay payment method is available.
			setContentView(Util.getResID(this, "glucn_ui_alipay", Util.RES_LAYOUT));
		} else if(!alipayAvailable && smsAvailable) {
			// Only SMS payment method is available.
			setContentView(Util.getResID(this, "glucn_ui_single_pay_sms", Util.RES_LAYOUT));
		} else if(alipayAvailable && smsAvailable) {
			// Both payment methods are available.
			setContentView(Util.getResID(this, "glucn_ui_sms_alipay", Util.RES_LAYOUT));
		} else {
			// Both payment methods are disabled. Cannot continue.
			Debug.w("PayMethodChooseActivity.onCreate: The product being purchased supports none of the 2 payment methods.");
			UnityOnBuyCompleteCallback(-2, iapProductID);
			finish();
			return;
		}
		
		// Set corresponding UI resources.
		labelBottomContext = (TextView) findViewById(Util.getResID(this, "glucn_ui_bottom_context", Util.RES_ID));
		labelBottomContext.setText(bottomText);
		imgLogo = (ImageView) findViewById(Util.getResID(this, "glucn_ui_logo", Util.RES_ID));
		// The logo drawable is named after the SmsSdk value, so SmsSdk "cm" looks up drawable
		// "glucn_ui_cm"; getIdentifier returns 0 when no such resource exists.
		String resName = "glucn_ui_" + bundle.getString(BUNDLE_KEY_SMS_SDK);
		int id = Util.getResID(this, resName, Util.RES_DRAWABLE);
		if(id == 0) {
			// Fail to find the logo that matches SmsSdk identifier.
			Debug.w("PayMethodChooseActivity.onCreate: Could not find logo with res name '" + resName + "'.");
			UnityOnBuyCompleteCallback(-2, iapProductID);
			finish();
			return;
		} else {
			// Fetched logo sucessfully.
			imgLogo.setBackgroundDrawable(resources.getDrawable(id));
		}
		
		// Set buttons.
		// Cancel button
		buttonCancel = (Button) findViewById(Util.getResID(this, "glucn_ui_cancel", Util.RES_ID));
		buttonCancel.setTag(Integer.valueOf(TAG_CANCEL));
		buttonCancel.setOnClickListener(this);
		// Alipay button
		buttonAlipay = (Button) findViewById(Util.getResID(this, "glucn_ui_alipay", Util.RES_ID));
		buttonAlipay.setTag(Integer.valueOf(TAG_ALIPAY));
		buttonAlipay.setOnClickListener(this);
		// SMS payment button (conditional).
		if(smsAvailable) {
			buttonSms = (Button) findViewById(Util.getResID(this, "glucn_ui_sms", Util.RES_ID));
			buttonSms.setTag(Integer.valueOf(TAG_SMS_PAY));
			buttonSms.setText(buyText);
			buttonSms.setOnClickListener(this);
		}
	}//FUNC_END: onCreate.
	
	@Override
	protected void onDestroy() {
		// Every finish path, including the early returns in onCreate and the back key, ends here;
		// payMethod stays -1 unless the SMS (0) or Alipay (1) button was clicked.
		PayMethodHelper.OnPayMethodSelected(payMethod, bundle);
		super.onDestroy();
	}//FUNC_END: onDestroy.
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// After reporting -2, the key goes on to super, which by default handles back by
			// finishing the activity.
			UnityOnBuyCompleteCallback(-2, iapProductID);
		}
		return super.onKeyDown(keyCode, event);
	}//FUNC_END: onKeyDown
}
