/*
 * Covers the chooser screen that opens when a purchase goes through the alipay_sms_uni backend,
 * and the result each choice sends to Unity. Buy sets up a fresh game with the given SIM operator,
 * initialises the backend, buys p1, and builds PayMethodChooseActivity from the intent the game
 * started. ClickAndClose clicks one view, checks that the screen finishes itself, and then runs
 * the rest of its lifecycle. In the payload, the second field is the SMS pay code; the third, 1 or
 * 0, shows or hides the alipay button, as layoutFollowsAvailability shows.
 */
package com.nordanix.plugins.glucn.AGlucnTools.IAP.SDKs.ALIPAY_SMS_UNI;

import static com.nordanix.plugins.glucn.AGlucnTools.GlucnIapTestSupport.Logs;
import static com.nordanix.plugins.glucn.AGlucnTools.GlucnIapTestSupport.NewGame;
import static com.nordanix.plugins.glucn.AGlucnTools.GlucnIapTestSupport.Unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nordanix.plugins.glucn.AGlucnTools.AGTIap;
import com.nordanix.plugins.mi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PayMethodChooseActivityTest {
	private static final String INITIALIZED = "AGlucnTools.OnIapInitialized(alipay_sms_uni)";

	/** The game, with a SIM of simOperator, buys p1 through alipay_sms_uni: the screen that opens. */
	private static ActivityController<PayMethodChooseActivity> Buy(String simOperator, String payload) throws Exception {
		Activity game = NewGame(simOperator);
		AGTIap.Init("specified", "alipay_sms_uni", "app");
		AGTIap.BuyProduct("p1", "Gem", payload);
		// The last Unity message is still the init notice, so a purchase only opens the screen and
		// reports no result yet.
		assertEquals(INITIALIZED, Unity().get(Unity().size() - 1));
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(PayMethodChooseActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not launch the started activity by itself, so it is built here from the
		// captured intent.
		return Robolectric.buildActivity(PayMethodChooseActivity.class, intent).setup();
	}

	/** Clicks view, then the screen closes as it asked. */
	private static void ClickAndClose(ActivityController<PayMethodChooseActivity> screen, int view) {
		screen.get().findViewById(view).performClick();
		assertTrue(screen.get().isFinishing());
		// Pause, stop and destroy take the finished screen through the rest of its lifecycle.
		screen.pause().stop().destroy();
	}

	@Test
	public void buyingOpensTheChooserAndCancelSendsFailure() throws Exception {
		ActivityController<PayMethodChooseActivity> screen = Buy("46001", "6元;PC1;1");
		Activity chooser = screen.get();
		assertEquals("短信支付6元 购买Gem", ((Button) chooser.findViewById(R.id.glucn_ui_sms)).getText().toString());
		assertEquals("您将选择使用【购买Gem】业务 共需花费6元",
				((TextView) chooser.findViewById(R.id.glucn_ui_bottom_context)).getText().toString());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.glucn_ui_alipay).getVisibility());
		// The logo view has a background drawable set.
		assertTrue(chooser.findViewById(R.id.glucn_ui_logo).getBackground() != null);

		ClickAndClose(screen, R.id.glucn_ui_cancel);
		// Cancel reports -2 for p1, and neither payment backend logs anything.
		assertEquals(Arrays.asList(INITIALIZED, "AGlucnTools.OnBuyComplete(-2;p1)"), Unity());
		assertEquals(0, Logs("dcLoader").size() + Logs("AliPay").size());
	}

	@Test
	public void smsPaysThroughTheSimProvidersBackend() throws Exception {
		ClickAndClose(Buy("46001", "6元;PC1;1"), R.id.glucn_ui_sms);
		// SIM 46001 maps to cu in SIMTest's table, so the SMS choice uses that backend and Unity
		// gets its failure text.
		assertEquals(Arrays.asList(INITIALIZED, "AGlucnTools.OnBuyComplete(-2;p1#unpaid: no carrier billing in this build)"), Unity());

		// With SIM 46003 the ct backend takes the payment, logging under EgamePay. Unity gets -2
		// with no failure text.
		ClickAndClose(Buy("46003", "6元;TOOL1;0"), R.id.glucn_ui_sms);
		// subList(2, 4) skips the two messages from the first purchase, because Unity logs are not
		// cleared between Buy calls in one test.
		assertEquals(Arrays.asList(INITIALIZED, "AGlucnTools.OnBuyComplete(-2;p1)"), Unity().subList(2, 4));
		// The two EgamePay entries are the backend's init and its pay, as in AGTIapTest.
		assertEquals(2, Logs("EgamePay").size());
	}

	@Test
	public void alipayPaysThroughAlipay() throws Exception {
		ClickAndClose(Buy("46001", "6元;PC1;1"), R.id.glucn_ui_alipay);
		assertEquals(Arrays.asList(INITIALIZED, "AGlucnTools.OnBuyComplete(-2;p1)"), Unity());
		// The alipay choice logs once under AliPay and does not reach the SMS backend.
		assertEquals(1, Logs("AliPay").size());
		assertEquals(0, Logs("dcLoader").size());
	}

	@Test
	public void layoutFollowsAvailability() throws Exception {
		// SMS only: the Alipay button is there but hidden.
		Activity chooser = Buy("46001", "6元;PC1;0").get();
		assertEquals(View.GONE, chooser.findViewById(R.id.glucn_ui_alipay).getVisibility());
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.glucn_ui_sms).getVisibility());

		// Alipay only: no SMS pay code.
		chooser = Buy("46001", "6元;;1").get();
		// Without a pay code the SMS button is absent from the layout, not just hidden.
		assertNull(chooser.findViewById(R.id.glucn_ui_sms));
		assertEquals(View.VISIBLE, chooser.findViewById(R.id.glucn_ui_alipay).getVisibility());

		// Neither: the screen reports the failure and closes.
		ActivityController<PayMethodChooseActivity> screen = Buy("46001", "6元;;0");
		// The screen finishes during setup, after sending -2 for p1.
		assertTrue(screen.get().isFinishing());
		assertEquals("AGlucnTools.OnBuyComplete(-2;p1)", Unity().get(Unity().size() - 1));
	}
}
