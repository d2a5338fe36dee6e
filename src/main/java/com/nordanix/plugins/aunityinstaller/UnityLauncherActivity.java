/*
 * Forwards each lifecycle, activity result and key callback of the Unity activity to the
 * listeners, after or alongside the base class. Listeners run in the order their names were first
 * added. Each callback loops over a copy of the list taken under the lock, so a listener may add
 * or remove listeners while being called; such a change applies from the next callback.
 */
package com.nordanix.plugins.aunityinstaller;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's activity. It passes each callback to the listeners kept by name; a name added again
 * replaces the old listener.
 */
public class UnityLauncherActivity extends UnityPlayerActivity {
    /**
     * Keeps insertion order, and putting an existing name again keeps its place in that order.
     */
    private final Map<String, AndroidActivityListener> _listeners = new LinkedHashMap<>();

    public synchronized void addListener(String name, AndroidActivityListener listener) {
        this._listeners.put(name, listener);
    }

    public synchronized void removeListener(String name) {
        this._listeners.remove(name);
    }

    private synchronized List<AndroidActivityListener> listeners() {
        // A copy, so callers can loop outside the lock while addListener or removeListener change
        // the map.
        return new ArrayList<>(this._listeners.values());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added after super.onCreate, under its class name, so a later addListener with that name
        // replaces it.
        addListener(BroadcastingActivityListener.class.getName(), new BroadcastingActivityListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (AndroidActivityListener listener : listeners()) {
            listener.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        for (AndroidActivityListener listener : listeners()) {
            // Uses |= rather than ||, so every listener sees the key even after one has handled
            // it.
            handled |= listener.onKeyDown(this, keyCode, event);
        }
        // The base activity gets the key only when no listener handled it; onKeyUp follows the
        // same rule.
        return handled || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = false;
        for (AndroidActivityListener listener : listeners()) {
            handled |= listener.onKeyUp(this, keyCode, event);
        }
        return handled || super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Here and in the other lifecycle methods the base class runs first, then the listeners.
        super.onPause();
        for (AndroidActivityListener listener : listeners()) {
            listener.onPause(this);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        for (AndroidActivityListener listener : listeners()) {
            listener.onRestart(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AndroidActivityListener listener : listeners()) {
            listener.onResume(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        for (AndroidActivityListener listener : listeners()) {
            listener.onSaveInstanceState(this, outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        for (AndroidActivityListener listener : listeners()) {
            listener.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        for (AndroidActivityListener listener : listeners()) {
            listener.onStop(this);
        }
    }
}
