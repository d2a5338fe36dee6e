/*
 * Runs the app's startup gate. It fetches a per-version properties file and an upgrade-policy XML
 * from a remote service, caches the policy in shared preferences, and may show an upgrade dialog
 * that either exits or lets startup continue. Control then passes to finishOnCreate, which does
 * one of three things: starts the expansion-file download service and shows its progress UI,
 * checks files already on disk, or goes straight to asset-bundle unpacking. The steps are chained:
 * checkProperties, then checkUpgrade, then finishOnCreate, each started from the previous step's
 * onPostExecute. Unpacking runs on a static UnpackAssetBundlesTask with three listeners that
 * follow the activity's pause state to drive screen progress, a notification and the final launch
 * of UnityLauncherActivity.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.nordanix.plugins.aunityinstaller.assetbundles.UnityUnpacker;
import com.nordanix.plugins.aunityinstaller.assetbundles.UnpackAssetBundlesTask;
import com.nordanix.plugins.aunityinstaller.logging.LoggingUtils;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * This launches the Main {@link Activity} for the Unity Installer
 * 
 * It includes a "spinning" animation that occurs during the
 * progress transitions.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient {
    private static final String TAG = "DownloaderActivity";

    /**
     * Keys read through Helpers.GetProperty. Wherever a lookup returns null, the code below falls
     * back to a default: build type "google", OBB disabled, file name "main.obb", size "1", and
     * unpacking off.
     */
    private static final String KEY_DEV_BUILD = "DEVELOPMENT_BUILD";

    private static final String KEY_BUILD_TAG = "BUILD_TAG";

    private static final String KEY_BUILD_TYPE = "BUILD_TYPE";

    private static final String KEY_OBB_ENABLED = "OBB_ENABLED";

    private static final String KEY_OBB_MAIN_FN = "OBB_MAIN_FILENAME";

    /**
     * The expected main expansion file size in bytes, as decimal text. finishOnCreate passes it to
     * Long.parseLong and uses "1" when the property is absent.
     */
    public static final String KEY_OBB_MAIN_FS = "OBB_MAIN_FILESIZE";

    private static final String KEY_UNPACK_ASSET_BUNDLES = "UNPACK_ASSET_BUNDLES";

    /**
     * Written to the log in onCreate so a log shows which installer build ran.
     */
    private static final String VERSION = "4.4.0";

    private static final float SMOOTHING_FACTOR = 0.005f;

    /**
     * AAUI: Main entry for Obsolescence Management
     */
    private static final String SHAREDPREF_NAME = "aui";
    /**
     * Last-Modified values, in epoch milliseconds, of the properties file and the upgrade XML that
     * were last downloaded; -1 means never. They are compared by exact inequality, so any change
     * on the server triggers a fresh download, even a move to an earlier time.
     */
    private static final String SHAREDPREF_LAST_PROP_UPDATE = "last-properties-update";
    private static final String SHAREDPREF_LAST_UPGR_CHECK = "last-upgrade-server-check";

    // These are auto populated
    private static final String SHAREDPREF_CACHED_VER = "cached-ver-";
    /**
     * Each cached-* prefix is followed by a versionName or a versionCode, so one obsolete entry
     * can produce two keys. For example, versionName 1.2 and versionCode 12 give cached-ver-1.2
     * and cached-ver-12. Every lookup below tries the versionName key first and falls back to the
     * versionCode key.
     */
    private static final String SHAREDPREF_CACHED_FREQUENCY_VER = "cached-nag-";
    private static final String SHAREDPREF_CACHED_URL_VER = "cached-url-";
    private static final String SHAREDPREF_CACHED_MSG_VER = "cached-msg-";
    /**
     * Keyed only by versionCode. It does not start with any cached-* prefix, so the wipe before
     * storing a new upgrade file leaves it in place and a "once" nag stays marked as shown.
     */
    private static final String SHAREDPREF_ONCE_SHOWN_VC = "once-shown-";

    /**
     * Static and assigned in checkDynamic. The async tasks and dialog callbacks of both checks
     * read it, so it must be set before either check starts.
     */
    private static SharedPreferences prefs;

    /**
     * Opens the preferences first because checkProperties and checkUpgrade read prefs from their
     * background tasks and callbacks.
     */
    private void checkDynamic() {
        prefs = getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);
        checkProperties();
    }

    /**
     * Static. finishOnCreate sets it from expansionFilesDelivered, and initializeDownloadUI
     * creates the downloader stub only while it is false.
     */
    private static boolean resourcesDownloaded = false;

    /**
     * Static, so a task started by an earlier instance of this activity is reused.
     * unpackAssetBundles resets its listeners rather than creating a second task.
     */
    private static UnpackAssetBundlesTask unpackTask;

    private final boolean ifRemoveObsolete = true;

    /**
     * Force removal of all obbs in the directory
     */
    public void removeObsolete() {
        // Deletes every file ending in .obb in the expansion save directory, whatever its name or
        // size, so a following download starts with no stale expansion files. In this class it is
        // called only from finishOnCreate, when the expected file is missing or has the wrong
        // size.
        File saveDir = new File(Helpers.getSaveFilePath(this));
        if (saveDir.exists()) {
            File[] allFiles = saveDir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String filename) {
                    return (filename.endsWith(".obb"));
                }

            });

            for (File file : allFiles) {
                file.delete();
            }
        }
    }

    /**
     * Override URLs loaded in onCreate from the debug properties file when debugging is on. Null
     * means the URL built in checkProperties or checkUpgrade is used.
     */
    private static String DEBUG_PROPERTIES_URL = null;

    private static final String DEBUG_KEY_PROPERTIES_URL = "PROPERTIES_URL";

    private static String DEBUG_UPGRADE_URL = null;

    private static final String DEBUG_KEY_UPGRADE_URL = "UPGRADE_URL";

    /**
     * Checks the properties file on the server and downloads the current file
     * if timestamps differ
     */
    private void checkProperties() {
        // Downloads the properties file only when its Last-Modified differs from the stored
        // timestamp, then always moves on. A thrown error skips straight to finishOnCreate; every
        // other outcome goes to checkUpgrade.
        Helpers.Log.d(TAG, "checkProperties()");
        // Then get package and build/debug detail

        String packageName = this.getPackageName();
        Resources resources = this.getApplicationContext().getResources();

        // The versionCode forms part of the URL path and of the saved file name. If it cannot be
        // read, the download is skipped and checkUpgrade runs, which makes the same lookup.
        String version;
        try {
            version = String.valueOf(this.getPackageManager()
                    .getPackageInfo(packageName, 0).versionCode);
        } catch (Exception e) {
            Helpers.Log.d(TAG, "Could not determine versions, skipping upgrade check");
            checkUpgrade();
            return;
        }

        // Build type and variant both form part of the URL path.
        String buildType = Helpers.GetProperty(this, KEY_BUILD_TYPE);
        if (buildType == null) {
            buildType = "google";
        }
        // The variant is "split" when OBB_ENABLED parses as true. Otherwise it is "full", which
        // covers an absent property and any text other than "true" in any letter case.
        String obbEnabledProp = Helpers.GetProperty(this, KEY_OBB_ENABLED);
        String variantType = "full";
        if (obbEnabledProp != null) {
            variantType = Boolean.parseBoolean(obbEnabledProp) ? "split" : "full";
        }

        // The path is <package>-<buildType>-<variant>/<versionCode>/properties.dat. For example,
        // package com.a.b, no BUILD_TYPE, OBB_ENABLED "true" and versionCode 12 give
        // com.a.b-google-split/12/properties.dat. When TRUE_DEBUG is set, "-debug" is added before
        // ".dat".
        String propertiesUrl = "https://services.example/DynamicProperties/"
                + packageName
                + "-"
                + buildType
                + "-"
                + variantType
                + "/"
                + version
                + "/properties"
                + (Helpers.TRUE_DEBUG ? "-debug" : "") + ".dat";

        if (DEBUG_PROPERTIES_URL != null) {
            propertiesUrl = DEBUG_PROPERTIES_URL;
        }

        Helpers.Log.d(TAG, "Using URL: " + propertiesUrl);
        // doInBackground returns 1 when it downloaded, 0 when the cached copy is current, and -1
        // when the file is missing or an error occurred. Only a thrown exception sets failed, and
        // onPostExecute branches on that flag alone, never on the returned number.
        new AsyncTask<String, Object, Integer>() {
            private boolean failed = false;

            @Override
            protected void onPreExecute() {
            }

            protected Integer doInBackground(String... params) {
                // The spinner overlays the window during the network checks. finishOnCreate stops
                // it once the checks are done.
                indeterminateProgress = new IndeterminateProgress();
                indeterminateProgress.start();
                ExecutorService singleThreadService = null;
                try {
                    URL url = new URL(params[0]);
                    singleThreadService = Executors.newSingleThreadExecutor();
                    // The HEAD request runs on its own single-thread executor so that the wait can
                    // be capped at 5 seconds. A timeout throws TimeoutException into the catch
                    // below, which marks the step as failed.
                    Future<Long> lastModFuture = singleThreadService.submit(getLastModifiedTimeTask(url));

                    long lastModified = lastModFuture.get(5, TimeUnit.SECONDS);

                    // A Last-Modified of 0 means the response had no usable header. It is treated
                    // as "not found" and returns -1 without setting failed, so checkUpgrade still
                    // runs.
                    if (lastModified != 0) {
                        Helpers.Log.d(TAG, "Server File: " + lastModified + ": "
                                + new Date(lastModified));
                        Helpers.Log.d(TAG, "Local File: "
                                + prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1) + ": "
                                + new Date(prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)));
                    } else {
                        Helpers.Log.d(TAG, "File not found");
                        return -1;
                    }

                    // For example, a stored 1000 and a server value of 2000 trigger a download,
                    // and so does a first run, where the stored value is -1. Equal values reuse
                    // the cached file.
                    if (lastModified != prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)) {
                        Helpers.Log.d(TAG, "Downloading new properties file");

                        URLConnection urlConnection = url.openConnection();

                        urlConnection.setConnectTimeout(5000);
                        urlConnection.setReadTimeout(5000);

                        InputStream input = null;
                        OutputStream output = null;

                        // The download is written to a temporary file and renamed only after the
                        // copy completes. A download that throws partway leaves the named
                        // properties file untouched.
                        final File servedFile = getFileStreamPath("tmp-properties.dat");

                        try {
                            input = urlConnection.getInputStream();
                            output = new FileOutputStream(servedFile);

                            byte[] buffer = new byte[16384]; // just a buffer
                            int bufferLength;

                            // Copies until read returns -1. A zero-length read just loops again.
                            while ((bufferLength = input.read(buffer)) >= 0) {
                                output.write(buffer, 0, bufferLength);
                            }
                        } finally {
                            if (input != null) {
                                input.close();
                            }
                            if (output != null) {
                                output.close();
                            }
                        }

                        // The file name carries the versionCode, so each app version keeps its own
                        // properties file.
                        servedFile.renameTo(getFileStreamPath("properties-" + version
                                + ".dat"));

                        // The timestamp is stored only after a complete copy, so an interrupted
                        // download is retried on the next launch.
                        if (lastModified > 0) {
                            SharedPreferences.Editor edit = prefs.edit();
                            edit.putLong(SHAREDPREF_LAST_PROP_UPDATE, lastModified);
                            edit.commit();
                        }
                    } else {
                        Helpers.Log.d(TAG, "Timestamps match, using cached copy");
                        return 0;
                    }

                    return 1;
                } catch (Exception e) {
                    // Records any exception from the HEAD request, the timeout, or the download,
                    // so that onPostExecute skips the upgrade check.
                    failed = true;
                    if (Helpers.DEBUG) {
                        e.printStackTrace();
                    }
                } finally {
                    if (singleThreadService != null) {
                        // shutdownNow interrupts a HEAD request that is still running after a
                        // timeout, so the worker thread is not left behind.
                        singleThreadService.shutdownNow();
                    }
                }
                return -1;
            }

            // Runs on the UI thread. Either branch continues the startup chain.
            protected void onPostExecute(Integer result) {
                if (failed) {
                    Helpers.Log.d(TAG, "Skipping checkUpgrade() because of error");
                    finishOnCreate();
                } else {
                    checkUpgrade();
                }
            }
        }.execute(propertiesUrl);
    }

    /**
     * Shows an indeterminate spinner centered in a LinearLayout that is added over the existing
     * window content. Both start and stop post their view changes to the UI thread, because start
     * is called from a background task.
     */
    private class IndeterminateProgress
    {
        /**
         * Built with the activity as context, when the instance is created inside checkProperties'
         * doInBackground.
         */
        private ProgressBar pb = new ProgressBar(DownloaderActivity.this);

        public IndeterminateProgress()
        {
            pb.setIndeterminate(true);
        }

        public void start()
        {
            final LinearLayout ll = new LinearLayout(DownloaderActivity.this);
            ll.setGravity(Gravity.CENTER);
            ll.addView(pb);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // addContentView stacks the spinner layout on top of whatever content view the
                    // window already has.
                    getWindow().addContentView(ll, getWindow().getAttributes());
                }
            });
        }

        public void stop()
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the bar is removed from its parent. The empty wrapper layout stays
                    // attached to the window.
                    ViewGroup parent = (ViewGroup)pb.getParent();
                    if (parent != null)
                    {
                        parent.removeView(pb);
                    }
                    pb = null;
                }
            });
        }
    }
	/**
	 * Set in checkProperties' background work. finishOnCreate stops it and clears it, so stop runs
	 * at most once per instance.
	 */
	private IndeterminateProgress indeterminateProgress;

    /**
     * Checks the upgrade xml for new upgrade status and loads it if timestamps
     * differ.
     * 
     * Then, if we have a cached status for the version we are on, pops the nag
     * if we need to
     */
    private void checkUpgrade() {
        // Decides whether this version is obsolete and whether the user must be stopped. An
        // "enforce" entry already in the cache blocks startup at once, with no network. Otherwise
        // the upgrade XML is refreshed if it changed, and onPostExecute decides whether to show a
        // dialog or call finishOnCreate.
        Helpers.Log.d(TAG, "checkUpgrade()");
        // Then get package and build/debug detail

        String packageName = this.getPackageName();
        Resources resources = this.getApplicationContext().getResources();

        // Both the versionCode and the versionName are used as key suffixes, because the server
        // can list an obsolete build by either one.
        String version;
        String nameVersion;
        try {
            version = String.valueOf(this.getPackageManager()
                    .getPackageInfo(packageName, 0).versionCode);
            nameVersion = this.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (Exception e) {
            Helpers.Log.d(TAG, "Could not determine versions, skipping upgrade check");
            finishOnCreate();
            return;
        }

        Helpers.Log.d(TAG, "Current versionCode: " + version);
        Helpers.Log.d(TAG, "Current versionName: " + nameVersion);

        // This is the offline path. If the cache already says this version is obsolete with
        // frequency "enforce", the dialog is shown without contacting the server. For example,
        // cached-nag-1.2 = "enforce" together with cached-ver-1.2 = true blocks startup even with
        // no network.
        if (prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion, prefs
                .getString(SHAREDPREF_CACHED_FREQUENCY_VER + version, ""))
                .equals("enforce")
                && prefs.getBoolean(SHAREDPREF_CACHED_VER + nameVersion,
                        prefs.getBoolean(SHAREDPREF_CACHED_VER + version, false))) {
            Helpers.Log.d(TAG, "Enforcing Obsolete");

            // Under "enforce", neither button lets startup continue. Upgrade opens the cached URL,
            // or the built-in default when none is cached, and then finishes; Exit only finishes.
            OnClickListener nagCallback = new OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                        Helpers.Log.d(
                                TAG,
                                "Launching URL: "
                                        + prefs.getString(
                                                SHAREDPREF_CACHED_URL_VER + nameVersion,
                                                prefs.getString(SHAREDPREF_CACHED_URL_VER
                                                        + version, "http://m.example")));
                        Intent gotoURL = new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse(prefs
                                        .getString(SHAREDPREF_CACHED_URL_VER
                                                + nameVersion, prefs.getString(
                                                        SHAREDPREF_CACHED_URL_VER + version,
                                                        "http://m.example"))));

                        DownloaderActivity.this.startActivity(gotoURL);
                        Helpers.Log.d(TAG, "Killing Game");
                        DownloaderActivity.this.finish();
                    } else if (arg1 == DialogInterface.BUTTON_NEGATIVE) {
                        Helpers.Log.d(TAG, "Killing Game");
                        DownloaderActivity.this.finish();
                    }
                }
            };

            // Dismissing with back also finishes, so the enforce dialog has no route to
            // finishOnCreate.
            OnCancelListener mCancelListener = new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                    Helpers.Log.d(TAG, "Killing Game");
                    DownloaderActivity.this.finish();
                }
            };

            // Resource IDs are looked up by name at runtime. The message prefers the cached server
            // text and uses upgrade_force when none is cached.
            AlertDialog upgradeDialog = new AlertDialog.Builder(this).create();

            upgradeDialog.setTitle(resources.getString(resources.getIdentifier(
                    "string/upgrade_title", null, packageName)));
            upgradeDialog.setOnCancelListener(mCancelListener);
            upgradeDialog.setMessage(prefs.getString(SHAREDPREF_CACHED_MSG_VER
                    + nameVersion, prefs.getString(SHAREDPREF_CACHED_MSG_VER + version,
                    resources.getString(resources.getIdentifier("string/upgrade_force",
                            null, packageName)))));

            upgradeDialog.setButton(
                    DialogInterface.BUTTON_POSITIVE,
                    resources.getString(resources.getIdentifier(
                            "string/upgrade_button_upgrade", null, packageName)),
                    nagCallback);
            upgradeDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE,
                    resources.getString(resources.getIdentifier(
                            "string/upgrade_button_exit", null, packageName)), nagCallback);

            Helpers.Log.d(TAG, "Show Popup");
            upgradeDialog.show();
        } else {

            String buildType = Helpers.GetProperty(this, KEY_BUILD_TYPE);
            if (buildType == null) {
                buildType = "google";
            }

            // The path is <package>-<buildType>/upgrade.xml, with "-debug" before ".xml" when
            // TRUE_DEBUG is set. Unlike the properties file, it is not keyed by version, so one
            // file lists every obsolete build.
            String upgradeUrl = "https://services.example/ForcedUpgrade/"
                    + packageName
                    + "-"
                    + buildType
                    + "/upgrade"
                    + (Helpers.TRUE_DEBUG ? "-debug" : "") + ".xml";

            if (DEBUG_UPGRADE_URL != null) {
                upgradeUrl = DEBUG_UPGRADE_URL;
            }

            Helpers.Log.d(TAG, "Using URL: " + upgradeUrl);
            // The activity is captured for the AlertDialog.Builder in onPostExecute, where this
            // refers to the anonymous task.
            final DownloaderActivity context = this;
            new AsyncTask<String, Object, Integer>() {
                @Override
                protected void onPreExecute() {

                }

                // Uses the same return codes as the properties task: 1 for downloaded and stored,
                // 0 for timestamps that match, and -1 for a missing file or any exception.
                protected Integer doInBackground(String... params) {
                    ExecutorService singleThreadService = null;
                    try {
                        URL url = new URL(params[0]);

                        Helpers.Log.d(TAG, "Checking modified time");
                        singleThreadService = Executors.newSingleThreadExecutor();
                        Future<Long> lastModFuture = singleThreadService.submit(getLastModifiedTimeTask(url));

                        long lastModified = lastModFuture.get(5, TimeUnit.SECONDS);

                        if (lastModified != 0) {
                            Helpers.Log.d(TAG, "Server File: " + lastModified + ": "
                                    + new Date(lastModified));
                            Helpers.Log.d(TAG,
                                    "Local File: "
                                            + prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)
                                            + ": "
                                            + new Date(prefs.getLong(
                                                    SHAREDPREF_LAST_UPGR_CHECK, -1)));
                        } else {
                            Helpers.Log.d(TAG, "File not found");
                            return -1;
                        }

                        if (lastModified != prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)) {
                            Helpers.Log.d(TAG, "Downloading new upgrade file");
                            // The XML is parsed straight from the network stream and never saved.
                            // Only the extracted entries are kept, in preferences.
                            final SAXParserFactory spf = SAXParserFactory.newInstance();
                            final SAXParser sp = spf.newSAXParser();

                            final XMLReader xr = sp.getXMLReader();

                            // Keep external entities out of the downloaded document
                            try {
                                xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                                xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                            } catch (SAXException e) {
                                // The parser does not support these features
                            }

                            // The handler appends to the activity's five parallel lists, which the
                            // loop further down reads by index.
                            UpgradeXMLHandler upgradeXMLHandler = new UpgradeXMLHandler();
                            xr.setContentHandler(upgradeXMLHandler);

                            InputStream upgradeStream = url.openStream();
                            try {
                                xr.parse(new InputSource(upgradeStream));
                            } finally {
                                upgradeStream.close();
                            }

                            // The new timestamp is only staged here. Nothing reaches disk until
                            // the single commit after all entries are written, so a failure before
                            // that point leaves the old cache and timestamp in place.
                            Editor edit = prefs.edit();
                            if (lastModified > 0) {
                                edit.putLong(SHAREDPREF_LAST_UPGR_CHECK, lastModified);
                            }

                            // Iterates the map from getAll while staging removals on the editor.
                            // Every cached-ver, cached-nag, cached-url and cached-msg key is
                            // cleared, so versions dropped from the server file stop being
                            // obsolete. Once-shown keys are kept.
                            Map<String, ?> allEntries = prefs.getAll();
                            for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
                                Helpers.Log.d(TAG,
                                        entry.getKey() + "/" + entry.getValue());
                                if (entry.getKey().startsWith(SHAREDPREF_CACHED_VER)
                                        || entry.getKey().startsWith(
                                                SHAREDPREF_CACHED_FREQUENCY_VER)
                                        || entry.getKey().startsWith(
                                                SHAREDPREF_CACHED_URL_VER)
                                        || entry.getKey().startsWith(
                                                SHAREDPREF_CACHED_MSG_VER)) {
                                    edit.remove(entry.getKey());
                                }
                            }

                            // Entry i is written under its versionName and under its versionCode,
                            // whichever are present. For example, obsolete versionCode="12"
                            // versionName="1.2" frequency="once" sets cached-ver-1.2 and
                            // cached-ver-12 to true and cached-nag-1.2 and cached-nag-12 to
                            // "once".
                            for (int i = 0; i < upgradeFrequency.size(); i++) {
                                Helpers.Log.d(TAG, "Obsolete -"
                                        + ((upgradeVersionName.get(i) != null) ? " VN:"
                                                + upgradeVersionName.get(i) : "")
                                        + ((upgradeVersionCode.get(i) != null) ? " VC:"
                                                + upgradeVersionCode.get(i) : ""));
                                if (upgradeVersionName.get(i) != null) {
                                    edit.putBoolean(SHAREDPREF_CACHED_VER
                                            + upgradeVersionName.get(i), true);
                                    edit.putString(SHAREDPREF_CACHED_FREQUENCY_VER
                                            + upgradeVersionName.get(i),
                                            upgradeFrequency.get(i));
                                    edit.putString(SHAREDPREF_CACHED_URL_VER
                                            + upgradeVersionName.get(i),
                                            upgradeURL.get(i));
                                    edit.putString(SHAREDPREF_CACHED_MSG_VER
                                            + upgradeVersionName.get(i),
                                            upgradeMessage.get(i));
                                }
                                if (upgradeVersionCode.get(i) != null) {
                                    edit.putBoolean(SHAREDPREF_CACHED_VER
                                            + upgradeVersionCode.get(i), true);
                                    edit.putString(SHAREDPREF_CACHED_FREQUENCY_VER
                                            + upgradeVersionCode.get(i),
                                            upgradeFrequency.get(i));
                                    edit.putString(SHAREDPREF_CACHED_URL_VER
                                            + upgradeVersionCode.get(i),
                                            upgradeURL.get(i));
                                    edit.putString(SHAREDPREF_CACHED_MSG_VER
                                            + upgradeVersionCode.get(i),
                                            upgradeMessage.get(i));
                                }
                            }

                            edit.commit();
                        } else {
                            Helpers.Log.d(TAG, "Timestamps match, using cached copy");
                            return 0;
                        }

                        return 1;
                    } catch (Exception e) {
                        if (Helpers.DEBUG) {
                            e.printStackTrace();
                        }
                    } finally {
                        if (singleThreadService != null) {
                            singleThreadService.shutdownNow();
                        }
                    }

                    // Reached only after an exception, because every successful path returns
                    // earlier.
                    Helpers.Log.d(TAG, "Could Not Find Match");
                    return -1;
                }

                // Runs on the UI thread, using the cache that doInBackground may just have
                // refreshed.
                protected void onPostExecute(Integer result) {
                    int status = -1;
                    if (result != null) {
                        status = result;
                    }

                    // With status -1 (no file, a timeout, or a parse or network error), startup
                    // continues even if the cache marks this version obsolete. Only the enforce
                    // shortcut above blocks startup offline. A version that is not marked obsolete
                    // also continues.
                    if (status == -1
                            || !prefs.getBoolean(
                                    SHAREDPREF_CACHED_VER + nameVersion,
                                    prefs.getBoolean(SHAREDPREF_CACHED_VER + version, false))) {
                        Helpers.Log.d(TAG, "Check Failed or Version Is Not Obsolete");
                        finishOnCreate();
                    } else if (status == 0
                            && prefs.getBoolean(
                                    SHAREDPREF_CACHED_VER + nameVersion,
                                    prefs.getBoolean(SHAREDPREF_CACHED_VER + version, false))
                            && prefs.getString(
                                    SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                    prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                            + version, "")).equals("once")
                            && prefs.getBoolean(SHAREDPREF_ONCE_SHOWN_VC + version, false)) {
                        // A "once" nag is suppressed only when the cached file was reused (status
                        // 0) and the once-shown flag is set. A freshly downloaded file (status 1)
                        // skips this test, so the nag is shown again after each change to the
                        // server file.
                        Helpers.Log.d(TAG, "Already Displayed Nag For This Version");
                        finishOnCreate();
                    } else {
                        // From here on, the frequency decides the message, the buttons and whether
                        // declining exits. The values handled are once, always, wififorce, force
                        // and enforce.
                        Helpers.Log.d(TAG, "Version Is Obsolete - Display Popup");

                        // Popup Nag
                        boolean isOnWiFi = false;
                        // Wi-Fi state matters only for "wififorce". When connected to Wi-Fi it
                        // acts like force, with an exit button, and otherwise like always, with a
                        // launch button.
                        if (prefs.getString(
                                SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                        + version, "")).equals("wififorce")) {
                            ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo info = cmgr
                                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

                            if (info != null && info.isConnected()) {
                                isOnWiFi = true;
                            }
                        }

                        // The once-shown flag is stored as soon as the dialog is built, before the
                        // user answers, so leaving the app mid-dialog still counts as shown.
                        if (prefs.getString(
                                SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                        + version, "")).equals("once")) {
                            Editor edit = prefs.edit();
                            edit.putBoolean(SHAREDPREF_ONCE_SHOWN_VC + version, true);
                            edit.commit();
                        }

                        // Copied into a final local so the anonymous listeners below can read it.
                        final boolean onWiFi = isOnWiFi;

                        // The upgrade button always opens the cached URL and finishes. The other
                        // button's effect depends on the frequency.
                        OnClickListener nagCallback = new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                if (arg1 == DialogInterface.BUTTON_POSITIVE) {
                                    Helpers.Log.d(
                                            TAG,
                                            "Launching URL: "
                                                    + prefs.getString(
                                                            SHAREDPREF_CACHED_URL_VER
                                                                    + nameVersion,
                                                            prefs.getString(
                                                                    SHAREDPREF_CACHED_URL_VER
                                                                            + version,
                                                                    "http://m.example")));
                                    Intent gotoURL = new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(prefs
                                                    .getString(
                                                            SHAREDPREF_CACHED_URL_VER
                                                                    + nameVersion,
                                                            prefs.getString(
                                                                    SHAREDPREF_CACHED_URL_VER
                                                                            + version,
                                                                    "http://m.example"))));
                                    DownloaderActivity.this.startActivity(gotoURL);
                                    Helpers.Log.d(TAG, "Killing Game");
                                    DownloaderActivity.this.finish();
                                } else if (arg1 == DialogInterface.BUTTON_NEGATIVE) {
                                    // Because && binds tighter than ||, this condition reads as
                                    // force, or enforce, or wififorce on Wi-Fi. Those exit. Once,
                                    // always, and wififorce off Wi-Fi dismiss the dialog and
                                    // continue startup.
                                    if (prefs.getString(
                                            SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                            prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                                    + version, ""))
                                            .equals("force")
                                            || prefs.getString(
                                                    SHAREDPREF_CACHED_FREQUENCY_VER
                                                            + nameVersion,
                                                    prefs.getString(
                                                            SHAREDPREF_CACHED_FREQUENCY_VER
                                                                    + version, ""))
                                                    .equals("enforce")
                                            || prefs.getString(
                                                    SHAREDPREF_CACHED_FREQUENCY_VER
                                                            + nameVersion,
                                                    prefs.getString(
                                                            SHAREDPREF_CACHED_FREQUENCY_VER
                                                                    + version, ""))
                                                    .equals("wififorce")
                                            && onWiFi) {
                                        Helpers.Log.d(TAG, "Killing Game");
                                        DownloaderActivity.this.finish();
                                    } else {
                                        arg0.dismiss();
                                        Helpers.Log.d(TAG, "Launch Game");
                                        finishOnCreate();
                                    }
                                }
                            }
                        };

                        // Cancelling with back follows the same rule as the negative button.
                        OnCancelListener mCancelListener = new OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface mDialogInterface) {
                                if (prefs.getString(
                                        SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                        prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                                + version, "")).equals("force")
                                        || prefs.getString(
                                                SHAREDPREF_CACHED_FREQUENCY_VER
                                                        + nameVersion,
                                                prefs.getString(
                                                        SHAREDPREF_CACHED_FREQUENCY_VER
                                                                + version, ""))
                                                .equals("enforce")
                                        || prefs.getString(
                                                SHAREDPREF_CACHED_FREQUENCY_VER
                                                        + nameVersion,
                                                prefs.getString(
                                                        SHAREDPREF_CACHED_FREQUENCY_VER
                                                                + version, ""))
                                                .equals("wififorce")
                                        && onWiFi) {
                                    Helpers.Log.d(TAG, "Killing Game");
                                    DownloaderActivity.this.finish();
                                } else {
                                    mDialogInterface.dismiss();
                                    Helpers.Log.d(TAG, "Launch Game");
                                    finishOnCreate();
                                }
                            }
                        };

                        AlertDialog upgradeDialog = new AlertDialog.Builder(context)
                                .create();
                        upgradeDialog.setOnCancelListener(mCancelListener);

                        upgradeDialog.setTitle(resources.getString(resources
                                .getIdentifier("string/upgrade_title", null, packageName)));
                        // Message and buttons come from the frequency. Once uses upgrade_once with
                        // upgrade and launch buttons. Always, or wififorce off Wi-Fi, uses
                        // upgrade_always with upgrade and launch. Force, enforce, or wififorce on
                        // Wi-Fi uses upgrade_force with upgrade and exit. Any other value gets
                        // neither a preset message nor buttons.
                        if (prefs.getString(
                                SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                        + version, "")).equals("once")) {
                            upgradeDialog.setMessage(resources.getString(resources
                                    .getIdentifier("string/upgrade_once", null,
                                            packageName)));
                            upgradeDialog.setButton(
                                    DialogInterface.BUTTON_POSITIVE,
                                    resources.getString(resources.getIdentifier(
                                            "string/upgrade_button_upgrade", null,
                                            packageName)), nagCallback);
                            upgradeDialog.setButton(
                                    DialogInterface.BUTTON_NEGATIVE,
                                    resources.getString(resources.getIdentifier(
                                            "string/upgrade_button_launch", null,
                                            packageName)), nagCallback);
                        } else if (prefs.getString(
                                SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                        + version, "")).equals("always")
                                || prefs.getString(
                                        SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                        prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                                + version, "")).equals("wififorce")
                                && !onWiFi) {
                            upgradeDialog.setMessage(resources.getString(resources
                                    .getIdentifier("string/upgrade_always", null,
                                            packageName)));
                            upgradeDialog.setButton(
                                    DialogInterface.BUTTON_POSITIVE,
                                    resources.getString(resources.getIdentifier(
                                            "string/upgrade_button_upgrade", null,
                                            packageName)), nagCallback);
                            upgradeDialog.setButton(
                                    DialogInterface.BUTTON_NEGATIVE,
                                    resources.getString(resources.getIdentifier(
                                            "string/upgrade_button_launch", null,
                                            packageName)), nagCallback);
                        } else if (prefs.getString(
                                SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                        + version, "")).equals("force")
                                || prefs.getString(
                                        SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                        prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                                + version, "")).equals("enforce")
                                || prefs.getString(
                                        SHAREDPREF_CACHED_FREQUENCY_VER + nameVersion,
                                        prefs.getString(SHAREDPREF_CACHED_FREQUENCY_VER
                                                + version, "")).equals("wififorce")
                                && onWiFi) {
                            upgradeDialog.setMessage(resources.getString(resources
                                    .getIdentifier("string/upgrade_force", null,
                                            packageName)));
                            upgradeDialog.setButton(
                                    DialogInterface.BUTTON_POSITIVE,
                                    resources.getString(resources.getIdentifier(
                                            "string/upgrade_button_upgrade", null,
                                            packageName)), nagCallback);
                            upgradeDialog.setButton(
                                    DialogInterface.BUTTON_NEGATIVE,
                                    resources.getString(resources.getIdentifier(
                                            "string/upgrade_button_exit", null,
                                            packageName)), nagCallback);
                        }

                        // A non-empty cached server message replaces whichever preset message was
                        // chosen above. The buttons stay as set.
                        if (!prefs.getString(
                                SHAREDPREF_CACHED_MSG_VER + nameVersion,
                                prefs.getString(SHAREDPREF_CACHED_MSG_VER + version, ""))
                                .equals("")) {
                            upgradeDialog.setMessage(prefs.getString(
                                    SHAREDPREF_CACHED_MSG_VER + nameVersion,
                                    prefs.getString(SHAREDPREF_CACHED_MSG_VER + version,
                                            "")));
                        }

                        Helpers.Log.d(TAG, "Show Popup");
                        upgradeDialog.show();
                    }
                }
            }.execute(upgradeUrl);
        }
    }

    /**
     * Five parallel lists filled by UpgradeXMLHandler. Index i in each list describes the same
     * obsolete element, and an attribute missing from that element is stored as null.
     */
    private final ArrayList<String> upgradeVersionCode = new ArrayList<String>();

    private final ArrayList<String> upgradeVersionName = new ArrayList<String>();

    private final ArrayList<String> upgradeURL = new ArrayList<String>();

    private final ArrayList<String> upgradeFrequency = new ArrayList<String>();

    private final ArrayList<String> upgradeMessage = new ArrayList<String>();

	/**
	 * Acts on start tags only. Each obsolete element appends one value to every list, which keeps
	 * the lists aligned.
	 */
	public class UpgradeXMLHandler extends DefaultHandler {

        @Override
        public void startElement(String namespaceURI, String localName, String qName,
                Attributes atts) throws SAXException {

            // Matches on qName, so a namespace prefix on the tag would keep it from matching. The
            // frequency attribute falls back to "nag" when absent.
            if (qName.equals("obsolete")) {
                upgradeVersionCode.add(atts.getValue("versionCode"));
                upgradeVersionName.add(atts.getValue("versionName"));
                upgradeURL.add(atts.getValue("upgradeURL"));

                String nagMechanism = atts.getValue("frequency");
                if (nagMechanism == null) {
                    nagMechanism = atts.getValue("nag");
                }

                upgradeFrequency.add(nagMechanism);
                upgradeMessage.add(atts.getValue("message"));
            }
        }
    }

    /**
     * If we need to start the actual game.
     */
    private void finishOnCreate() {
        // The spinner is removed first, because every path below replaces the screen or leaves the
        // activity.
        if (indeterminateProgress != null)
        {
            indeterminateProgress.stop();
            indeterminateProgress = null;
        }

        String obbEnabledProp = Helpers.GetProperty(this, KEY_OBB_ENABLED);
        // Boolean.parseBoolean is applied only to a present value; absent means no OBB.
        boolean obbEnabled = (obbEnabledProp != null ? Boolean.parseBoolean(obbEnabledProp) : false);

        // Defaults used when the properties are absent. A size of "1" is a placeholder expectation
        // for Helpers.doesFileExist.
        String fileName = "main.obb";
        String fileSize = "1";

        String mainObbFileNameProp = Helpers.GetProperty(this, KEY_OBB_MAIN_FN);
        if (mainObbFileNameProp != null) {
            fileName = mainObbFileNameProp;
        }
        String mainObbFileSizeProp = Helpers.GetProperty(this, KEY_OBB_MAIN_FS);
        if (mainObbFileSizeProp != null) {
            fileSize = mainObbFileSizeProp;
        }
        // Without OBB there is nothing to download, so startup goes straight to unpacking or
        // launch.
        if (!obbEnabled) {
            unpackAssetBundles();
        } else {
            // One main expansion file is described. expansionFilesDelivered and
            // validateXAPKZipFiles both read this static array.
            xAPKS = new XAPKFile[1];
            xAPKS[0] = new XAPKFile(true, fileName, Long.parseLong(fileSize));

            resourcesDownloaded = expansionFilesDelivered();

            if (!resourcesDownloaded) {
                /**
                 * AAUI: Remove any obbs already on the device before
                 * downloading
                 */
                removeObsolete();

                try {
                    // The notification's PendingIntent reopens this activity with the original
                    // action and categories. CLEAR_TOP brings back an existing instance rather
                    // than stacking a new one.
                    Intent launchIntent = getIntent();
                    Intent intentToLaunchThisActivityFromNotification = new Intent(
                            this, DownloaderActivity.class);

                    intentToLaunchThisActivityFromNotification
                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intentToLaunchThisActivityFromNotification
                            .setAction(launchIntent.getAction());

                    if (launchIntent.getCategories() != null) {
                        for (String category : launchIntent.getCategories()) {
                            intentToLaunchThisActivityFromNotification
                                    .addCategory(category);
                        }
                    }

                    // Build PendingIntent used to open this activity from
                    // Notification
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            DownloaderActivity.this, 0,
                            intentToLaunchThisActivityFromNotification,
                            PendingIntent.FLAG_UPDATE_CURRENT);                   

                    // Request to start the download
                    int startResult = DownloaderClientMarshaller
                            .startDownloadServiceIfRequired(this, pendingIntent,
                                    GDownloaderService.class);

                    // When a download was started, the method returns here. Validation runs later,
                    // from onDownloadStateChanged when STATE_COMPLETED arrives.
                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
                        // The DownloaderService has started downloading the
                        // files,
                        // show progress
                        initializeDownloadUI();
                        if (mDownloaderClientStub != null) {
                            mDownloaderClientStub.connect(this);
                        }
                        return; // Exit so we don't validate before the download finishes
                    }
                } catch (NameNotFoundException e) {
                    // On this failure the method falls through to the initializeDownloadUI and
                    // validation calls below.
                    Helpers.Log.e(TAG, "Cannot find own package! MAYDAY!");
                    e.printStackTrace();
                }
            }
            // Reached when the file was already present, when the service reports no download is
            // required, or after a package lookup failure. Validation then decides whether to
            // unpack or show the failure screen.
            initializeDownloadUI();
            validateXAPKZipFiles();
        }
    }

    /**
     * Returns the Last-Modified time from a HEAD request with 2-second connect and read timeouts.
     * The caller also caps the whole call at 5 seconds.
     */
    private Callable<Long> getLastModifiedTimeTask(final URL url) {
        return new Callable<Long>() {
            @Override
            public Long call() throws IOException {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                connection.connect();

                // HttpURLConnection.getLastModified gives 0 when the header is missing. Both
                // callers read 0 as "file not found".
                long lastModified = connection.getLastModified();
                connection.disconnect();

                return lastModified;
            }
        };
    }
    
    /**
     * Resolves a string resource ID by name at runtime. Resources.getIdentifier returns 0 when no
     * such string exists.
     */
    private int getStringID(String name)
    {
        Resources r = getResources();
        String pkg = getPackageName();
        return r.getIdentifier(String.format("string/%s", name), null, pkg);
    }

    /**
     * Sets layout/main and resolves every download view by name. All the m* view fields are null
     * until this runs. UnpackingUIListener calls it lazily when the download screen was never
     * shown.
     */
    private void inflateDownloadUI()
    {
        Resources r = this.getApplicationContext().getResources();
        String pkg = this.getPackageName();

        setContentView(r.getIdentifier("layout/main", null, pkg));

        mPB = (ProgressBar) findViewById(r.getIdentifier("id/progressBar", null, pkg));
        mStatusText = (TextView) findViewById(r.getIdentifier("id/statusText", null, pkg));
        mProgressFraction = (TextView) findViewById(r.getIdentifier(
                "id/progressAsFraction", null, pkg));
        mProgressPercent = (TextView) findViewById(r.getIdentifier(
                "id/progressAsPercentage", null, pkg));
        mAverageSpeed = (TextView) findViewById(r.getIdentifier(
                "id/progressAverageSpeed", null, pkg));
        mTimeRemaining = (TextView) findViewById(r.getIdentifier(
                "id/progressTimeRemaining", null, pkg));
        mDashboard = findViewById(r.getIdentifier("id/downloaderDashboard", null, pkg));
        mCellMessage = findViewById(r.getIdentifier("id/approveCellular", null, pkg));
        mPauseButton = (Button) findViewById(r.getIdentifier("id/pauseButton", null, pkg));
        mWiFiSettingsButton = (Button) findViewById(r.getIdentifier("id/wifiSettingsButton",
                null, pkg));
    }

    /**
     * Configures logging from the debug flag. In debug mode, logger levels can also be loaded from
     * the debug file on external storage, and a bad file only logs an error.
     */
    private void initLoggers() {
        LoggingUtils.initLoggers(Helpers.DEBUG);

        if (Helpers.DEBUG) {
            File f = new File(Environment.getExternalStorageDirectory(), ".gludebug");
            if (f.exists() && f.isFile()) {
                try {
                    LoggingUtils.loadLoggersFromProperties(f);
                } catch (IOException e) {
                    Helpers.Log.e(TAG, e.toString());
                } catch (IllegalArgumentException e) {
                    Helpers.Log.e(TAG, e.toString());
                }
            }
        }
    }

    /**
     * The stub is created only when a download is pending. finishOnCreate and onResume connect it
     * only when it is non-null. The download layout is inflated here and its buttons are wired.
     */
    private void initializeDownloadUI() {
        Resources r = this.getApplicationContext().getResources();
        String pkg = this.getPackageName();

        if (!resourcesDownloaded) {
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this,
                    GDownloaderService.class);
        }

        inflateDownloadUI();

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until onServiceConnected supplies the service proxy. The button
                // label is flipped only after the request is sent.
                if (mRemoteService != null) {
                    if (mStatePaused) {
                        mRemoteService.requestContinueDownload();
                    } else {
                        mRemoteService.requestPauseDownload();
                    }
                    setButtonPausedState(!mStatePaused);
                }
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        // Cellular permission is granted by setting the download flag, then resuming, then hiding
        // the prompt.
        Button resumeOnCell = (Button) findViewById(
                r.getIdentifier("id/resumeOverCellular", null, pkg));
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The flag decides what the next pause-button tap requests. The label shows that action:
     * "resume" while paused and "pause" otherwise.
     */
    private void setButtonPausedState(boolean paused) {

        Resources r = this.getApplicationContext().getResources();
        String pkg = this.getPackageName();

        mStatePaused = paused;
        int stringResourceID = paused ? r.getIdentifier("string/text_button_resume", null,
        pkg) : r.getIdentifier("string/text_button_pause", null, pkg);
        mPauseButton.setText(stringResourceID);
    }

    /**
     * Changes the status text only on a real state change. onDownloadStateChanged therefore reads
     * mState before calling this method.
     */
    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState, this));
        }
    }

    /**
     * Hands off to UnityLauncherActivity and finishes this activity, so going back does not return
     * to the installer.
     */
    private void startUnity()
    {
        //Launch the Unity implementation
        Intent launchIntent = new Intent(getApplicationContext(),UnityLauncherActivity.class);
        startActivity(launchIntent);
        
        Helpers.Log.d(TAG, "Start Unity");
        finish();
    }
    
    /**
     * Registers the UI, launch and notification listeners on the shared task and records them for
     * lifecycle forwarding. If the activity is already resumed, every recorded listener gets
     * onResume now. Otherwise onResume delivers it later.
     */
    private void startUnpackingListeners()
    {
        UnpackingUIListener uiListener = new UnpackingUIListener();
        unpackTask.addListener(uiListener);
        unpackingListeners.add(uiListener);
        StartUnityListener suListener = new StartUnityListener();
        unpackTask.addListener(suListener);
        unpackingListeners.add(suListener);
        final int iconID = getResources().getIdentifier("app_icon", "drawable", getPackageName());
        // The notification ID is the hash of the listener's class name. It is the same in every
        // instance, so a newer notification replaces an older one.
        UnpackingNotificationListener notifListener = new UnpackingNotificationListener(
                UnpackingNotificationListener.class.getName().hashCode(), iconID);
        unpackTask.addListener(notifListener);
        unpackingListeners.add(notifListener);
        if (!paused) for (UnpackingListenerBase l : unpackingListeners) l.onResume();
    }

    /**
     * When the unpack property is absent or not "true", Boolean.parseBoolean yields false and the
     * app launches straight away.
     */
    private void unpackAssetBundles() {
	    // Check if asset bundle unpacking is enabled
	    if (!Boolean.parseBoolean(Helpers.GetProperty(this, KEY_UNPACK_ASSET_BUNDLES)))
	    {
	        Helpers.Log.d(TAG, "Asset bundle unpacking is disabled");
	        startUnity();
	        return;
	    }

	    // The source archive is the app's own APK, or, with OBB enabled, the named file under
	    // <external storage>/Android/obb/<package>/.
	    String filePath = getPackageCodePath();

	    String obbEnabledProp = Helpers.GetProperty(this, KEY_OBB_ENABLED);
	    boolean obbEnabled = (obbEnabledProp != null ? Boolean.parseBoolean(obbEnabledProp) : false);

        // Get OBB file path if OBB is enabled
        if (obbEnabled)
        {
            String fileName = Helpers.GetProperty(this, KEY_OBB_MAIN_FN);
            File dir = new File(Environment.getExternalStorageDirectory().toString()
                    + "/Android/obb/" + getPackageName());
            filePath = dir.getAbsolutePath() + "/" + fileName;
        }
    
        File file = new File(filePath);
        // A missing source file, or a cache directory that cannot be created, skips unpacking and
        // launches directly.
        if (!file.exists()) {
            Helpers.Log.w(TAG, String.format("File %s is not found - skip unpacking", file));
            startUnity();
            return;
        }

        File cacheDir = UnityUnpacker.cachePath(this);
        cacheDir.mkdirs();
        if (!cacheDir.isDirectory()) {
            Helpers.Log.w(TAG, String.format("Failed to create cache directory: %s",
                    cacheDir.getAbsolutePath()));
            startUnity();
            return;
        }
    
        // A task kept from an earlier instance has its listeners reset, so callbacks stop reaching
        // the old activity's views.
        if (unpackTask != null) {
            unpackTask.resetListeners();
        } else {
            unpackTask = new UnpackAssetBundlesTask(this);
        }
    
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (NameNotFoundException e) {
            Helpers.Log.e(TAG, e.toString());
            return;
        }

        // Listeners are attached before run so they receive onStarted and the first progress
        // updates.
        startUnpackingListeners();
        
        unpackTask.setVersion(packageInfo.versionName, Helpers.GetProperty(this, KEY_BUILD_TAG));

        unpackTask.setFilePath(file);
        unpackTask.setCachePath(cacheDir);
        unpackTask.run();
    }

    /**
     * An expected expansion file: whether it is the main file, its name, and its size in bytes.
     */
    private static class XAPKFile {
        public final boolean mIsMain;

        public final String mFileName;

        public final long mFileSize;

        XAPKFile(boolean isMain, String fileName, long fileSize) {
            mIsMain = isMain;
            mFileName = fileName;
            mFileSize = fileSize;
        }
    }

    /**
     * Static. finishOnCreate fills it before expansionFilesDelivered or validateXAPKZipFiles read
     * it.
     */
    private static XAPKFile[] xAPKS;

    /**
     * Null until onServiceConnected builds the proxy. The button handlers use it.
     */
    private IDownloaderService mRemoteService;

    /**
     * Created in initializeDownloadUI only when a download is pending. It is connected in
     * finishOnCreate and onResume, and disconnected in onStop and onDestroy.
     */
    private IStub mDownloaderClientStub;

    private ProgressBar mPB;

    private TextView mStatusText;

    private TextView mProgressFraction;

    private TextView mProgressPercent;

    private TextView mAverageSpeed;

    private TextView mTimeRemaining;

    private View mDashboard;

    private View mCellMessage;

    /**
     * Set by the cancel-verify button and by onDestroy.
     */
    private boolean mCancelValidation;

    private Button mPauseButton;

    private Button mWiFiSettingsButton;

    /**
     * Tracks the pause button's state, so a tap knows whether to request pause or continue.
     */
    private boolean mStatePaused;

    /**
     * The last download state shown. It starts at 0, so the first reported state counts as a
     * change.
     */
    private int mState;

    /**
     * True only when every listed file exists with its expected size. An empty array gives true.
     */
    boolean expansionFilesDelivered() {
        for (XAPKFile xf : xAPKS) {
            if (!Helpers.doesFileExist(this, xf.mFileName, xf.mFileSize, false))
                return false;
        }
        return true;
    }

    /**
     * Checks that the expansion files are present and, if so, moves on to
     * unpacking the asset bundles.
     */
    void validateXAPKZipFiles() {
        // Runs the existence check off the UI thread while the dashboard shows a verifying
        // message. On success it continues to unpacking; on failure it leaves a screen whose only
        // button finishes.
        new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onPreExecute() {
                Resources r = getApplicationContext().getResources();
                String pkg = getPackageName();

                // During verification the pause button becomes a cancel button that only sets
                // mCancelValidation.
                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                mStatusText.setText(r.getIdentifier("string/text_verifying_download", null, pkg));
                mPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mCancelValidation = true;
                    }
                });
                mPauseButton.setText(r.getIdentifier("string/text_button_cancel_verify", null, pkg));
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Repeats the size-and-existence check from expansionFilesDelivered after a
                // download completes or when files were already present.
                for (XAPKFile xf : xAPKS) {
                    if (!Helpers.doesFileExist(DownloaderActivity.this, xf.mFileName, xf.mFileSize, false))
                        return false;
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Resources r = getApplicationContext().getResources();
                String pkg = getPackageName();

                if (result) {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(r.getIdentifier("string/text_validation_complete", null, pkg));
                    mPauseButton.setText(android.R.string.ok);
                    // A successful check continues into unpacking, which launches when it is done.
                    unpackAssetBundles();
                } else {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(r.getIdentifier("string/text_validation_failed", null, pkg));
                    // A failed check leaves the user a single button that closes the activity.
                    mPauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            finish();
                        }
                    });
                    mPauseButton.setText(android.R.string.cancel);
                }
                super.onPostExecute(result);
            }
        }.execute(new Object());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When another activity sits below this one in the task, this instance finishes at once
        // and none of the startup chain runs.
        if (!this.isTaskRoot())
        {
            // Only run as the root of the task; otherwise finish right away
            Helpers.Log.d(TAG, "Started while in the gameplay - finishing");
            finish();
            return;
        }

        String devBuildProp = Helpers.GetProperty(this, KEY_DEV_BUILD);
        // TRUE_DEBUG follows only the build property, and it also selects the -debug server files.
        // DEBUG is on when TRUE_DEBUG is, or when the debug file exists on external storage, and
        // it turns on logging and the URL overrides.
        Helpers.TRUE_DEBUG = (devBuildProp != null ? Boolean.parseBoolean(devBuildProp) : false);
        Helpers.DEBUG = Helpers.TRUE_DEBUG ||
                        new File(Environment.getExternalStorageDirectory().toString() + "/.gludebug").exists();
        initLoggers();
        Helpers.Log.d(TAG, "AUnityInstaller Version: " + VERSION);

        // AAUI: Read in the debug property if we have it.
        if (Helpers.DEBUG) {
            // Only non-empty PROPERTIES_URL and UPGRADE_URL values override the built URLs. A read
            // failure only logs a warning.
            try {
                Properties debugProps = new Properties();

                FileInputStream is = new FileInputStream(new File(Environment
                        .getExternalStorageDirectory().toString()
                        + "/.gludebug"));
                try {
                    debugProps.load(is);
                } finally {
                    is.close();
                }

                String tmpKey = debugProps.getProperty(DEBUG_KEY_PROPERTIES_URL);
                if (tmpKey != null && !tmpKey.equals("")) {
                    DEBUG_PROPERTIES_URL = tmpKey;
                }

                tmpKey = debugProps.getProperty(DEBUG_KEY_UPGRADE_URL);
                if (tmpKey != null && !tmpKey.equals("")) {
                    DEBUG_UPGRADE_URL = tmpKey;
                }
            } catch (Exception e) {
                Helpers.Log.w(TAG, "Could not read .gludebug: " + e);
            }
        }

        // The list must exist before any lifecycle callback iterates it. paused stays true until
        // onResume, so listeners registered earlier start in the not-running state.
        unpackingListeners = new ArrayList<UnpackingListenerBase>();
        paused = true;

        // Starts the chain checkProperties, checkUpgrade, finishOnCreate.
        checkDynamic();
    }

    @Override
    protected void onDestroy() {
        // Marks any validation as cancelled and drops the downloader connection before
        // destruction.
        this.mCancelValidation = true;
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
            mDownloaderClientStub = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        Resources r = getApplicationContext().getResources();
        String pkg = getPackageName();

        // Speed and remaining time are formatted by Helpers and filled into string resources
        // looked up by name.
        mAverageSpeed.setText(getString(r.getIdentifier("string/kilobytes_per_second", null,
                pkg), Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(r.getIdentifier("string/time_remaining", null, pkg),
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // Byte counts are shifted right by 8, that is divided by 256, so they fit the bar's int
        // range. For example, 3,221,225,472 bytes becomes 12,582,912.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        try {
            // Integer percent. For example, 50,000,000 of 200,000,000 bytes gives 25%. When the
            // total is 0, the division throws and the catch leaves the previous text in place.
            mProgressPercent.setText(Long.toString(progress.mOverallProgress * 100
                    / progress.mOverallTotal)
                    + "%");
        } catch (Exception e) {

        }
        mProgressFraction.setText(Helpers.getDownloadProgressString(progress.mOverallProgress,
                progress.mOverallTotal));
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Computed before setState, because setState overwrites mState.
        boolean lastChanged = mState != newState;
        setState(newState);
        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        // Each state sets the dashboard and cellular-prompt visibility, the bar's indeterminate
        // mode and the pause-button state. Unknown states are treated as paused and indeterminate.
        switch (newState) {
            case STATE_IDLE:
                paused = false;
                indeterminate = true;
                break;
            case STATE_FETCHING_URL:
            case STATE_CONNECTING:
                showDashboard = true;
                paused = false;
                indeterminate = true;
                break;
            case STATE_DOWNLOADING:
                paused = false;
                showDashboard = true;
                indeterminate = false;
                break;

            case STATE_PAUSED_NETWORK_SETUP_FAILURE:
            case STATE_PAUSED_SDCARD_UNAVAILABLE:
            case STATE_FAILED_FETCHING_URL:
            case STATE_FAILED_SDCARD_FULL:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;

            case STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
            case STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;

            case STATE_PAUSED_BY_REQUEST:
                paused = true;
                indeterminate = false;
                break;

            case STATE_PAUSED_WIFI_DISABLED:
            case STATE_PAUSED_ROAMING:
                paused = true;
                indeterminate = false;
                break;
            // Validation starts only on the transition into COMPLETED, so a repeated COMPLETED
            // report does not start a second check. The early return leaves the dashboard and
            // buttons as they were.
            case STATE_COMPLETED:
                if (lastChanged) {
                    validateXAPKZipFiles();
                }
                return;
            default:
                paused = true;
                indeterminate = true;
                showDashboard = true;
        }
        // Visibility is set only when it actually changes.
        int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    /**
     * paused mirrors the activity lifecycle. startUnpackingListeners reads it to decide whether
     * new listeners start as running.
     */
    private List<UnpackingListenerBase> unpackingListeners; 
    private boolean paused;
    
    /**
     * Listeners stop running here, so StartUnityListener will not launch while the activity is in
     * the background.
     */
    @Override
    protected void onPause() {
        paused = true;
        for (UnpackingListenerBase l : unpackingListeners) l.onPause();
        super.onPause();
    }

    /**
     * Reconnects the downloader when one is pending. Resuming the listeners lets a deferred launch
     * or UI refresh happen now.
     */
    @Override
    protected void onResume() {
        paused = false;
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(this);
        }
        for (UnpackingListenerBase l : unpackingListeners) l.onResume();
        super.onResume();
    }

    /**
     * Builds the service proxy and registers this client's messenger, so progress and state
     * callbacks start arriving. It relies on mDownloaderClientStub being set, which holds because
     * connect is only called on a non-null stub.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    /**
     * Disconnects the stub while stopped. onResume reconnects it.
     */
    @Override
    protected void onStop() {
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
        super.onStop();
    }

    /**
     * Shared state for the unpacking listeners. finished becomes true on the task's finish or
     * error, and running follows the activity's resume and pause.
     */
    private abstract class UnpackingListenerBase
    implements UnpackAssetBundlesTask.Listener
    {
        private boolean finished;
        private boolean running;

        public boolean finished() { return finished; }
        public boolean running() { return running; }

        /**
         * Both terminal callbacks mark the listener finished and unregister it, so it gets no
         * further events.
         */
        @Override
        public void onError(Object sender, int errCode, String errMessage) {
            finished = true;
            unpackTask.removeListener(this);
        }

        @Override
        public void onFinished(Object sender) {
            finished = true;
            unpackTask.removeListener(this);
        }

        @Override
        public void onStarted(Object sender, boolean needsUnpacking) {
        }

        @Override
            public void onUpdateProgress(Object sender, java.net.URI bundleUri, long bundleProgress, long bundleSize) {}

        public void onPause() { running = false; }
        public void onResume() { running = true; }
    }

    /**
     * Keeps an ongoing notification with percent progress while bundles unpack. It switches to a
     * completed, dismissible notification at the end, and cancels it when the user comes back
     * after completion.
     */
    private class UnpackingNotificationListener extends UnpackingListenerBase
    {
        private final int notificationID;

        private final NotificationManager notificationManager;

        private final NotificationCompat.Builder notificationBuilder;

        /**
         * Tapping the notification reopens this activity. SINGLE_TOP avoids a second copy when it
         * is already on top.
         */
        public UnpackingNotificationListener(int notificationID, int notificationIcon)
        {
            final String title = getResources().getString(getStringID("state_unpacking_resources"));

            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            notificationBuilder = new NotificationCompat.Builder(DownloaderActivity.this)
                    .setSmallIcon(notificationIcon)
                    .setContentTitle(title)
                    .setOngoing(true)
                    .setTicker(title)
                    ;
            Intent notifIntent = new Intent(DownloaderActivity.this, DownloaderActivity.class);
            notifIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationBuilder.setContentIntent(PendingIntent.getActivity(DownloaderActivity.this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            this.notificationID = notificationID;
        }

        /**
         * Set by onStarted and by any progress update. When false, no notification is posted at
         * the end either.
         */
        private boolean needsUnpacking;

        /**
         * The no-argument overload is run after the base class has marked the listener finished.
         * It turns the ongoing notification into a dismissible "completed" one.
         */
        private void onFinished()
        {
            if (needsUnpacking)
            {
                notificationBuilder.setOngoing(false);
                String title = getResources().getString(getStringID("state_unpacking_resources_completed"));
                notificationBuilder.setContentInfo("");
                notificationBuilder.setTicker(title);
                notificationBuilder.setContentText(title);
                notificationBuilder.setProgress(0, 0, false);
                updateNotification();
            }
        }

        private void updateNotification()
        {
            notificationManager.notify(notificationID, notificationBuilder.build());
        }
        @Override
        public void onError(Object sender, int errCode, String errMessage)
        {
            super.onError(sender, errCode, errMessage);
            onFinished();
        }

        @Override
        public void onFinished(Object sender) {
            super.onFinished(sender);
            onFinished();
        }

        /**
         * Returning to the activity after unpacking ends removes the notification.
         */
        @Override
        public void onResume()
        {
            super.onResume();
            if (finished())
            {
                notificationManager.cancel(notificationID);
            }
        }

        /**
         * Posts the notification only when the task reports there is something to unpack.
         */
        @Override
            public void onStarted(Object sender, boolean needsUnpacking) {
            this.needsUnpacking = needsUnpacking;
            if (needsUnpacking) {
                updateNotification();
            }
        }

        @Override
            public void onUpdateProgress(Object sender, java.net.URI bundleUri, long bundleProgress, long bundleSize) {
            needsUnpacking = true;

            // The notification bar uses the raw byte counts cast to int as its maximum and
            // progress.
            notificationBuilder.setProgress((int)bundleSize, (int)bundleProgress, false);

            // Integer percent, with a guard against a size of 0. For example, 750 of 3000 bytes
            // gives "25%".
            int progress = bundleSize > 0 ? (int)(bundleProgress * 100 / bundleSize) : 0;
            String info = String.format(Locale.ENGLISH, "%d%%", progress);
            notificationBuilder.setContentInfo(info);

            updateNotification();
        }
    }
    /**
     * Launches when unpacking ends, whether it finished or failed. If the activity is not resumed
     * at that moment, the launch waits for onResume.
     */
    private class StartUnityListener extends UnpackingListenerBase
    {
        private boolean startedUnity;

        /**
         * startedUnity keeps the onResume path from launching a second time.
         */
        private void onFinished()
        {
            if (running())
            {
                startUnity();
                startedUnity = true;
            }
        }
        @Override
        public void onError(Object sender, int errCode, String errMessage)
        {
            super.onError(sender, errCode, errMessage);
            onFinished();
        }

        @Override
        public void onFinished(Object sender)
        {
            super.onFinished(sender);
            onFinished();
        }

        /**
         * Covers a task that finished while the activity was paused.
         */
        @Override
        public void onResume()
        {
            super.onResume();
            if (finished() && !startedUnity) startUnity();
        }
    }
    
    /**
     * Repurposes the download screen to show unpacking status and progress. Updates happen only
     * while the activity is running and after at least one progress event showed that unpacking is
     * needed.
     */
    private class UnpackingUIListener extends UnpackingListenerBase
    {
        /**
         * The bar's scale. Progress is mapped onto 0 to 1,000,000 so that long byte counts fit an
         * int bar.
         */
        private final static int MAX_PROGRESS = 1000000;
        
        /**
         * Bit flags for updateUI. -1 has every bit set, so FLAG_UPDATE_ALL passes both the
         * progress test and the status test.
         */
        private final static int FLAG_UPDATE_ALL = -1;
        private final static int FLAG_UPDATE_PROGRESS = 1;
        private final static int FLAG_UPDATE_STATUS = 2;
    
        private final java.util.logging.Logger log;
        
        /**
         * Set only by onUpdateProgress, since onStarted is not overridden here. A task with
         * nothing to unpack therefore never changes the screen.
         */
        private boolean needsUnpacking;
        private boolean uiInitialized;
        private int statusTextID;
        private int progress;
        
        public UnpackingUIListener() {
            log = java.util.logging.Logger.getLogger(getClass().getName());
            statusTextID = getStringID("state_unpacking_resources");
        }

        /**
         * Runs once per listener. It inflates the download layout if it was never shown, hides the
         * pause button and blanks the download fields.
         */
        private void initUI() {
            if (!uiInitialized) {
                log.finest("init UI");

                if (mPB == null) {
                    log.finest("inflate UI");
                    inflateDownloadUI();
                }

                mPB.setMax(MAX_PROGRESS);
                mPauseButton.setVisibility(View.GONE);
                mStatusText.setText("");
                mProgressPercent.setText("");
                mProgressFraction.setText("");
                mAverageSpeed.setText("");
                mTimeRemaining.setText("");

                TextView tv = (TextView) findViewById(getResources().getIdentifier(
                        "id/unpacking_asset_bundles_info_text", null, getPackageName()));
                if (tv != null)
                    tv.setText(getStringID("text_unpacking_resources_info"));
            
               uiInitialized = true;
            }
        }
        
        /**
         * Switches the status text to "completed" when unpacking took place.
         */
        private void onFinished()
        {
            if (needsUnpacking) {
                statusTextID = getStringID("state_unpacking_resources_completed");
                updateUI(FLAG_UPDATE_STATUS);
            }
        }
        
        /**
         * Does nothing while the activity is paused or nothing needs unpacking. onResume calls it
         * with FLAG_UPDATE_ALL to show the current state.
         */
        private void updateUI(int flags) {
            if (!running() || !needsUnpacking) return;
 
            log.finest(String.format("updateUI(%d)", flags));
            
            initUI();
            
            if ((flags & FLAG_UPDATE_PROGRESS) != 0) {
                mPB.setProgress(progress);
                // Converts back to a percent. For example, 250,000 on the 1,000,000 scale gives
                // 25%.
                mProgressPercent.setText(String.format("%d%%", progress * 100 / MAX_PROGRESS));
            }
            
            if ((flags & FLAG_UPDATE_STATUS) !=  0) {
                // A status ID of 0, meaning the string was not found, clears the text rather than
                // passing 0 to setText.
                if (statusTextID != 0) mStatusText.setText(statusTextID);
                else mStatusText.setText("");
            }
        }
        
        @Override
        public void onError(Object sender, int errCode, String errMessage)
        {
            log.finest(String.format("onError(sender, %d, %s)", errCode, errMessage));
            super.onError(sender, errCode, errMessage);
            onFinished();
        }

        @Override
        public void onFinished(Object sender)
        {
            log.finest("onFinished");
            super.onFinished(sender);
            onFinished();
        }

        @Override
        public void onResume()
        {
            log.finest("onResume");
            super.onResume();
            updateUI(FLAG_UPDATE_ALL);
        }

        @Override
            public void onUpdateProgress(Object sender, java.net.URI bundleUri, long bundleProgress, long bundleSize)
        {
            log.finest(String.format("onUpdateProgress(sender, %s, %s, %s)", bundleUri, bundleProgress, bundleSize));
            
            needsUnpacking = true;
            // The status is refreshed before the size check, so a progress event without a size
            // still shows the unpacking message.
            updateUI(FLAG_UPDATE_STATUS);
            
            if (bundleSize <= 0) return;
            
            // The multiplication happens in long because bundleProgress is long. For example, 300
            // of 1200 bytes gives 250,000 on the 1,000,000 scale.
            progress = (int)(MAX_PROGRESS * bundleProgress / bundleSize);
            updateUI(FLAG_UPDATE_PROGRESS);
        }
    }
}
