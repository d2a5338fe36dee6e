/*
 * Keeps one static AssetBundlesManager for the app's UnityCache directory on external storage.
 * init closes any earlier manager and creates a new one, destroy closes it, and fixup passes a
 * parsed URI and a version to it. fixup called before init, or after destroy, only logs a warning.
 * Failures inside fixup and destroy are logged and never thrown to the caller.
 */
package com.nordanix.plugins.aunityinstaller.assetbundles;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Logger;

public class UnityUnpacker
{
    private static AssetBundlesManager abm;

    /**
     * Builds external storage/Android/data/<package>/files/UnityCache; for package com.example
     * that is .../Android/data/com.example/files/UnityCache. The directory is not created here.
     */
    public static File cachePath(Context context)
    {
        File filesPath = new File(Environment.getExternalStorageDirectory(), "Android/data");
        File path = new File(filesPath, context.getPackageName());
        path = new File(path, "files/UnityCache");

        return path;
    }

    public static void destroy()
    {
        final Logger log = logger();
        log.finest("destroy");

        if (abm != null)
        {
            try
            {
                abm.close();
            }
            catch (IOException e)
            {
                log.throwing(AssetBundlesManager.class.getName(),
                             "destroy", e);
            }
            // Cleared even when close throws, so a later fixup sees no manager and warns instead
            // of using a closed one.
            abm = null;
        }
    }

    public static void fixup(String path, int version)
    {
        final Logger log = logger();
        log.finest(String.format("fixup(%s, %d)", path, version));

        if (abm == null)
        {
            log.warning("Not initialized - ignore");
        }
        else
        {
            try
            {
                // path must be valid URI syntax; a string with an unescaped space fails here and
                // is only logged.
                URI uri = new URI(path);
                abm.fixup(uri, version);
            }
            catch (BadDatabaseDataException e)
            {
                log.throwing(UnityUnpacker.class.toString(), "fixup", e);
            }
            catch (URISyntaxException e)
            {
                log.throwing(UnityUnpacker.class.toString(), "fixup", e);
            }
        }
    }

    public static void init(Context context)
    {
        logger().finest(String.format("init(context=%s)", context));

        // Closes and replaces any manager set by an earlier init.
        destroy();
        abm = new AssetBundlesManager(context, cachePath(context));
    }

    private static Logger logger()
    {
        return Logger.getLogger(UnityUnpacker.class.getName());
    }
}
