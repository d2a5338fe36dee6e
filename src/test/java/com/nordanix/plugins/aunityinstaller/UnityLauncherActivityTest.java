/*
 * Checks how the launcher activity passes lifecycle and key events to plugins: static listeners
 * added by class name through UnityLauncherActivityHelper, instance listeners added by name, and
 * local broadcasts. setUp builds a resumed activity and registers a receiver for four of the
 * activity's broadcast actions. That receiver records each action's last segment and marks the
 * camera key as handled through an extra. The calls list is static so the static plugin methods,
 * which have no instance, can write to it, and it is cleared for each test.
 */
package com.nordanix.plugins.aunityinstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UnityLauncherActivityTest {
    static final List<String> calls = new ArrayList<>();

    /** A plugin class of public static methods, as addStaticListener takes. */
    public static class StaticPlugin {
        /**
         * Takes no arguments, while onResume takes the activity; the test expects both forms to be
         * called.
         */
        public static void onPause() {
            calls.add("static onPause");
        }

        public static void onResume(Activity activity) {
            calls.add("static onResume " + activity.getClass().getSimpleName());
        }

        /**
         * Returns true, so the key dispatched in the first test is reported as handled.
         */
        public static boolean onKeyDown(int keyCode, KeyEvent event) {
            calls.add("static onKeyDown " + keyCode);
            return true;
        }

        public static void onStop(Activity activity) {
            // The lifecycle test stops the activity and expects it to carry on, with nothing added
            // to calls for onStop.
            throw new IllegalStateException("a failing plugin must not break the activity");
        }
    }

    /**
     * Overrides only onPause, so the other AndroidActivityListener callbacks keep their inherited
     * behaviour and record nothing.
     */
    static AndroidActivityListener recorder(final String name) {
        return new AndroidActivityListener() {
            @Override
            public void onPause(Activity activity) {
                calls.add(name + " onPause");
            }
        };
    }

    private final List<String> broadcasts = new ArrayList<>();
    private ActivityController<UnityLauncherActivity> controller;
    private UnityLauncherActivity activity;

    @Before
    public void setUp() {
        calls.clear();
        controller = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
        activity = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String a : new String[] { "ON_PAUSE", "ON_RESUME", "ON_STOP", "ON_KEY_DOWN" }) {
            filter.addAction("com.nordanix.plugins.aunityinstaller." + a);
        }
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the text after the last dot, for example ON_PAUSE.
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
                // Writes a handled extra back onto the received intent, true only for the camera
                // key; keyCode reads as 0 when the extra is absent. The key test expects the
                // activity to read this value back.
                intent.putExtra("handled", intent.getIntExtra("keyCode", 0) == KeyEvent.KEYCODE_CAMERA);
            }
        }, filter);
    }

    private boolean key(int action, int keyCode) {
        // Returns what the activity reports for the dispatched key, which is whether some
        // listener, receiver or the default handling took it.
        return activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
    }

    /** Job 6: the game's plugins add listeners by name and get lifecycle and key events. */
    @Test
    public void listenersAddedByTheGameGetLifecycleAndKeyEvents() throws Exception {
        UnityLauncherActivityHelper.addStaticListener(StaticPlugin.class.getName());
        // Added under the name "recorder". Adding again under that name later replaces it, since
        // afterwards only "second" records the pause.
        UnityLauncherActivityHelper.addListener("recorder", recorder("first"));
        // Stop and restart run between pause and resume; the throwing static onStop is expected to
        // add nothing while the ON_STOP broadcast still goes out. KEYCODE_A is 29, which the
        // static onKeyDown records.
        controller.pause().stop().restart().start().resume();
        assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("static onPause", "first onPause", "static onResume UnityLauncherActivity",
                "static onKeyDown 29"), calls);
        assertEquals(List.of("ON_PAUSE", "ON_STOP", "ON_RESUME", "ON_KEY_DOWN"), broadcasts);

        calls.clear();
        // After the static listener is removed by its class name, only the replacement recorder
        // sees the pause.
        UnityLauncherActivityHelper.removeListener(StaticPlugin.class.getName());
        UnityLauncherActivityHelper.addListener("recorder", recorder("second"));
        controller.pause();
        assertEquals(List.of("second onPause"), calls);
    }

    @Test
    public void keyIsHandledWhenAnyListenerOrReceiverSaysSoElseBySuper() {
        UnityLauncherActivityHelper.addListener("recorder", recorder("r"));
        assertTrue("a receiver set handled", key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        assertFalse("nobody handled it, nor did super", key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // The back key's down is sent first, so the following up completes a full press, which
        // default Activity handling turns into finishing the activity.
        key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue("unhandled back reaches super", key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }
}
