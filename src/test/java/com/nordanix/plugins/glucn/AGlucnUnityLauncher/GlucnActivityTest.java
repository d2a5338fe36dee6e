/*
 * Tests GlucnActivity, the activity the app's launch intent points at, against its four manifest
 * settings: splash strategy, entry activity, logo image and game activity. The manifest's own
 * values select the logo strategy. In that case LogoActivity shows the logo image and then opens
 * the game activity no sooner than one second later. With "sdk", the entry activity opens instead.
 * An unknown strategy or a missing setting makes setup throw, with a message naming the problem.
 * The tests edit the package's meta-data bundle in place.
 */
package com.nordanix.plugins.glucn.AGlucnUnityLauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nordanix.plugins.mi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlucnActivityTest {
	private static final String GAME_ACTIVITY = "com.google.android.vending.expansion.downloader_impl.DownloaderActivity";

	private final Application app = RuntimeEnvironment.getApplication();

	private Bundle MetaData() {
		// This is Robolectric's mutable package record, so edits to the bundle are seen by the
		// next activity built in the same test.
		return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
	}

	/** The intent the home screen sends on a tap of the app's icon. */
	private Intent LaunchIntent() {
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails at once if the launch intent does not point at GlucnActivity.
		assertEquals(GlucnActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** The activities start theirs from a worker thread: wait for it. */
	private static Intent NextStarted(Activity activity, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		Intent next;
		// Polls every 10 ms until an intent appears or the timeout passes. On timeout it returns
		// null.
		while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		return next;
	}

	@Test
	public void LogoStrategyShowsLogoThenGameActivity() throws Exception {
		Activity launcher = Robolectric.buildActivity(GlucnActivity.class, LaunchIntent()).setup().get();
		Intent logoIntent = NextStarted(launcher, 2000);
		assertEquals(LogoActivity.class.getName(), logoIntent.getComponent().getClassName());
		// The launcher finishes itself once it has started the logo screen.
		assertTrue(launcher.isFinishing());

		long shown = System.currentTimeMillis();
		Activity logo = Robolectric.buildActivity(LogoActivity.class, logoIntent).setup().get();
		ViewGroup content = logo.findViewById(android.R.id.content);
		// The logo image is the first child of the first child of the content view.
		ImageView image = (ImageView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
		assertEquals(R.drawable.glucn_logo, shadowOf(image.getDrawable()).getCreatedFromResId());

		Intent game = NextStarted(logo, 3000);
		// The game activity starts at least 1000 ms after the logo screen was built.
		assertTrue(System.currentTimeMillis() - shown >= 1000);
		assertEquals(GAME_ACTIVITY, game.getComponent().getClassName());
		assertTrue(logo.isFinishing());
	}

	@Test
	public void SdkStrategyOpensEntryActivityAtOnce() throws Exception {
		MetaData().putString("glucn_settings_splash_strategy", "sdk");
		MetaData().putString("glucn_settings_entry_activity", "com.nordanix.plugins.aunityinstaller.UnityLauncherActivity");
		Activity launcher = Robolectric.buildActivity(GlucnActivity.class, LaunchIntent()).setup().get();
		Intent entry = NextStarted(launcher, 500);
		assertEquals("com.nordanix.plugins.aunityinstaller.UnityLauncherActivity", entry.getComponent().getClassName());
	}

	@Test
	public void UnknownStrategyOrMissingSettingStopsLaunch() {
		MetaData().putString("glucn_settings_splash_strategy", "video");
		AssertLaunchFails("GlucnActivity: Unrecognized splash screen strategy.");
		// The strategy is set back to "logo", so each missing-setting case below fails only
		// because of its removed key.
		MetaData().putString("glucn_settings_splash_strategy", "logo");

		String[][] settings = {
			{"glucn_settings_splash_strategy", "GlucnActivity: Unable to retrieve splash screen strategy."},
			{"glucn_settings_entry_activity", "GlucnActivity: Unable to retrieve entry activity name."},
			{"glucn_settings_logo_image", "GlucnActivity: Unable to retrieve logo image name."},
			{"glucn_settings_game_activity", "GlucnActivity: Unable to retrieve game activity name."},
		};
		for (String[] setting : settings) {
			Object value = MetaData().get(setting[0]);
			MetaData().remove(setting[0]);
			AssertLaunchFails(setting[1]);
			// Only one key is removed at a time, so the other three stay present. String.valueOf
			// restores the saved value as a string.
			MetaData().putString(setting[0], String.valueOf(value));
		}
	}

	private void AssertLaunchFails(String message) {
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> Robolectric.buildActivity(GlucnActivity.class, LaunchIntent()).setup());
		assertEquals(message, e.getMessage());
	}
}
