package com.nordanix.plugins.aunityinstaller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

/**
 * Receives the callbacks of UnityLauncherActivity. Every method does nothing by default, and the
 * key methods report the event as not handled. Each name has one method only, since
 * AndroidActivityListeners takes the signature by name.
 */
public abstract class AndroidActivityListener {
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public boolean onKeyDown(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    public boolean onKeyUp(Activity activity, int keyCode, KeyEvent event) {
        return false;
    }

    public void onPause(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onSaveInstanceState(Activity activity, Bundle outState) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }
}
