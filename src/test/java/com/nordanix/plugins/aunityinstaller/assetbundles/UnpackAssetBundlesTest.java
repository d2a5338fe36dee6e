/*
 * Runs the installer path end to end. DownloaderActivity is launched, the UnpackerService it
 * starts is run directly, and the test checks that the OBB's bundles were unpacked into the
 * cache's _fixups folder. It also checks that the screen and a notification report completion and
 * that the Unity launcher activity was started. Settings come from the application's meta-data,
 * which turns on OBB use and bundle unpacking and gives the OBB's name, size and a build tag. A
 * second launch with the same settings must leave the unpacked files alone and post no
 * notification.
 */
package com.nordanix.plugins.aunityinstaller.assetbundles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader_impl.DownloaderActivity;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UnpackAssetBundlesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The OBB and the debug properties file are written under this directory.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    /** Launches the installer as the launcher does, runs the service it starts, delivers its broadcasts. */
    private DownloaderActivity launch() throws Exception {
        DownloaderActivity activity = Robolectric.buildActivity(DownloaderActivity.class).setup().get();
        // The service may be started only after asynchronous work, so the loop polls up to 400
        // times, sleeping 25 ms and running the main looper each time, about 10 seconds in all.
        for (int i = 0; i < 400 && shadowOf(app).peekNextStartedService() == null; ++i) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent intent = shadowOf(app).getNextStartedService();
        // Robolectric does not run the created service's intent handling by itself, so the intent
        // is handled here, on the test thread.
        UnpackerService service = Robolectric.buildService(UnpackerService.class, intent).create().get();
        service.onHandleIntent(intent);
        // Running the looper delivers the service's results to the activity before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UnityLauncherActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return activity;
    }

    /** Job 3: the OBB's bundles are unpacked once, with screen and notification, then Unity starts. */
    @Test
    public void installerUnpacksObbBundlesOnceThenStartsUnity() throws Exception {
        // level0 is not a bundle; only the two .unity3d bundles are checked for unpacked folders.
        File obb = Bundles.zip(new File(storage, "Android/obb/" + app.getPackageName() + "/main.1.obb"),
                "assets/bin/Data/a.unity3d", Bundles.bundle("UnityRaw", 3, "CAB-a", "alpha"),
                "assets/bin/Data/b.unity3d", Bundles.bundle("UnityRaw", 3, "CAB-b1", "beta", "CAB-b2", "gamma"),
                "assets/bin/Data/level0", new byte[] { 1, 2 });
        Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData;
        meta.putString("UNPACK_ASSET_BUNDLES", "true");
        meta.putString("OBB_ENABLED", "true");
        meta.putString("OBB_MAIN_FILENAME", obb.getName());
        // Taken from the file just written, so the size given matches the OBB on disk.
        meta.putString("OBB_MAIN_FILESIZE", Long.toString(obb.length()));
        meta.putString("BUILD_TAG", "build-7");
        // Opening and closing a server socket on port 0 gives a local port with nothing listening,
        // so the properties request fails at once and does not reach a network.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        try (FileWriter debug = new FileWriter(new File(storage, ".gludebug"))) {
            // Points the properties download at that closed port.
            debug.write("PROPERTIES_URL=http://127.0.0.1:" + closedPort + "/properties.dat\n");
        }

        DownloaderActivity activity = launch();
        File fixups = new File(UnityUnpacker.cachePath(app), "_fixups");
        File gamma = new File(fixups, "b.unity3d/CAB-b2");
        assertEquals("gamma", Bundles.read(gamma));
        assertEquals("alpha", Bundles.read(new File(fixups, "a.unity3d/CAB-a")));
        TextView status = activity.findViewById(activity.getResources()
                .getIdentifier("statusText", "id", app.getPackageName()));
        assertEquals("Resources unpacked", status.getText().toString());
        TextView percent = activity.findViewById(activity.getResources()
                .getIdentifier("progressAsPercentage", "id", app.getPackageName()));
        assertEquals("100%", percent.getText().toString());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Resources unpacked", notification.extras.getString(Notification.EXTRA_TEXT));

        // Changing this file's content shows whether the second launch unpacks again.
        Files.write(gamma.toPath(), "kept".getBytes());
        // Cleared so that any notification seen afterwards would come from the second launch.
        nm.cancelAll();
        launch();
        assertEquals("same version and build tag: nothing unpacked", "kept", Bundles.read(gamma));
        assertEquals(0, shadowOf(nm).size());
    }
}
