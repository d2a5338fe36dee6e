/*
 * Reports purchase outcomes to the Unity side. The three public methods map cancel, failure and
 * success to result codes -1, -2 and 0, pack the code with the purchase token and post a message
 * to the OnBuyComplete method of the Unity callback object through Util's handler. One lazily
 * created instance is shared through Instance.
 */
package com.nordanix.plugins.glucn.threerdsdk;

import com.nordanix.plugins.glucn.AGlucnTools.Utils.Constants;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.StringUtils;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Util;
import com.unity3d.player.UnityPlayer;

public class IAPCallback {
	private static IAPCallback _instance = null;

	public static IAPCallback Instance() {
		if (null == _instance) {
			_instance = new IAPCallback();
		}
		return _instance;
	}

	private void UnityOnBuyCompleteCallback(int result, String purchaseToken) {
		// The code and token are packed with ";" as separator; if packing returns null only an
		// error is logged and Unity receives no callback for that purchase.
		final String packedParamsString = StringUtils.PackParamsString(new String[] {String.valueOf(result), purchaseToken}, ";", false);
		if (packedParamsString == null) {
			Debug.e("AGTIap.UnityOnBuyCompleteCallback: packedParamsString is null.");
		}
		else { 
			// Posting through Util.handler runs UnitySendMessage on that handler's thread instead
			// of the thread reporting the purchase result.
			Util.handler.post(new Runnable() {
				public void run() {
					Debug.d("AGTIap.UnityOnBuyCompleteCallback: Calling Unity OnBuyComplete callback.");
					UnityPlayer.UnitySendMessage(Constants.UnityCallbackGameObjectName, "OnBuyComplete", packedParamsString);
				}
			});
		}
	}

	public void OnBuyCancel(String purchaseToken) {
		UnityOnBuyCompleteCallback(-1, purchaseToken);
	}
	
	public void OnBuyFailed(String purchaseToken) {
		UnityOnBuyCompleteCallback(-2, purchaseToken);
	}
	
	public void OnBuySuccess(String purchaseToken) {
		UnityOnBuyCompleteCallback(0, purchaseToken);
	}
}
