/*
 * Republishes each activity callback as an app-local broadcast through LocalBroadcastManager, with
 * one action string per callback. Lifecycle callbacks resend a prebuilt Intent with no extras,
 * asynchronously. Key callbacks send synchronously and return a "handled" flag that a receiver can
 * set. Activity results and saved state travel as extras on a fresh Intent per call.
 */
package com.nordanix.plugins.aunityinstaller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;

class BroadcastingActivityListener extends AndroidActivityListener {
    /**
     * Built once and resent on every call; these carry no extras, so each send is identical.
     */
    private final Intent _onRestart = new Intent("com.nordanix.plugins.aunityinstaller.ON_RESTART");
    private final Intent _onStart = new Intent("com.nordanix.plugins.aunityinstaller.ON_START");
    private final Intent _onStop = new Intent("com.nordanix.plugins.aunityinstaller.ON_STOP");
    private final Intent _onPause = new Intent("com.nordanix.plugins.aunityinstaller.ON_PAUSE");
    private final Intent _onResume = new Intent("com.nordanix.plugins.aunityinstaller.ON_RESUME");
    private final Intent _onKeyDown = new Intent("com.nordanix.plugins.aunityinstaller.ON_KEY_DOWN");
    private final Intent _onKeyUp = new Intent("com.nordanix.plugins.aunityinstaller.ON_KEY_UP");

    public BroadcastingActivityListener() {
        super();
    }

    /**
     * Writes into the shared Intent, so callers hold its lock: a concurrent key event could
     * otherwise overwrite keyCode or handled between the send and the read.
     */
    private static boolean onKeyEvent(Intent intent, Context context, int keyCode, KeyEvent event) {
        intent.putExtra("keyCode", keyCode);
        intent.putExtra("keyEvent", event);
        // Clears the flag left on this reused Intent by the previous event.
        intent.putExtra("handled", false);
        // Sync delivery runs every matching receiver before returning and hands it this Intent, so
        // a receiver that puts handled=true makes the read below return true; with no receivers it
        // stays false.
        LocalBroadcastManager.getInstance(context).sendBroadcastSync(intent);
        return intent.getBooleanExtra("handled", false);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // A new Intent per call because its extras differ each time and sendBroadcast delivers
        // after this method has returned.
        final String action = "com.nordanix.plugins.aunityinstaller.ON_ACTIVITY_RESULT";
        Intent intent = new Intent(action);
        intent.putExtra("requestCode", requestCode);
        intent.putExtra("resultCode", resultCode);
        intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        synchronized (this._onKeyDown) {
            return onKeyEvent(this._onKeyDown, activity, keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
        synchronized (this._onKeyUp) {
            return onKeyEvent(this._onKeyUp, activity, keyCode, event);
        }
    }

    @Override
    public void onPause(Activity activity) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(this._onPause);
    }

    @Override
    public void onRestart(Activity activity) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(this._onRestart);
    }

    @Override
    public void onResume(Activity activity) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(this._onResume);
    }

    @Override
    public void onSaveInstanceState(Activity activity, Bundle outState) {
        final String action = "com.nordanix.plugins.aunityinstaller.ON_SAVE_INSTANCE_STATE";
        Intent intent = new Intent(action);
        intent.putExtra("outState", outState);
        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
    }

    @Override
    public void onStart(Activity activity) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(this._onStart);
    }

    @Override
    public void onStop(Activity activity) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(this._onStop);
    }
}
