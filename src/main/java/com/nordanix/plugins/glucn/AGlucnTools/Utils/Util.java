package com.nordanix.plugins.glucn.AGlucnTools.Utils;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.nordanix.plugins.glucn.threerdsdk.AGlucnTools3rdSDKManager;
import com.unity3d.player.UnityPlayer;

public class Util {
	/**
	 * Posts to the main looper.
	 */
	public static final Handler handler = new Handler(Looper.getMainLooper());

	public static Activity GetGameActivity() {
		return UnityPlayer.currentActivity;
	}//FUNC_END: GetGameActivity

	/**
	 * The package of the activity GlucnActivity hands to AGlucnTools3rdSDKManager, which exists
	 * before any Unity activity does.
	 */
	public static String GetPackageName() {
		return AGlucnTools3rdSDKManager.mActivity.getPackageName();
	}//FUNC_END: GetPackageName
}
