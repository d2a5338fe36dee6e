/*
 * Keeps one shared WebViewPlugin whose view is built, changed and torn down only inside runnables
 * handed to the game activity's runOnUiThread. Init creates the WebView and its FrameLayout. Every
 * later call reaches them through the two fields that Init sets. Because runOnUiThread either runs
 * at once on the UI thread or posts in call order, a LoadURL made right after Init from the same
 * thread finds the view already built.
 */
package com.nordanix.plugins.glucn.AGlucnTools.WebView;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Util;

/**
 * One WebView in a full-screen layout laid over the game activity. Every call posts its view work
 * to the UI thread; before Init, and after Destroy, the calls do nothing.
 */
public class WebViewPlugin {
	/**
	 * Created on the first Instance call and kept from then on.
	 */
	private static WebViewPlugin instance = null;

	/**
	 * Written and read only inside UI-thread runnables; Destroy sets both fields back to null.
	 */
	private FrameLayout layout = null;
	private WebView webView = null;

	public static WebViewPlugin Instance() {
		if (null == instance) {
			instance = new WebViewPlugin();
		}
		return instance;
	}

	/**
	 * With no game activity the runnable is dropped, not queued, so a call made then never takes
	 * effect.
	 */
	private void RunOnUiThread(final Runnable runnable) {
		Activity activity = Util.GetGameActivity();
		if (null != activity) {
			activity.runOnUiThread(runnable);
		}
	}

	/**
	 * The web view starts hidden. config is only logged.
	 */
	public void Init(final String config) {
		Debug.d("WebViewPlugin.Init: config = '" + config + "'.");
		// Read on the calling thread; when it is null, RunOnUiThread drops the runnable, so the
		// null is never used.
		final Activity activity = Util.GetGameActivity();
		RunOnUiThread(new Runnable() {
			public void run() {
				webView = new WebView(activity);
				webView.setVisibility(View.GONE);
				webView.setFocusable(true);
				webView.setFocusableInTouchMode(true);
				// A plain WebViewClient makes links open inside this view instead of being handed
				// to another app.
				webView.setWebViewClient(new WebViewClient());
				layout = new FrameLayout(activity);
				layout.addView(webView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
				// addContentView lays the layout over the activity's existing content instead of
				// replacing it.
				activity.addContentView(layout, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			}
		});
	}

	public void LoadURL(final String url) {
		RunOnUiThread(new Runnable() {
			public void run() {
				if (null != webView) {
					webView.loadUrl(url);
				}
			}
		});
	}

	/**
	 * Margins are in pixels from the edges of the game activity.
	 */
	public void SetMargins(final int left, final int top, final int right, final int bottom) {
		RunOnUiThread(new Runnable() {
			public void run() {
				if (null != webView) {
					// Fresh params replace all four margins at once, so SetMargins(0,100,0,0)
					// followed by SetMargins(0,0,0,50) leaves only the bottom margin.
					FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
					params.setMargins(left, top, right, bottom);
					webView.setLayoutParams(params);
				}
			}
		});
	}

	public void SetVisibility(final boolean visible) {
		RunOnUiThread(new Runnable() {
			public void run() {
				if (null != webView) {
					// GONE also takes the view out of layout, not just out of sight.
					webView.setVisibility(visible ? View.VISIBLE : View.GONE);
					if (visible) {
						// Pairs with the focusable-in-touch-mode setup in Init so the page gets
						// key input once shown.
						webView.requestFocus();
					}
				}
			}
		});
	}

	public void OnResume() {
		RunOnUiThread(new Runnable() {
			public void run() {
				if (null != webView) {
					webView.onResume();
				}
			}
		});
	}

	public void Destroy() {
		RunOnUiThread(new Runnable() {
			public void run() {
				if (null != webView) {
					// The view comes out of the layout and the layout out of its parent before
					// destroy; the null check makes a second Destroy do nothing.
					layout.removeView(webView);
					((ViewGroup) layout.getParent()).removeView(layout);
					webView.destroy();
					webView = null;
					layout = null;
				}
			}
		});
	}
}
