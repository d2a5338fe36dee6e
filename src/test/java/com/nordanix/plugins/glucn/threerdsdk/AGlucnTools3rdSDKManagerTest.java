/*
 * Checks that launching through GlucnActivity leaves AGlucnTools3rdSDKManager with a mi handle,
 * and that the game's init, resume, purchase, pause, exit and destroy calls go through it. The
 * handle is a static field, so it is cleared first to show that this launch creates it. The
 * purchase result reaches Unity only after the main looper is idled, and it is read back from
 * logcat under the tag "Unity".
 */
package com.nordanix.plugins.glucn.threerdsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.mi.AGlucnIap_mi;
import com.nordanix.plugins.glucn.AGlucnUnityLauncher.GlucnActivity;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AGlucnTools3rdSDKManagerTest {
	@Test
	public void LauncherCreatesMiHandleThatTheGameBuysAndExitsThrough() {
		Application app = RuntimeEnvironment.getApplication();
		AGlucnTools3rdSDKManager.sdkHandle = null;
		Robolectric.buildActivity(GlucnActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()))
				.setup().pause().resume();
		assertTrue(AGlucnTools3rdSDKManager.sdkHandle instanceof AGlucnIap_mi);

		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		AGlucnTools3rdSDKManager.Init();
		AGlucnTools3rdSDKManager.OnResume();
		AGlucnTools3rdSDKManager.BuyProduct("gems_100");
		shadowOf(Looper.getMainLooper()).idle();
		// The channel stand-in takes no money: the purchase comes back unpaid, as a cancel.
		List<String> unity = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
			unity.add(item.msg);
		}
		// The result is -1 with the product id, whereas AGTIap reports -2 for its unpaid
		// purchases.
		assertEquals(List.of("AGlucnTools.OnBuyComplete(-1;gems_100)"), unity);

		AGlucnTools3rdSDKManager.OnPause();
		AGlucnTools3rdSDKManager.ExitGame();
		// ExitGame finishes the game activity; OnDestroy is then called with it already finishing.
		assertTrue(game.isFinishing());
		AGlucnTools3rdSDKManager.OnDestroy();
	}
}
