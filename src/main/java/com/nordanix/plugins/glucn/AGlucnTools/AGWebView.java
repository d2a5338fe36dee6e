/*
 * Static entry points for Unity that pass each call unchanged to the shared
 * WebViewPlugin.Instance(), so all calls act on one plugin object.
 */
package com.nordanix.plugins.glucn.AGlucnTools;

import com.nordanix.plugins.glucn.AGlucnTools.WebView.WebViewPlugin;

// Public API for Unity.
public class AGWebView {
	public static void Init(String config)
	{
		WebViewPlugin.Instance().Init(config);
	}

	public static void Destroy()
	{
		WebViewPlugin.Instance().Destroy();
	}

	public static void SetMargins(int left, int top, int right, int bottom) 
	{
		WebViewPlugin.Instance().SetMargins(left, top, right, bottom);
	}
	
	public static void SetVisibility(boolean visible) 
	{
		WebViewPlugin.Instance().SetVisibility(visible);
	}

	public static void OnResume()
	{
		WebViewPlugin.Instance().OnResume();
	}

	public static void LoadUrl(String url)
	{
		// Forwards to LoadURL, whose name differs in case from this method.
		WebViewPlugin.Instance().LoadURL(url);
	}
}
