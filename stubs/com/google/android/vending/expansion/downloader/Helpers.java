// Stand-in for the expansion-file downloader library's Helpers
// (com.google.android.vending.expansion.downloader.Helpers), which no registry serves: the
// library's file, state and format helpers the project calls, plus the members the project
// added to it (DEBUG, TRUE_DEBUG, Log, GetProperty).
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class Helpers {
    /** Set by DownloaderActivity.onCreate: DEVELOPMENT_BUILD is true or .gludebug exists. */
    public static boolean DEBUG = false;

    /** Set by DownloaderActivity.onCreate: DEVELOPMENT_BUILD is true. */
    public static boolean TRUE_DEBUG = false;

    /** Writes to logcat only while DEBUG is set. */
    public static class Log {
        public static void d(String tag, String message) {
            if (DEBUG) android.util.Log.d(tag, message);
        }

        public static void i(String tag, String message) {
            if (DEBUG) android.util.Log.i(tag, message);
        }

        public static void w(String tag, String message) {
            if (DEBUG) android.util.Log.w(tag, message);
        }

        public static void e(String tag, String message) {
            if (DEBUG) android.util.Log.e(tag, message);
        }
    }

    /**
     * The app's property: from the dynamic properties file (properties-&lt;versionCode&gt;.dat in
     * the app's files, as DownloaderActivity downloads it) when it is there, else from the
     * application's meta-data in the manifest; null when neither has it.
     */
    public static String GetProperty(Context c, String key) {
        try {
            PackageManager pm = c.getPackageManager();
            File dynamic = c.getFileStreamPath("properties-"
                    + pm.getPackageInfo(c.getPackageName(), 0).versionCode + ".dat");
            if (dynamic.isFile()) {
                Properties props = new Properties();
                InputStream is = new FileInputStream(dynamic);
                try {
                    props.load(is);
                } finally {
                    is.close();
                }
                String value = props.getProperty(key);
                if (value != null) {
                    return value;
                }
            }
            Bundle metaData = pm.getApplicationInfo(c.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            Object value = metaData != null ? metaData.get(key) : null;
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        } catch (IOException e) {
            Log.e("Helpers", "Cannot read properties: " + e);
            return null;
        }
    }

    /** The folder expansion files go to: &lt;external storage&gt;/Android/obb/&lt;package&gt;. */
    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory().toString() + "/Android/obb/"
                + c.getPackageName();
    }

    public static boolean doesFileExist(Context c, String fileName, long fileSize,
            boolean deleteFileOnMismatch) {
        File file = new File(getSaveFilePath(c), fileName);
        if (file.exists()) {
            if (file.length() == fileSize) {
                return true;
            }
            if (deleteFileOnMismatch) {
                file.delete();
            }
        }
        return false;
    }

    private static final String[] STATE_STRINGS = {
            "state_unknown",
            "state_idle",
            "state_fetching_url",
            "state_connecting",
            "state_downloading",
            "state_completed",
            "state_paused_network_unavailable",
            "state_paused_by_request",
            "state_paused_wifi_disabled_need_cellular_permission",
            "state_paused_need_cellular_permission",
            "state_paused_wifi_disabled",
            "state_paused_need_wifi",
            "state_paused_roaming",
            "state_paused_network_setup_failure",
            "state_paused_sdcard_unavailable",
            "state_failed_unlicensed",
            "state_failed_fetching_url",
            "state_failed_sdcard_full",
            "state_failed_cancelled",
            "state_failed",
    };

    /** The string resource that names a download state (IDownloaderClient.STATE_*). */
    public static int getDownloaderStringResourceIDFromState(int state, Context c) {
        String name = state > 0 && state < STATE_STRINGS.length ? STATE_STRINGS[state]
                : STATE_STRINGS[0];
        return c.getResources().getIdentifier(name, "string", c.getPackageName());
    }

    /** Kilobytes per second from bytes per millisecond. */
    public static String getSpeedString(float bytesPerMillisecond) {
        return String.format(Locale.ENGLISH, "%.2f", bytesPerMillisecond * 1000 / 1024);
    }

    /** mm:ss under an hour, else hh:mm. */
    public static String getTimeRemaining(long durationInMilliseconds) {
        long seconds = durationInMilliseconds / 1000;
        if (seconds < 3600) {
            return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 60, seconds % 60);
        }
        return String.format(Locale.ENGLISH, "%02d:%02d", seconds / 3600, seconds / 60 % 60);
    }

    public static String getDownloadProgressString(long overallProgress, long overallTotal) {
        if (overallTotal == 0) {
            return "";
        }
        return String.format(Locale.ENGLISH, "%.2f MB / %.2f MB", overallProgress / 1048576f,
                overallTotal / 1048576f);
    }
}
