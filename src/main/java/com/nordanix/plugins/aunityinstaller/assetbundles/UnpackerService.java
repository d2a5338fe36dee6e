/*
 * An IntentService that, for each start intent, opens an AssetBundlesManager on the given cache
 * path and checks the cache against the version and build tag. It then unpacks either a single
 * .unity3d file or each .unity3d entry of a zip file that the manager does not already report as
 * fixed up. Results go out as local broadcasts: STARTED with whether unpacking is needed,
 * UPDATE_PROGRESS after each bundle, then FINISHED or FAILED with an error code and message. The
 * manager reports each finished bundle through onAssetBundleUnpacked, which reads the currentFile,
 * currentFileSize, processedSize and totalSize fields set by the unpacking code. The manager is
 * closed after each intent.
 */
package com.nordanix.plugins.aunityinstaller.assetbundles;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UnpackerService
    extends IntentService
    implements UnpackerProgressListener
{

    /**
     * Action names the task's receiver filters on.
     */
    public static final String ACTION_UPDATE_PROGRESS = "com.nordanix.plugins.aunityinstaller.assetbundles.UPDATE_PROGRESS";
    public static final String ACTION_STATUS_CHANGED = "com.nordanix.plugins.aunityinstaller.assetbundles.STATUS_CHANGED";

    /**
     * Extra keys shared with UnpackAssetBundlesTask, both for the start intent and for the
     * broadcasts.
     */
    public static final String ARG_CURRENT_FILE = "uri";
    public static final String ARG_CURRENT_SIZE = "currentsize";
    public static final String ARG_TOTAL_SIZE = "totalsize";
    public static final String ARG_ERROR = "error";
    public static final String ARG_STATUS = "status";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_NEEDS_UNPACKING = "needsunpacking";
    public static final String ARG_VERSION = "version";
    public static final String ARG_BUILD_TAG = "buildtag";
    public static final String ARG_FILE_PATH = "path";
    public static final String ARG_CACHE_PATH = "cachepath";

    /**
     * Values of ARG_STATUS in ACTION_STATUS_CHANGED broadcasts.
     */
    public static final int STATUS_STARTED = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_FAILED = 2;

    /**
     * ERROR_CODE_CANT_START_SERVICE is sent by the task itself when startService fails, not by
     * this service.
     */
    public static final int ERROR_CODE_BAD_ARGUMENTS = 1;
    public static final int ERROR_CODE_EXCEPTION = 2;
    public static final int ERROR_CODE_CANT_START_SERVICE = 3;

    private Logger log;
    private LocalBroadcastManager broadcastManager;

    /**
     * Set before each unpack call and read by onAssetBundleUnpacked to build progress broadcasts.
     */
    private URI currentFile;
    private long processedSize;
    private long totalSize;
    private long currentFileSize;

    public UnpackerService()
    {
        super("UnpackerService");
    }

    /**
     * A FAILED broadcast makes the task unregister its receiver, so nothing sent after it for the
     * same run is heard.
     */
    private void error(int code, String message)
    {
        Intent intent = new Intent(ACTION_STATUS_CHANGED);

        intent.putExtra(ARG_STATUS, STATUS_FAILED);
        intent.putExtra(ARG_ERROR, code);
        intent.putExtra(ARG_MESSAGE, message);

        broadcastManager.sendBroadcast(intent);
    }

    private void finish()
    {
        Intent intent = new Intent(ACTION_STATUS_CHANGED);

        intent.putExtra(ARG_STATUS, STATUS_FINISHED);

        broadcastManager.sendBroadcast(intent);
    }

    private void start(boolean needsUnpacking)
    {
        Intent intent = new Intent(ACTION_STATUS_CHANGED);

        intent.putExtra(ARG_STATUS, STATUS_STARTED);
        intent.putExtra(ARG_NEEDS_UNPACKING, needsUnpacking);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Works in two passes. The first collects the entries that still need unpacking and adds up
     * their sizes, so the total is known before STARTED and before any progress. The second
     * unpacks them in the same order, matching entries and dstUris by index.
     */
    private void unpackAssetBundlesInJar(AssetBundlesManager abm,
                                         File file)
        throws IOException, BadDatabaseDataException, BadDataException
    {
        URI jar = file.toURI();
        ZipFile zipFile = new ZipFile(file);

        try
        {
            Enumeration<? extends ZipEntry> zipEntries =
                zipFile.entries();

            String uri;
            URI dstUri;

            List<ZipEntry> entries = new ArrayList<ZipEntry>();
            List<URI> dstUris = new ArrayList<URI>();
            long totalSize = 0L;
            ZipEntry entry;

            while (zipEntries.hasMoreElements())
            {
                entry = zipEntries.nextElement();

                if (!entry.isDirectory())
                {
                    String name = entry.getName();

                    if (name.endsWith(".unity3d"))
                    {
                        // For a file URI file:/sdcard/a.obb and entry b/c.unity3d this gives
                        // file:/sdcard/a.obb!/b/c.unity3d, which then becomes the scheme-specific
                        // part of a jar: URI.
                        uri = String.format("file:%s!/%s",
                                            jar.getSchemeSpecificPart(),
                                            entry.getName());

                        try
                        {
                            // Quotes characters that a URI can't hold, such as spaces.
                            dstUri = new URI("jar", uri, null);

                            // Entries the manager already reports as fixed up are skipped and do
                            // not count toward the total.
                            if (!abm.validateFixup(dstUri))
                            {
                                entries.add(entry);
                                dstUris.add(dstUri);

                                totalSize += entry.getSize();
                            }
                        }
                        catch (URISyntaxException e)
                        {
                            log.throwing(this.getClass().getName(),
                                         "unpackAssetBundlesInJar", e);
                        }
                    }
                }
            }

            this.totalSize = totalSize;

            // STARTED is sent even when nothing needs unpacking, and is then followed directly by
            // FINISHED.
            boolean needsUnpacking = entries.size() > 0;

            start(needsUnpacking);

            if (needsUnpacking)
            {
                for (int i = 0, c = entries.size(); i < c; ++i)
                {
                    entry = entries.get(i);
                    this.currentFile = dstUris.get(i);
                    this.currentFileSize = entry.getSize();

                    InputStream input = zipFile.getInputStream(entry);
                    abm.unpack(this.currentFile, input);
                }
            }

            // Reached only if every unpack succeeds. An exception skips it and goes to
            // onHandleIntent, which sends FAILED, while finally still closes the zip.
            finish();

        }
        finally
        {
            zipFile.close();
        }
    }

    /**
     * Fractional progress within a bundle is not broadcast; only whole finished bundles are.
     */
    @Override
    public void onAssetBundleProgressUpdate(Object sender, float progress)
    {
    }

    @Override
    public void onAssetBundleUnpacked(Object sender)
    {
        // Running total: bundles of 100 and 300 bytes give broadcasts of 100 of 400, then 400 of
        // 400.
        this.processedSize += this.currentFileSize;

        Intent intent = new Intent(ACTION_UPDATE_PROGRESS);

        intent.putExtra(ARG_CURRENT_FILE, currentFile.toString());
        intent.putExtra(ARG_CURRENT_SIZE, this.processedSize);
        intent.putExtra(ARG_TOTAL_SIZE, this.totalSize);

        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is refused; the service is used only through startService.
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Created here so they exist before onHandleIntent runs on the worker thread.
        this.log = Logger.getLogger(this.getClass().getName());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String cachePath = intent.getStringExtra(ARG_CACHE_PATH);
        String filePath = intent.getStringExtra(ARG_FILE_PATH);

        // Missing arguments are reported as FAILED without a STARTED broadcast, which still lets
        // the task unregister.
        if (cachePath == null)
        {
            this.error(ERROR_CODE_BAD_ARGUMENTS, String.format("%s must be not null", ARG_CACHE_PATH));

            return;
        }

        if (filePath == null)
        {
            this.error(ERROR_CODE_BAD_ARGUMENTS, "filePath must be not null");

            return;
        }

        // Lowers the priority of the worker thread that runs this intent.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

        AssetBundlesManager abm = null;

        try
        {
            abm = new AssetBundlesManager(this, new File(cachePath));
            if (Helpers.DEBUG)
            {
                abm.dumpDB();
            }

            // The cache is checked before any fixup checks; version and build tag may be null.
            abm.validateCache(intent.getStringExtra(ARG_VERSION),
                              intent.getStringExtra(ARG_BUILD_TAG));

            long time = SystemClock.elapsedRealtime();
            // Reset for each intent, because fields keep their values across queued intents on the
            // same instance.
            this.processedSize = 0L;
            File srcFile = new File(filePath);
            // Registered before unpacking so progress callbacks arrive, and removed in the inner
            // finally even when unpacking fails.
            abm.addProgressListener(this);

            try
            {
                if (filePath.endsWith(".unity3d"))
                {
                    this.totalSize = srcFile.length();
                    this.currentFile = srcFile.toURI();
                    // A single bundle is the whole job, so its length is both the file size and
                    // the total.
                    this.currentFileSize = totalSize;

                    boolean needsUnpacking = false;

                    if (!abm.validateFixup(this.currentFile))
                    {
                        needsUnpacking = true;
                    }

                    start(needsUnpacking);

                    if (needsUnpacking)
                    {
                        abm.unpack(srcFile);
                    }

                    finish();
                }
                else
                {
                    unpackAssetBundlesInJar(abm, srcFile);
                }
            }
            catch (BadDatabaseDataException e)
            {
                this.log.throwing(this.getClass().getName(),
                                  "onHandleIntent", e);
                error(ERROR_CODE_EXCEPTION, e.toString());
            }
            catch (BadDataException e)
            {
                this.log.throwing(this.getClass().getName(),
                                  "onHandleIntent", e);
                error(ERROR_CODE_EXCEPTION, e.toString());
            }
            catch (IOException e)
            {
                this.log.throwing(this.getClass().getName(),
                                  "onHandleIntent", e);
                error(ERROR_CODE_EXCEPTION, e.toString());
            }
            finally
            {
                abm.removeProgressListener(this);
            }

            // Measured only when the inner block completes; an exception that reaches the outer
            // catch skips the timing log.
            time = SystemClock.elapsedRealtime() - time;
            this.log.finest(String.format("Time: %d", time));
        }
        catch (Exception e)
        {
            this.log.throwing(this.getClass().getName(), "onHandleIntent", e);
            this.error(ERROR_CODE_EXCEPTION, e.toString());
        }
        finally
        {
            // abm is still null when the constructor threw, and then there is nothing to close.
            if (abm != null)
            {
                try
                {
                    abm.close();
                }
                catch (IOException e)
                {
                    this.log.throwing(this.getClass().getName(), "onHandleIntent", e);
                }
            }
        }
    }

}
