/*
 * Drives AGTIap, the static purchase facade that Unity calls, through init, extra data, purchase
 * and SDK commands. Each case checks what AGTIap sends back to Unity and which backend log tags it
 * writes. Each case begins with NewGame, which builds a fresh game activity with the given SIM
 * operator and resets AGTIap's static fields. Unity() and Logs() first run queued main-looper work
 * and then read INFO logcat lines, so messages posted to the UI thread are counted.
 */
package com.nordanix.plugins.glucn.AGlucnTools;

import static com.nordanix.plugins.glucn.AGlucnTools.GlucnIapTestSupport.Logs;
import static com.nordanix.plugins.glucn.AGlucnTools.GlucnIapTestSupport.NewGame;
import static com.nordanix.plugins.glucn.AGlucnTools.GlucnIapTestSupport.Unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AGTIapTest {
	/**
	 * The OnBuyComplete payload expected from the cu backend: the -2 result and the product id,
	 * then the failure text after '#'.
	 */
	private static final String CU_UNPAID = "-2;p1#unpaid: no carrier billing in this build";

	@Test
	public void initSpecifiedCtSendsOnIapInitialized() throws Exception {
		NewGame("");
		assertTrue(AGTIap.Init("specified", "ct", "app"));
		// The ct backend needs no extra data. Init reports initialisation to Unity at once and
		// records ct as the runtime SDK.
		assertEquals(Arrays.asList("AGlucnTools.OnIapInitialized(ct)"), Unity());
		assertEquals("ct", AGTIap.GetRuntimeIapSdk());
	}

	@Test
	public void initCuAsksForExtraDataAndSetExtraIapDataInitialisesWithIt() throws Exception {
		NewGame("");
		assertTrue(AGTIap.Init("specified", "cu", "app"));
		// For cu, Init only asks the game for extra data. The backend has not been initialised
		// yet, so nothing is logged under dcLoader.
		assertEquals(Arrays.asList("AGlucnTools.OnAquireExtraIapData(cu)"), Unity());
		assertEquals(Collections.emptyList(), Logs("dcLoader"));

		// The game packs each name;value pair, then the list of pairs with escaping.
		AGTIap.SetExtraIapData("PackageType\\;2");
		// The check uses index 1 because the OnAquireExtraIapData request is still the first Unity
		// message.
		assertEquals("AGlucnTools.OnIapInitialized(cu)", Unity().get(1));
		// The value 2 from the escaped PackageType pair reaches the backend's initSDK call.
		assertEquals(Arrays.asList("initSDK(packageType=2)"), Logs("dcLoader"));
	}

	@Test
	public void setExtraIapDataWithoutANameValuePairDoesNotInitialise() throws Exception {
		NewGame("");
		AGTIap.Init("specified", "cu", "app");
		// Without an escaped separator the string holds no name;value pair. Neither Unity nor the
		// backend receives any further call.
		AGTIap.SetExtraIapData("PackageType");
		assertEquals(Arrays.asList("AGlucnTools.OnAquireExtraIapData(cu)"), Unity());
		assertEquals(Collections.emptyList(), Logs("dcLoader"));
	}

	@Test
	public void autodetectTakesTheSimsProvider() throws Exception {
		NewGame("46011");
		assertTrue(AGTIap.Init("autodetect", "", "app"));
		assertEquals(Arrays.asList("AGlucnTools.OnIapInitialized(ct)"), Unity());

		// China Mobile is detected, but has no backend.
		NewGame("46000");
		assertFalse(AGTIap.Init("autodetect", "", "app"));
	}

	@Test
	public void initFailures() throws Exception {
		NewGame("");
		// A null sdk name returns false. NewGame is called again before the next case so the
		// once-only flag is reset.
		assertFalse(AGTIap.Init("specified", null, "app"));
		NewGame("");
		assertFalse(AGTIap.Init("specified", "nosuchsdk", "app"));
		// Init runs once: a second call says true and does nothing, even after a failure.
		assertTrue(AGTIap.Init("specified", "ct", "app"));
		// The empty list shows that the earlier false result still set the once-only flag, so this
		// call sends nothing to Unity.
		assertEquals(Collections.emptyList(), Unity());

		for (String strategy : new String[] { "autodetect", "bogus" }) {
			// With no SIM operator, autodetect throws. An unknown strategy name also throws. A bad
			// sdk name, by contrast, only returns false.
			NewGame("");    // no SIM: nothing to detect
			try {
				AGTIap.Init(strategy, "ct", "app");
				fail(strategy);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void buyProductReachesTheBackendAndUnityGetsUnpaid() throws Exception {
		NewGame("");
		AGTIap.Init("specified", "ct", "app");
		AGTIap.BuyProduct("p1", "Gem", "6;TOOL1");
		// The ct backend reports -2 with the product id and no failure text after it.
		assertEquals("AGlucnTools.OnBuyComplete(-2;p1)", Unity().get(1));
		assertEquals(2, Logs("EgamePay").size());    // init, then the pay
	}

	@Test
	public void cuReportsTheFailureInfoAndAPayloadWithoutPayCodeFailsAtOnce() throws Exception {
		NewGame("");
		AGTIap.Init("specified", "cu", "app");
		AGTIap.SetExtraIapData("PackageType\\;1");
		AGTIap.BuyProduct("p2", "Gem", "6");
		// The check uses index 2, after OnAquireExtraIapData and OnIapInitialized. The payload "6"
		// has no pay-code field, so the purchase fails without a backend log entry.
		assertEquals("AGlucnTools.OnBuyComplete(-2;p2)", Unity().get(2));
		assertEquals(1, Logs("dcLoader").size());    // initSDK only
		AGTIap.BuyProduct("p1", "Gem", "6;PC1");
		// With a pay code present, the failure text is appended after '#'.
		assertEquals("AGlucnTools.OnBuyComplete(" + CU_UNPAID + ")", Unity().get(3));
	}

	@Test
	public void sdkQueriesAndCommands() throws Exception {
		Activity game = NewGame("");
		AGTIap.Init("specified", "ct", "app");
		// Queries answered by the ct backend: exit is reported as unsupported and sound as
		// enabled.
		assertFalse(AGTIap.SdkIsExitSupported());
		assertTrue(AGTIap.SdkIsSoundEnabled());
		AGTIap.SdkViewMoreGame();
		assertEquals(1, Logs("CheckTool").size());
		// The game is still running before SdkExitGame is called.
		assertFalse(game.isFinishing());
		AGTIap.SdkExitGame();
		// Logs is called here only to idle the main looper, so the exit work runs before
		// isFinishing is checked.
		Logs("CheckTool");
		assertTrue(game.isFinishing());
	}
}
