package com.nordanix.plugins.glucn.AGlucnTools;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** A game activity as Unity makes it, a fresh AGTIap, and what reached Unity or a stand-in. */
public class GlucnIapTestSupport {
	public static Activity NewGame(String simOperator) throws Exception {
		Activity game = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
		shadowOf((TelephonyManager) game.getSystemService(Activity.TELEPHONY_SERVICE)).setSimOperator(simOperator);
		// AGTIap keeps its state in statics, as in one game process: start each case afresh.
		for (String name : new String[] { "initCalled", "iap", "runtimeIapSdk" }) {
			Field field = AGTIap.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("initCalled") ? (Object) false : null);
		}
		return game;
	}

	/** Runs what is posted to the main looper, then gives the logcat messages of tag. */
	public static List<String> Logs(String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.type == Log.INFO) {
				messages.add(item.msg);
			}
		}
		return messages;
	}

	public static List<String> Unity() {
		return Logs("Unity");
	}
}
