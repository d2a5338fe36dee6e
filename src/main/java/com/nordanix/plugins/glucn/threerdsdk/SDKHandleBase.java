/*
 * Base type for each SDK-specific purchase handle loaded by AGlucnTools3rdSDKManager. Subclasses
 * must supply Init and BuyProduct; the lifecycle, exit and settings hooks are empty by default, so
 * a subclass overrides only what its SDK needs. The HANDLE_ constants and the progress dialog
 * field are shared for subclasses to use.
 */
package com.nordanix.plugins.glucn.threerdsdk;

import android.app.ProgressDialog;

import com.nordanix.plugins.glucn.threerdsdk.PayInfo.PayInfoListener;

public abstract class SDKHandleBase implements PayInfoListener {
	protected final int HANDLE_INIT = 1;
	protected final int HANDLE_LOGIN = 2;
	protected final int HANDLE_PAY = 3;
	protected final int HANDLE_PAUSE = 4;
	protected final int HANDLE_RESUME = 5;
	protected final int HANDLE_EXIT = 6;
	protected final int HANDLE_CREATE = 7;
	protected String productID;
	//pay进度条
	protected ProgressDialog mProgress = null;

	protected void doCreate(){
		
	}
	protected void doStop(){
	
	}
	protected void doPause(){
	
	}
	protected void doDestroy(){
	
	}

	protected void doResume(){
		
	}
	/*********
	 * 游戏退出时调用此方法
	 */
	public void ExitGame() {
	
	}

	/**
	 * Clears the purchase info on the manager's singleton, which every handle shares, so a
	 * subclass calling it affects any code reading mPayInfo.
	 */
	protected void clearPayInfoResult() {
		AGlucnTools3rdSDKManager.Instance().mPayInfo = null;
	}

	/***********
	 * 初始化sdk的方法，强制其子类实现
	 */
	public abstract void Init();

	public void OnDestroy() {
	
	}

	public void SdkSettings(boolean isHaveUI) {
	
	}
	public abstract void BuyProduct(String productID);

	public void OnCreate() {
	
	}
	public void OnResume() {
	
	}
	public void OnStop() {
		
	}
	public void OnPause(){
		
	}
}
