/*
 * Drives DownloaderActivity against an in-process HTTP server. Each test puts files into served,
 * and the .gludebug file written in the setup points the activity's properties and upgrade URLs at
 * that server. A helper starts the activity and waits until it shows a dialog or finishes. The
 * tests then check the dialog's text, which activity or intent comes next, the files left on
 * storage, and which requests, recorded in requests, were made. State kept by the activity, such
 * as the stored properties file and the upgrade decision, lasts across several starts within one
 * test.
 */
package com.google.android.vending.expansion.downloader_impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;
import com.nordanix.plugins.mi.R;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DownloaderActivityTest {
    /**
     * Named by the served properties as the main expansion file; the OBB tests place it, at
     * various sizes, in obbDir.
     */
    private static final String OBB = "main.1.com.nordanix.plugins.mi.obb";

    /** path -> {Last-Modified in seconds, body} */
    private final Map<String, String[]> served = new ConcurrentHashMap<>();
    /**
     * Each entry is "METHOD /path", added from the server's threads; tests clear it before a start
     * whose requests they check.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws IOException {
        // Port 0 picks a free port; gludebug is then given the port the server actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            requests.add(ex.getRequestMethod() + " " + path);
            String[] file = served.get(path);
            // An unknown path gets a 404 with no body, since -1 means no response body.
            if (file == null) {
                ex.sendResponseHeaders(404, -1);
            } else {
                byte[] body = file[1].getBytes(StandardCharsets.UTF_8);
                // Last-Modified is built from the seconds in file[0], so "1000" becomes "Thu, 1
                // Jan 1970 00:16:40 GMT".
                ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(Instant.ofEpochSecond(Long.parseLong(file[0])).atOffset(ZoneOffset.UTC)));
                // HEAD gets headers only, which lets the activity compare Last-Modified without
                // fetching the body.
                boolean head = ex.getRequestMethod().equals("HEAD");
                ex.sendResponseHeaders(200, head ? -1 : body.length);
                if (!head) {
                    try (OutputStream os = ex.getResponseBody()) {
                        os.write(body);
                    }
                }
            }
            ex.close();
        });
        server.start();
        // Written before every test, including those that stop the server, so the activity never
        // falls back to other URLs.
        gludebug("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Two key=value lines naming the properties and upgrade URLs under base.
     */
    private static void gludebug(String base) throws IOException {
        write(new File(Environment.getExternalStorageDirectory(), ".gludebug"),
                "PROPERTIES_URL=" + base + "/properties.dat\nUPGRADE_URL=" + base + "/upgrade.xml\n");
    }

    /**
     * Polls for up to 15 seconds and drains the main looper each round, so UI work posted by
     * background tasks can land before the next check.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private void serveUpgrade(String time, String obsoleteAttributes) {
        served.put("/upgrade.xml", new String[] { time,
                "<?xml version=\"1.0\"?>\n<upgrade>\n  <obsolete " + obsoleteAttributes + "/>\n</upgrade>\n" });
    }

    private DownloaderActivity start() {
        // Each call builds and runs a fresh instance; files and preferences written by earlier
        // starts stay in place.
        return Robolectric.buildActivity(DownloaderActivity.class).setup().get();
    }

    /** Starts the installer and waits until it shows a nag (returned) or finishes (null). */
    private AlertDialog startUntilNagOrFinish() throws InterruptedException {
        // Cleared so that a dialog from an earlier start in the same test is not taken for this
        // start's dialog.
        ShadowAlertDialog.reset();
        DownloaderActivity activity = start();
        waitFor(() -> activity.isFinishing() || ShadowAlertDialog.getLatestAlertDialog() != null);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the work the click handler posted before the test asserts on it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() {
        // Pops the next started activity, so a null result shows that nothing else was started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void assertGameStarted() {
        Intent next = nextActivity();
        assertEquals(UnityLauncherActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withNoServerGoesOnToTheGame() throws Exception {
        // With the server gone, the checks fail and the activity must still carry on to the game.
        server.stop(0);
        assertNull(startUntilNagOrFinish());
        assertGameStarted();
    }

    @Test
    public void propertiesAreDownloadedOnlyWhenLastModifiedDiffers() throws Exception {
        File props = app.getFileStreamPath("properties-1.dat");
        served.put("/properties.dat", new String[] { "1000", "BUILD_TAG=a\n" });
        assertNull(startUntilNagOrFinish());
        assertEquals("BUILD_TAG=a\n", read(props));

        // Same Last-Modified with a new body: the stored file keeps "a" and no GET is sent, so the
        // change is judged by the header alone.
        served.put("/properties.dat", new String[] { "1000", "BUILD_TAG=b\n" });
        requests.clear();
        assertNull(startUntilNagOrFinish());
        assertEquals("BUILD_TAG=a\n", read(props));
        assertFalse(requests.contains("GET /properties.dat"));

        // A new Last-Modified makes the next start download the new body.
        served.put("/properties.dat", new String[] { "2000", "BUILD_TAG=b\n" });
        assertNull(startUntilNagOrFinish());
        assertEquals("BUILD_TAG=b\n", read(props));
    }

    @Test
    public void onceNagShowsOncePerVersionAndAlwaysNagEveryStart() throws Exception {
        serveUpgrade("1000", "versionCode=\"1\" upgradeURL=\"market://new\" frequency=\"once\"");
        AlertDialog nag = startUntilNagOrFinish();
        assertEquals(app.getString(R.string.upgrade_once), message(nag));
        assertEquals(app.getString(R.string.upgrade_button_launch),
                nag.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button on a once nag goes on to the game.
        press(nag, DialogInterface.BUTTON_NEGATIVE);
        assertGameStarted();
        // A second start against the same upgrade file shows no nag.
        assertNull(startUntilNagOrFinish());
        assertGameStarted();

        // A new upgrade file with nag="always" shows its dialog on each of two starts in a row.
        serveUpgrade("2000", "versionName=\"1.0\" upgradeURL=\"market://new\" nag=\"always\"");
        assertEquals(app.getString(R.string.upgrade_always), message(startUntilNagOrFinish()));
        assertEquals(app.getString(R.string.upgrade_always), message(startUntilNagOrFinish()));
    }

    @Test
    public void forceNagExitsOrOpensTheUpgradeUrl() throws Exception {
        // The message attribute replaces the built-in force text.
        serveUpgrade("1000", "versionName=\"1.0\" upgradeURL=\"market://new\" frequency=\"force\" message=\"Update now\"");
        AlertDialog nag = startUntilNagOrFinish();
        assertEquals("Update now", message(nag));
        // Declining a forced upgrade starts nothing.
        press(nag, DialogInterface.BUTTON_NEGATIVE);
        assertNull(nextActivity());

        // Accepting opens the upgrade URL with ACTION_VIEW and starts nothing after it.
        press(startUntilNagOrFinish(), DialogInterface.BUTTON_POSITIVE);
        Intent open = nextActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("market://new", open.getDataString());
        assertNull(nextActivity());
    }

    @Test
    public void enforceNagComesFromTheStoredStateBeforeAnyCheck() throws Exception {
        serveUpgrade("1000", "versionCode=\"1\" upgradeURL=\"market://new\" frequency=\"enforce\"");
        press(startUntilNagOrFinish(), DialogInterface.BUTTON_NEGATIVE);

        // With the upgrade file removed, the forced nag still appears and no HEAD for the upgrade
        // file is sent, so it comes from state stored at the first start.
        served.remove("/upgrade.xml");
        requests.clear();
        AlertDialog nag = startUntilNagOrFinish();
        assertEquals(app.getString(R.string.upgrade_force), message(nag));
        assertFalse(requests.toString(), requests.contains("HEAD /upgrade.xml"));
        press(nag, DialogInterface.BUTTON_NEGATIVE);
        assertNull(nextActivity());
    }

    @Test
    public void wififorceForcesOnlyOnWifi() throws Exception {
        // Under the shadow's default network, wififorce shows the always text and lets the game
        // start.
        serveUpgrade("1000", "versionCode=\"1\" upgradeURL=\"market://new\" frequency=\"wififorce\"");
        AlertDialog nag = startUntilNagOrFinish();
        assertEquals(app.getString(R.string.upgrade_always), message(nag));
        press(nag, DialogInterface.BUTTON_NEGATIVE);
        assertGameStarted();

        // Registering a connected Wi-Fi network turns the same file into a forced nag whose
        // negative button starts nothing.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
        nag = startUntilNagOrFinish();
        assertEquals(app.getString(R.string.upgrade_force), message(nag));
        press(nag, DialogInterface.BUTTON_NEGATIVE);
        assertNull(nextActivity());
    }

    private File obbDir() {
        // Expansion files live in Android/obb/<package> on external storage.
        return new File(Environment.getExternalStorageDirectory(), "Android/obb/" + app.getPackageName());
    }

    private void serveObbProperties() {
        // Declares a 4-byte main file, so "abcd" matches its size and "abc" does not.
        served.put("/properties.dat", new String[] { "1000",
                "OBB_ENABLED=true\nOBB_MAIN_FILENAME=" + OBB + "\nOBB_MAIN_FILESIZE=4\n" });
    }

    @Test
    public void missingObbRemovesOldObbsAndShowsTheUnlicensedDownload() throws Exception {
        serveObbProperties();
        File wrongSize = new File(obbDir(), OBB);
        File old = new File(obbDir(), "main.0.com.nordanix.plugins.mi.obb");
        // A 3-byte file under the expected name, next to a file with another version number in its
        // name.
        write(wrongSize, "abc");
        write(old, "old");
        // The service is created and its binder registered, so the activity's bindService gets
        // this instance.
        ServiceController<GDownloaderService> service = Robolectric.buildService(GDownloaderService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, GDownloaderService.class), service.get().onBind(null));

        DownloaderActivity activity = start();
        // Once the downloader service has been started, the old file and the wrong-size file must
        // already be gone.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GDownloaderService.class.getName(), started.getComponent().getClassName());
        assertFalse(old.exists());
        assertFalse(wrongSize.exists());

        // Runs the service's start command by hand; the status text must then reach the unlicensed
        // failure string, with the activity still open and no game started.
        service.withIntent(started).startCommand(0, 1);
        TextView status = activity.findViewById(R.id.statusText);
        waitFor(() -> status.getText().toString().equals(app.getString(R.string.state_failed_unlicensed)));
        assertFalse(activity.isFinishing());
        assertNull(nextActivity());
    }

    @Test
    public void obbPresentAtItsSizeIsVerifiedBeforeTheGame() throws Exception {
        serveObbProperties();
        // The size matches OBB_MAIN_FILESIZE, so the file passes validation, is kept, and the game
        // starts.
        write(new File(obbDir(), OBB), "abcd");
        DownloaderActivity activity = start();
        waitFor(activity::isFinishing);
        assertEquals(app.getString(R.string.text_validation_complete),
                ((TextView) activity.findViewById(R.id.statusText)).getText().toString());
        assertTrue(new File(obbDir(), OBB).exists());
        assertGameStarted();
    }
}
