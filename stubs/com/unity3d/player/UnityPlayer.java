// Stand-in for the Unity engine's player (com.unity3d.player.UnityPlayer), which only the game's
// Unity build ships. It is the game's blank view, keeps the current activity and writes each
// message sent to the game to logcat (tag "Unity") so a run shows what reached the game.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Activity activity) {
        super(activity);
        currentActivity = activity;
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
