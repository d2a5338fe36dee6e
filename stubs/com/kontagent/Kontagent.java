// Stand-in for the Kontagent analytics SDK (com.kontagent.Kontagent), which the game's build ships.
// It sends nothing: it writes each call with its values to logcat (tag "Kontagent"), so a run
// shows what reached the SDK, and logs events sent outside a started session as dropped.
package com.kontagent;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class Kontagent {
    private static final String TAG = "Kontagent";
    private static String sApiKey;

    public static synchronized void startSession(String apiKey, Context context, String mode) {
        sApiKey = apiKey;
        Log.i(TAG, "startSession(" + apiKey + ", " + mode + ")");
    }

    public static synchronized void stopSession() {
        Log.i(TAG, "stopSession()" + (sApiKey == null ? " dropped: no session" : ""));
        sApiKey = null;
    }

    public static synchronized void customEvent(String name, Map<String, String> params) {
        send("customEvent(" + name + ", " + params + ")");
    }

    public static synchronized void revenueTracking(int cents, Map<String, String> params) {
        send("revenueTracking(" + cents + ", " + params + ")");
    }

    public static synchronized void sendDeviceInformation(Map<String, String> params) {
        send("sendDeviceInformation(" + params + ")");
    }

    public static void enableDebug() {
        Log.i(TAG, "enableDebug()");
    }

    public static void disableDebug() {
        Log.i(TAG, "disableDebug()");
    }

    private static void send(String call) {
        Log.i(TAG, sApiKey != null ? call : call + " dropped: no session");
    }
}
