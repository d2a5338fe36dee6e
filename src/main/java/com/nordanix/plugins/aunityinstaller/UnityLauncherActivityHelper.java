/*
 * Static entry points that check their arguments and forward listener registration to Unity's
 * current activity, which must be a UnityLauncherActivity. addStaticListener builds a reflective
 * listener and registers it under its class name, so calling removeListener with that same name
 * targets it.
 */
package com.nordanix.plugins.aunityinstaller;

import com.unity3d.player.UnityPlayer;

public class UnityLauncherActivityHelper {
    public static void addListener(String name, AndroidActivityListener listener) {
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        if (listener == null) {
            throw new IllegalArgumentException("listener == null");
        }
        UnityLauncherActivity activity = getUnityLauncherActivity();
        activity.addListener(name, listener);
    }

    public static void addStaticListener(String className) throws ClassNotFoundException {
        if (className == null) {
            throw new IllegalArgumentException("className == null");
        }
        AndroidActivityListener listener = AndroidActivityListeners.createStaticListener(className);
        addListener(className, listener);
    }

    private static UnityLauncherActivity getUnityLauncherActivity() {
        // Throws ClassCastException if the current activity is another type; if it is null, the
        // cast passes and the call sites throw NullPointerException.
        return (UnityLauncherActivity) UnityPlayer.currentActivity;
    }

    public static void removeListener(String name) {
        if (name == null) {
            throw new IllegalArgumentException("name == null");
        }
        UnityLauncherActivity activity = getUnityLauncherActivity();
        activity.removeListener(name);
    }
}
