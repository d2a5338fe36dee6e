/*
 * Fans an incoming broadcast out to other receivers named in the app's own manifest. On each
 * onReceive it reads the application meta-data and takes the value of every key starting with
 * INSTALL_REFERRER_PREFIX as a class name. It creates each class through its public no-argument
 * constructor and passes it the same context and intent. Classes that cannot be loaded are skipped
 * silently, and constructor failures are logged so the remaining receivers still run.
 */
package com.nordanix.plugins.aunityinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.util.HashSet;
import java.util.Set;

public class GluInstallReferrerBroadcastReceiver extends BroadcastReceiver {
    /**
     * Gathers the four reflective constructor failures into one checked type so onReceive handles
     * them with a single catch.
     */
    private static class ConstructorException extends Exception {
        public ConstructorException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    public static final String INSTALL_REFERRER_PREFIX = "com.nordanix.plugins.installreferrer.";
    /**
     * Exceptions thrown by the created receiver's own onReceive are not caught here or in
     * onReceive below, so they end the loop over the remaining classes.
     */
    private void callReceiver(Class<?> cls, Context context, Intent intent) throws ConstructorException {
        BroadcastReceiver obj;
        try {
            obj = (BroadcastReceiver) cls.getConstructor().newInstance();
        } catch (NoSuchMethodException e) {
            String message = String.format("%s's ctor is not found", cls.getName());
            throw new ConstructorException(message, e);
        } catch (InvocationTargetException e) {
            String message = String.format("%s's ctor failed", cls.getName());
            throw new ConstructorException(message, e);
        } catch (InstantiationException e) {
            String message = String.format("%s's ctor failed", cls.getName());
            throw new ConstructorException(message, e);
        } catch (IllegalAccessException e) {
            String message = String.format("%s's ctor failed", cls.getName());
            throw new ConstructorException(message, e);
        }
        obj.onReceive(context, intent);
    }

    private Set<String> getInstallReferrers(Context context) {
        // A set, so two keys naming the same class produce only one call; the iteration order is
        // unspecified.
        Set<String> result = new HashSet<>();
        ApplicationInfo appInfo;
        try {
            // Without GET_META_DATA metaData is always null.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            String message = String.format("Failed to find package name: %s", context.getPackageName());
            logError(message, e);
            // Failing to find our own package stops onReceive as a whole rather than skipping
            // entries.
            throw new IllegalStateException(message, e);
        }
        Bundle bundle = appInfo.metaData;
        // metaData is null when the manifest declares no meta-data
        if (bundle == null) {
            return result;
        }
        for (String metaName : bundle.keySet()) {
            if (metaName.startsWith(INSTALL_REFERRER_PREFIX)) {
                // The key only selects the entry: any key made of INSTALL_REFERRER_PREFIX plus a
                // suffix contributes its string value as the class name.
                result.add(bundle.getString(metaName));
            }
        }
        return result;
    }

    private void logError(String msg) {
        Log.e(getClass().getName(), msg);
    }

    /**
     * Only the message reaches logcat, tagged with this class's name; the throwable is not
     * written.
     */
    private void logError(String msg, Throwable exception) {
        logError(msg);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (String className : getInstallReferrers(context)) {
            Class<?> cls;
            try {
                cls = Class.forName(className);
            } catch (ClassNotFoundException e) {
                // A listed receiver that is absent from the build is skipped without logging.
                continue;
            }
            try {
                callReceiver(cls, context, intent);
            } catch (ConstructorException e) {
                logError(String.format("Failed to instantiate %s", className), e);
            }
        }
    }
}
