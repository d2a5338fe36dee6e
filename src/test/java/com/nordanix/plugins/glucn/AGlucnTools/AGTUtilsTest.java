/*
 * Exercises AGTUtils' static device queries, toast, settings shortcut and alert dialog against a
 * Robolectric game activity. StartGame builds a UnityPlayerActivity before each test and grants
 * READ_PHONE_STATE, so device-id and SIM queries are permitted. Work that AGTUtils posts to the UI
 * thread runs only when Idle drains the main looper. UnityMessages reads back the messages sent to
 * Unity, which appear as logcat entries under the tag "Unity".
 */
package com.nordanix.plugins.glucn.AGlucnTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AGTUtilsTest {
	private Activity game;

	@Before
	public void StartGame() {
		// setup takes the activity through create, start and resume, so the game is resumed before
		// any AGTUtils call.
		game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		shadowOf(game.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
	}

	private static void Idle() {
		// Toasts, dialogs and button results posted by AGTUtils stay queued until this runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static List<String> UnityMessages() {
		List<String> messages = new ArrayList<>();
		// Entries of every log level are kept here. GlucnIapTestSupport.Logs, by contrast, keeps
		// only INFO entries.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void DeviceQueriesToastAndSettings() {
		TelephonyManager phone = game.getSystemService(TelephonyManager.class);
		shadowOf(phone).setDeviceId("867530900000001");
		shadowOf(phone).setSimOperator("46003");
		// The spaces in the model name are expected back as underscores: "Model X 2" becomes
		// "Model_X_2".
		ShadowBuild.setModel("Model X 2");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// The type name is written by reflection. GetNetworkStatus is expected to return this text
		// unchanged.
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager connectivity = game.getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setMacAddress("02:11:22:33:44:55");
		shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		// isAppOnForeground is expected to find a foreground process whose name is the app's
		// package.
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = game.getPackageName();
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		shadowOf(game.getSystemService(ActivityManager.class)).setProcesses(List.of(process));

		assertEquals("867530900000001", AGTUtils.GetDeviceId());
		assertEquals("Model_X_2", AGTUtils.GetDeviceName());
		// The expected value comes from the test app's manifest meta-data.
		assertEquals("glucn_logo", AGTUtils.GetMetaDataValue("glucn_settings_logo_image"));
		assertEquals("WIFI", AGTUtils.GetNetworkStatus());
		// Operator 46003 maps to "ct", matching the row in SIMTest's table.
		assertEquals("ct", AGTUtils.GetSimCardType());
		assertTrue(AGTUtils.GetWifiStatus());
		assertEquals("02:11:22:33:44:55", AGTUtils.getMacAddress());
		assertTrue(AGTUtils.isAppOnForeground());

		AGTUtils.ShowToastMessage("Saved");
		Idle();
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		AGTUtils.OpenSetting();
		// OpenSetting starts the system Wi-Fi settings screen from the game activity.
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(game).getNextStartedActivity().getAction());
	}

	@Test
	public void MissingDeviceFactsGiveEmptyTextOrFalse() {
		TelephonyManager phone = game.getSystemService(TelephonyManager.class);
		// With no device id, no active network, no Wi-Fi entry and an operator missing from
		// SIMTest's table, each query returns "" or false.
		shadowOf(phone).setDeviceId(null);
		shadowOf(phone).setSimOperator("310260");
		shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		shadowOf(game.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
		assertEquals("", AGTUtils.GetDeviceId());
		assertFalse(AGTUtils.GetWifiStatus());
		assertEquals("", AGTUtils.GetNetworkStatus());
		assertEquals("", AGTUtils.GetSimCardType());
	}

	@Test
	public void AlertSendsPressedButtonAndDropsCallsWhileShown() {
		// The arguments are the Unity object, the method, title and message, then the positive,
		// negative and neutral button labels.
		AGTUtils.ShowAlert("Menu", "OnAlert", "Quit?", "Leave the game?", "Yes", "No", "Later");
		Idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		assertEquals("Later", alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

		// While the first alert is showing, a second call is dropped and no new dialog is built.
		AGTUtils.ShowAlert("Menu", "OnAlert", "Again", "Dropped", "OK", null, null);
		Idle();
		assertSame(alert, ShadowAlertDialog.getLatestAlertDialog());

		alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Idle();
		assertFalse(alert.isShowing());
		// The neutral button sends -3, the value of DialogInterface.BUTTON_NEUTRAL, to the given
		// Unity object and method.
		assertEquals(List.of("Menu.OnAlert(-3)"), UnityMessages());

		// An empty negative label leaves that button GONE. A new dialog opens because the first
		// one was dismissed by the click.
		AGTUtils.ShowAlert("Menu", "OnAlert", "Saved", "Done", "OK", "", null);
		Idle();
		AlertDialog single = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(alert, single);
		assertEquals(View.GONE, single.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		single.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Idle();
		// The positive button sends -1, the value of DialogInterface.BUTTON_POSITIVE. The earlier
		// message stays first because the log is not cleared.
		assertEquals(List.of("Menu.OnAlert(-3)", "Menu.OnAlert(-1)"), UnityMessages());
	}
}
