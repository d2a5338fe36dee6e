/*
 * Starts UnpackerService for one file and passes its local broadcasts on to registered listeners.
 * The caller sets the cache and file paths, and optionally a version and build tag, adds
 * listeners, then calls run. run registers the receiver, starts the service with those values as
 * extras, and unregisters the receiver when a finished or failed status arrives or the service
 * cannot be started. While a listener loop runs, listenersLocked is set, so a listener added or
 * removed from inside a callback replaces the list with a copy instead of changing the list being
 * iterated.
 */
package com.nordanix.plugins.aunityinstaller.assetbundles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class UnpackAssetBundlesTask
    implements Runnable
{
    private final Context context;
    private final Logger log;
    private final BroadcastReceiver broadcastReceiver;

    private File cachePath;
    private File filePath;
    private List<Listener> listeners;
    /**
     * True only while a loop over listeners is running, in the receiver or in run's start-failure
     * path.
     */
    private boolean listenersLocked;
    /**
     * May be null; passed to the service as extras without a check.
     */
    private String version;
    private String buildTag;

    public interface Listener
    {
        void onStarted(Object sender, boolean needsUnpacking);
        void onUpdateProgress(Object sender, URI uri,
                              long currentSize, long totalSize);
        void onFinished(Object sender);
        void onError(Object sender, int error,
                     String message);
    }

    public UnpackAssetBundlesTask(Context context)
    {
        if (context == null)
        {
            throw new IllegalArgumentException("context == null");
        }

        this.context = context;
        this.log = Logger.getLogger(this.getClass().getName());
        this.listeners = new ArrayList<Listener>();
        this.broadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();

                // Set before dispatch and cleared in the finally block, even when a callback
                // throws or a bad URI returns early, so list edits made from callbacks are
                // redirected to a copy.
                listenersLocked = true;

                try
                {
                    if (UnpackerService.ACTION_UPDATE_PROGRESS.equals(action))
                    {
                        String uriString = intent.getStringExtra(UnpackerService.ARG_CURRENT_FILE);
                        URI uri;

                        try
                        {
                            // A string that does not parse drops this progress update after
                            // logging it.
                            uri = new URI(uriString);
                        }
                        catch (URISyntaxException e)
                        {
                            log.throwing(this.getClass().getName(), "onReceive", e);

                            return;
                        }

                        // Missing sizes default to 0.
                        long currentSize = intent.getLongExtra(UnpackerService.ARG_CURRENT_SIZE, 0L);
                        long totalSize = intent.getLongExtra(UnpackerService.ARG_TOTAL_SIZE, 0L);

                        for (Listener l: listeners)
                        {
                            l.onUpdateProgress(UnpackAssetBundlesTask.this, uri, currentSize, totalSize);
                        }
                    }
                    else if (UnpackerService.ACTION_STATUS_CHANGED.equals(action))
                    {
                        // A missing status reads as -1, matches no case, and is ignored.
                        switch (intent.getIntExtra(UnpackerService.ARG_STATUS, -1))
                        {
                        case UnpackerService.STATUS_STARTED:
                            // Defaults to true when the service did not say.
                            boolean needsUnpacking =  intent.getBooleanExtra(UnpackerService.ARG_NEEDS_UNPACKING, true);

                            for (Listener l: listeners)
                            {
                                l.onStarted(UnpackAssetBundlesTask.this, needsUnpacking);
                            }
                            break;
                        case UnpackerService.STATUS_FINISHED:
                            // The receiver is unregistered before listeners are told, so no later
                            // broadcast reaches this task after a terminal status.
                            onFinished();

                            for (Listener l: listeners)
                            {
                                l.onFinished(UnpackAssetBundlesTask.this);
                            }
                            break;
                        case UnpackerService.STATUS_FAILED:
                            onFinished();

                            int error = intent.getIntExtra(UnpackerService.ARG_ERROR, -1);
                            String message = intent.getStringExtra(UnpackerService.ARG_MESSAGE);

                            for (Listener l: listeners)
                            {
                                l.onError(UnpackAssetBundlesTask.this, error, message);
                            }
                            break;
                        }
                    }
                }
                finally
                {
                    listenersLocked = false;
                }
            }
        };
    }

    /**
     * Unregisters the receiver. It runs on a finished or failed broadcast, or from run when the
     * service did not start.
     */
    private void onFinished()
    {
        log.finest("onFinished()");

        LocalBroadcastManager.
            getInstance(this.context).
            unregisterReceiver(this.broadcastReceiver);
    }

    // Copies the list when it is being iterated during dispatch
    private void onUpdateListeners()
    {
        // After copying, the flag is cleared, so further edits in the same callback change the
        // copy directly. The running loop keeps iterating the old list, so a listener added during
        // dispatch first hears the next broadcast.
        if (listenersLocked)
        {
            listeners = new ArrayList<Listener>(listeners);
            listenersLocked = false;
        }
    }

    private void validateState()
    {
        if (cachePath == null)
        {
            throw new IllegalStateException("cachePath must be set");
        }
        if (filePath == null)
        {
            throw new IllegalStateException("filePath must be set");
        }
    }

    public void addListener(Listener l)
    {
        if (l == null)
        {
            throw new IllegalArgumentException("listener == null");
        }

        // Duplicates, as judged by equals, are ignored, and nothing is copied for them.
        if (!listeners.contains(l))
        {
            onUpdateListeners();
            listeners.add(l);
        }
    }

    public void removeListener(Listener l)
    {
        if (l == null)
        {
            throw new IllegalArgumentException("listener == null");
        }

        // Copies the list even when the listener is not in it, if a dispatch is running.
        onUpdateListeners();
        listeners.remove(l);
    }

    public void resetListeners()
    {
        // During dispatch, a new empty list replaces the one being iterated, so the loop finishes
        // over the old listeners.
        if (listenersLocked)
        {
            listeners = new ArrayList<Listener>();
            listenersLocked = false;
        }
        else
        {
            listeners.clear();
        }
    }

    @Override
    public void run()
    {
        // Throws IllegalStateException before any receiver is registered if either path is unset.
        validateState();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.context);
        IntentFilter filter = new IntentFilter();

        filter.addAction(UnpackerService.ACTION_STATUS_CHANGED);
        filter.addAction(UnpackerService.ACTION_UPDATE_PROGRESS);

        // Registered before the service starts, so the first status broadcast cannot arrive with
        // no receiver in place.
        lbm.registerReceiver(this.broadcastReceiver, filter);
        // Stays true unless startService succeeds, so an exception while building or starting the
        // intent also unregisters in finally.
        boolean unregister = true;

        try
        {
            Intent intent = new Intent(this.context, UnpackerService.class);

            intent.putExtra(UnpackerService.ARG_VERSION, version);
            intent.putExtra(UnpackerService.ARG_BUILD_TAG, buildTag);
            intent.putExtra(UnpackerService.ARG_FILE_PATH, filePath.toString());
            intent.putExtra(UnpackerService.ARG_CACHE_PATH, cachePath.toString());

            // startService returns null when the service cannot be found, and then listeners get
            // ERROR_CODE_CANT_START_SERVICE.
            if (this.context.startService(intent) != null)
            {
                unregister = false;
            }
            else
            {
                // Same guard as the receiver, because listeners may change the list from inside
                // onError.
                listenersLocked = true;

                try
                {
                    for (Listener l: listeners)
                    {
                        l.onError(this,
                                  UnpackerService.ERROR_CODE_CANT_START_SERVICE,
                                  "Failed to start UnpackerService");
                    }
                }
                finally
                {
                    listenersLocked = false;
                }
            }
        }
        finally
        {
            if (unregister)
            {
                onFinished();
            }
        }
    }

    /**
     * Rejects null but does not check that the path exists.
     */
    public void setCachePath(File path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path == null");
        }
        this.cachePath = path;
    }

    public void setFilePath(File path)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("path == null");
        }
        this.filePath = path;
    }

    public void setVersion(String version, String buildTag)
    {
        this.version = version;
        this.buildTag = buildTag;
    }
}
