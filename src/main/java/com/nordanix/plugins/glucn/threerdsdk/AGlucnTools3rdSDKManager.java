/*
 * Holds one process-wide in-app purchase handle and forwards lifecycle, purchase and exit calls to
 * it. The handle's concrete class is chosen by matching substrings in the application package
 * name, then loaded by reflection from a fixed package template and checked against SDKHandleBase.
 * The lifecycle methods and Init resolve the handle lazily if it is still null; BuyProduct and
 * ExitGame do not, so they do nothing until one of those has run. The activity reference is set
 * either by the launcher activity or, in Init, from Unity's current activity.
 */
package com.nordanix.plugins.glucn.threerdsdk;

import android.app.Activity;

import com.nordanix.plugins.glucn.threerdsdk.PayInfo.PayInfo;
import com.nordanix.plugins.glucn.threerdsdk.PayInfo.PayInfoTask;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Util;
import com.unity3d.player.UnityPlayer;

/**
 * 各种sdk接口管理类
 *
 */
public class AGlucnTools3rdSDKManager {

	// The activity of application context.
	public static Activity mActivity = null;
	/**
	 * Shared by every static method here and assigned directly by GlucnActivity; once set it stays
	 * until the process ends.
	 */
	public static SDKHandleBase sdkHandle=null;
	private static AGlucnTools3rdSDKManager instance=null;

	/**
	 * Both %s slots take the same SDK name. For example, "WDJ" gives
	 * com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.WDJ.AGlucnIap_WDJ.
	 */
	private static final String ClassNameTemplate = "com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.%s.AGlucnIap_%s";

	/**
	 * Only stores the reference; the SDK handle is not created or notified here.
	 */
	public static void SetContext(Activity context) {
		mActivity = context;
	}
	
	/**
	 * Each lifecycle forwarder follows the same two steps: create the handle if it is still
	 * missing, then forward only if creation succeeded; a package with no matching SDK makes every
	 * call a no-op.
	 */
	public static void OnCreate() {
		if (null == sdkHandle) {
			sdkHandle = AGlucnTools3rdSDKManager.Instance().GetIAPInstance();
		}
		if (null != sdkHandle) {
			sdkHandle.OnCreate();
		}		
	}
	
	public static void OnPause() {
		if (null == sdkHandle) {
			sdkHandle = AGlucnTools3rdSDKManager.Instance().GetIAPInstance();
		}
		if (null != sdkHandle) {
			sdkHandle.OnPause();
		}			
	}
	
	public static void OnResume() {
		if (null == sdkHandle) {
			sdkHandle = AGlucnTools3rdSDKManager.Instance().GetIAPInstance();
		}
		if (null != sdkHandle) {
			sdkHandle.OnResume();
		}
	}
	
	public static void OnDestroy() {
		if (null == sdkHandle) {
			sdkHandle = AGlucnTools3rdSDKManager.Instance().GetIAPInstance();
		}
		if (null != sdkHandle) {
			sdkHandle.OnDestroy();
		}			
	}
	
	/**
	 * Replaces any activity stored by SetContext with UnityPlayer.currentActivity before resolving
	 * and initialising the handle.
	 */
	public static void Init() {
		SetContext(UnityPlayer.currentActivity);
		if (null == sdkHandle) {
			sdkHandle = AGlucnTools3rdSDKManager.Instance().GetIAPInstance();
		}
		if (null != sdkHandle) {
			sdkHandle.Init();
		}
	}
	
    /**
     * No lazy resolution here: if no lifecycle method or Init has resolved the handle yet, the
     * purchase request is silently dropped.
     */
    public static void BuyProduct(String productId) {
        if (null != sdkHandle) {
            sdkHandle.BuyProduct(productId);
        } 
    }
    
	public static void ExitGame() {
		if (null != sdkHandle) {
			sdkHandle.ExitGame();
		}		
	}

	public String APP_BILLING_BASE_URL = "http://billing.example:8091/AppBack/servlet/";
	public PayInfo mPayInfo = null;
	public PayInfoTask mPayInfoTask = null;
	//singleton pattern
	public static AGlucnTools3rdSDKManager Instance(){
		if(instance==null){
			instance = new AGlucnTools3rdSDKManager();
		}
		return instance;
	}
	
	/**
	 * Builds a new handle on every call; the static callers keep the result in sdkHandle so it is
	 * reused. Example: package name "com.game.wdj" matches only "wdj", giving class AGlucnIap_WDJ
	 * in the SDKs.WDJ subpackage.
	 */
	public SDKHandleBase GetIAPInstance() {
		String packagename = "";
		String classname = "";
		String bundlename = Util.GetPackageName();
		Debug.d("bundle bundlename  = " + bundlename);
		// The checks run in order and the first match wins, so a package name containing both "mi"
		// and "wdj" selects the mi handle.
		if (bundlename.contains("mi")) {
			packagename = "mi";
			classname = "mi";
		} else if (bundlename.contains("wdj")) {
			packagename = "WDJ";
			classname = "WDJ";
		} else if (bundlename.contains("baidu") || bundlename.contains("cn91")) {
			packagename = "baidu";
			classname = "baidu";
		}
		
		Debug.d("packagename = " + packagename);
		Debug.d("classname = " + classname);
		
		// With no match both parts stay empty, producing a class name with an empty subpackage
		// segment; Class.forName then fails and the method returns null.
		String handleClassName = String.format(ClassNameTemplate, packagename, classname);

		Debug.d("className = " + handleClassName);

		Object handle = null;
		try {
			Class<?> handleClass = Class.forName(handleClassName);
			handle = handleClass.newInstance();
			// A loaded class that is not an SDKHandleBase is logged and rejected with null rather
			// than causing a ClassCastException at the cast below.
			if (!(handle instanceof SDKHandleBase)) {
				Debug.w("AGlucnTools3rdSDKManager.CreateInstance: Create IAP instance failed. Instance does not derive from SDKHandleBase.");
				return null;
			}
		} catch (ClassNotFoundException e) {
			Debug.w("AGlucnTools3rdSDKManager.CreateInstance: Create IAP instance failed. Detail: " + e.toString());
		} catch (LinkageError e) {
			Debug.w("AGlucnTools3rdSDKManager.CreateInstance: Create IAP instance failed. Detail: " + e.toString());
		} catch (IllegalAccessException e) {
			Debug.w("AGlucnTools3rdSDKManager.CreateInstance: Create IAP instance failed. Detail: " + e.toString());
		} catch (InstantiationException e) {
			Debug.w("AGlucnTools3rdSDKManager.CreateInstance: Create IAP instance failed. Detail: " + e.toString());
		}

		// After any caught failure handle is still null, so the cast yields null and callers see
		// no SDK.
		return (SDKHandleBase)handle;
	}
}
