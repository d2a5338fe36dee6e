/*
 * Checks that AGWebView, called from a non-UI thread as Unity calls it, adds a WebView to the game
 * activity's window, loads a URL, applies margins, toggles visibility and removes the view on
 * Destroy. Find searches the view tree depth first and returns the first WebView it meets, or null
 * when there is none.
 */
package com.nordanix.plugins.glucn.AGlucnTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.unity3d.player.UnityPlayerActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AGWebViewTest {
	private static WebView Find(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = Find(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void WebViewLaidOverGameActivity() throws Exception {
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		// Unity calls from its own thread; the view work goes to the UI thread.
		Thread unity = new Thread(() -> {
			AGWebView.Init("{}");
			AGWebView.LoadUrl("about:blank");
			AGWebView.SetMargins(10, 20, 30, 40);
		});
		unity.start();
		unity.join();
		// Joining the worker thread is not enough: the view work it posted runs only when the main
		// looper is drained.
		shadowOf(Looper.getMainLooper()).idle();

		WebView web = Find(game.getWindow().getDecorView());
		// The view stays hidden until SetVisibility(true) is called.
		assertEquals(View.GONE, web.getVisibility());
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
		// The margins are in the order passed to SetMargins: left, top, right, bottom.
		assertEquals(List.of(10, 20, 30, 40), List.of(margins.leftMargin, margins.topMargin, margins.rightMargin, margins.bottomMargin));

		// SetVisibility and OnResume are called from the test thread, and their effect also waits
		// for the looper.
		AGWebView.SetVisibility(true);
		AGWebView.OnResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, web.getVisibility());

		AGWebView.Destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(Find(game.getWindow().getDecorView()));
	}
}
