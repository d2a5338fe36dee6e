/*
 * Acts as a launcher activity: it locks landscape, wires up the in-app purchase SDK handle held
 * statically by AGlucnTools3rdSDKManager, then reads the splash settings from the application
 * manifest metadata to pick the next activity. Under the "sdk" strategy it starts the entry
 * activity named in metadata directly. Under the "logo" strategy it starts LogoActivity and hands
 * it the logo drawable name and the game activity name as intent extras. Any missing or unknown
 * setting throws a RuntimeException, so the app fails at launch rather than continuing
 * half-configured.
 */
package com.nordanix.plugins.glucn.AGlucnUnityLauncher;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.nordanix.plugins.glucn.AGlucnTools.AGWebView;
import com.nordanix.plugins.glucn.threerdsdk.AGlucnTools3rdSDKManager;

public class GlucnActivity extends Activity {
	private static final String METADATA_ENTRY_ACTIVITY		= "glucn_settings_entry_activity";
	private static final String METADATA_SPLASH_STRATEGY	= "glucn_settings_splash_strategy";

	private static final String METADATA_LOGO_IMAGE		= "glucn_settings_logo_image";
	private static final String METADATA_GAME_ACTIVITY	= "glucn_settings_game_activity";

	private static final String INTENT_EXTRA_KEY_GAME_ACTIVITY_NAME	= "GameActivityName";
	private static final String INTENT_EXTRA_LOGO_IMAGE_FILE_NAME	= "LogoImageFileName";
	
	private static final String SPLASH_STRATEGY_LOGO					= "logo";
	private static final String SPLASH_STRATEGY_SDK						= "sdk";

	/**
	 * Metadata values can be stored as non-string types, so String.valueOf turns any present value
	 * into text; a missing key gives null, which each caller treats as a fatal configuration
	 * error.
	 */
	private static String GetMetaDataValue(Bundle bundle, String key)
	{
		Object value = bundle.get(key);
		return (value == null ? null : String.valueOf(value));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Force the orientation to landscape on all screen sizes.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		//初始化各种sdk环境
		AGlucnTools3rdSDKManager.SetContext(this);
		// The handle is resolved here so the null check below can skip SDK lifecycle forwarding
		// when no matching SDK class exists; onPause and onResume use the same check.
		AGlucnTools3rdSDKManager.sdkHandle = AGlucnTools3rdSDKManager.Instance().GetIAPInstance();
		if (AGlucnTools3rdSDKManager.sdkHandle != null) {
			AGlucnTools3rdSDKManager.OnCreate();
		}

		// Grab the logo splash screen metadata settings from the Android application manifest.
		Bundle appMetaData;
		try {
			// GET_META_DATA is needed or metaData comes back empty; a null metaData bundle (no
			// meta-data entries at all) is treated the same as a lookup failure.
			ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo == null || appInfo.metaData == null) {
				throw new RuntimeException("GlucnActivity: unable to retrieve application info.");
			}
			appMetaData = appInfo.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException("GlucnActivity: Unable to retrieve application info.");
		}

		// Grab the splash screen strategy from the metadata.
		String splashScreenStrategy = GetMetaDataValue(appMetaData, METADATA_SPLASH_STRATEGY);
		if (splashScreenStrategy == null) {
			throw new RuntimeException("GlucnActivity: Unable to retrieve splash screen strategy.");
		}

		// Grab the entry activity from the metadata.
		String entryActivityName = GetMetaDataValue(appMetaData, METADATA_ENTRY_ACTIVITY);
		if (entryActivityName == null) {
			throw new RuntimeException("GlucnActivity: Unable to retrieve entry activity name.");
		}

		// Configure the splash screen activity based on the splash screen strategy.
		Intent splashScreenIntent;
		// The "sdk" strategy skips the logo screen; entryActivityName must be a full class name
		// inside this application's package, since setClassName resolves it against the
		// application context.
		if (splashScreenStrategy.equals(SPLASH_STRATEGY_SDK)) {
			splashScreenIntent = new Intent();
			splashScreenIntent.setClassName(getApplicationContext(), entryActivityName);
		}
		else if (splashScreenStrategy.equals(SPLASH_STRATEGY_LOGO)) {
			// Grab the logo image name from the metadata.
			String logoImageFileName = GetMetaDataValue(appMetaData, METADATA_LOGO_IMAGE);
			if (logoImageFileName == null || logoImageFileName.length() == 0) {
				throw new RuntimeException("GlucnActivity: Unable to retrieve logo image name.");
			}

			// Grab the game activity from the metadata.
			String gameActivityName = GetMetaDataValue(appMetaData, METADATA_GAME_ACTIVITY);
			if (gameActivityName == null || gameActivityName.length() == 0) {
				throw new RuntimeException("GlucnActivity: Unable to retrieve game activity name.");
			}

			// The extra keys used here are the same strings LogoActivity reads back; changing
			// either side alone makes LogoActivity throw on a null extra. Empty names are rejected
			// here, but LogoActivity itself only checks for null.
			splashScreenIntent = new Intent(getApplicationContext(), LogoActivity.class);
			splashScreenIntent.putExtra(INTENT_EXTRA_LOGO_IMAGE_FILE_NAME, logoImageFileName);
			splashScreenIntent.putExtra(INTENT_EXTRA_KEY_GAME_ACTIVITY_NAME, gameActivityName);
		}
		else {
			throw new RuntimeException("GlucnActivity: Unrecognized splash screen strategy.");
		}

		final Intent intent = splashScreenIntent;
		// Starting the next activity and finishing happen on a separate thread after onCreate
		// returns; an ActivityNotFoundException there is rethrown on that thread, not in onCreate.
		final Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						startActivity(intent);
						// finish removes this launcher from the back stack, so pressing back in
						// the next screen does not return here.
						finish();
					} catch (ActivityNotFoundException ex) {
						throw new RuntimeException("GlucnActivity: Splash screen activity not found.");
					}
				}
			};
		thread.start();	
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (null != AGlucnTools3rdSDKManager.sdkHandle) {
			AGlucnTools3rdSDKManager.OnPause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// AGWebView.OnResume runs on every resume whether or not an SDK handle was found.
		AGWebView.OnResume();
		
		if (null != AGlucnTools3rdSDKManager.sdkHandle) {
			AGlucnTools3rdSDKManager.OnResume();
		}
	}
}
