/*
 * Tests ANotificationManager against a local HTTP server that answers every path with the current
 * body and status, a fixed Last-Modified, and a record of the last request URI. setUp resets the
 * manager's static preferences through reflection and creates a UnityPlayerActivity so that the
 * manager has a game activity. Tests call Init and the scheduling methods and find the resulting
 * alarms in the shadow AlarmManager by their PendingIntent request codes. They fire those alarms
 * through the NotificationReceiver, wait for its async work, then check the posted notifications,
 * the preferences and the intents that a tap starts.
 */
package com.nordanix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

@RunWith(RobolectricTestRunner.class)
public class ANotificationManagerTest {
    private static final String LAST_MODIFIED = "Wed, 01 Jan 2025 00:00:00 GMT";
    /**
     * LAST_MODIFIED as epoch milliseconds; the checks must store exactly this value as their last
     * update.
     */
    private static final long LAST_MODIFIED_MS = 1735689600000L;
    /**
     * The interval every check alarm gets once Init is called with debug set to true.
     */
    private static final long DEBUG_INTERVAL = 60000;

    private HttpServer server;
    /**
     * Volatile because the server thread reads body and status and writes request while the test
     * thread sets and reads them.
     */
    private volatile String body = "";
    private volatile int status = 200;
    /**
     * The path and query of the latest request; null until one arrives.
     */
    private volatile String request;
    private Application app;
    private AlarmManager am;
    private NotificationManager nm;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The manager keeps its preferences in a static field; drop the previous test's
        Field sprefs = ANotificationManager.class.getDeclaredField("sprefs");
        sprefs.setAccessible(true);
        sprefs.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestURI().toString();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Last-Modified", LAST_MODIFIED);
            // Any path gets the same body and status, and a 500 still carries the body.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same preferences file the manager writes, read directly by the assertions.
        prefs = app.getSharedPreferences(ANotificationManager.SHAREDPREF_NAME, 0);
        // The game's activity: creating its UnityPlayer sets UnityPlayer.currentActivity
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void init() {
        // Arguments: push URL, debug off, build type, store, SKU, then the gwallet URL and a last
        // string.
        ANotificationManager.Init(url("/push.txt"), false, "release", "googleplay", "gems_100",
                url("/gwallet.txt"), "unused");
    }

    /**
     * Returns the scheduled alarm whose PendingIntent has this request code, or null; checks use
     * INDEX_S3 onward, and game notifications use their trigger time cast to int.
     */
    private ScheduledAlarm alarm(int requestCode) {
        for (ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
            if (shadowOf(a.operation).getRequestCode() == requestCode) {
                return a;
            }
        }
        return null;
    }

    /** Delivers the alarm's broadcast and waits until the receiver finished, its goAsync work included. */
    private void fire(PendingIntent operation) throws Exception {
        operation.send();
        // Delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            if (w.broadcastReceiver instanceof NotificationReceiver) {
                ShadowBroadcastPendingResult result =
                        Shadow.extract(shadowOf(w.broadcastReceiver).getOriginalPendingResult());
                // Blocks until the receiver's async pending result finishes, so its network work
                // and notification are done before the test asserts.
                result.getFuture().get(10, TimeUnit.SECONDS);
            }
        }
    }

    private Intent tap(Notification n) throws Exception {
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void initStoresSettingsClearsShownNotificationsAndSchedulesTheChecks() {
        // Shown beforehand so the test can check that Init clears it.
        nm.notify(7, new Notification());
        init();
        assertEquals(url("/push.txt"), prefs.getString("PUSH_URL", null));
        assertEquals(url("/gwallet.txt"), prefs.getString(ANotificationManager.SHAREDPREF_KEY_GW_URL, null));
        assertEquals("googleplay", prefs.getString(ANotificationManager.SHAREDPREF_KEY_GW_STORE, null));
        assertEquals("gems_100", prefs.getString(ANotificationManager.SHAREDPREF_KEY_GW_SKU, null));
        assertEquals("release", prefs.getString(ANotificationManager.SHAREDPREF_KEY_BUILD_TYPE, null));
        assertEquals(0, shadowOf(nm).size());
        assertFalse(prefs.contains(ANotificationManager.SHAREDPREF_KEY_DEBUG));
        // The three checks sit at consecutive request codes from INDEX_S3, each carrying its
        // message extra and its own interval.
        String[] checks = {"s3check", "gwalletcheck", "gwalletfrequencycheck"};
        long[] intervals = {ANotificationManager.S3_CHECK_FREQUENCY, ANotificationManager.GWALLET_CHECK_FREQUENCY,
                ANotificationManager.GWALLET_FRQ_CHECK_FREQUENCY};
        for (int i = 0; i < checks.length; i++) {
            ScheduledAlarm a = alarm(ANotificationManager.INDEX_S3 + i);
            assertEquals(checks[i], shadowOf(a.operation).getSavedIntent().getStringExtra("message"));
            assertEquals(intervals[i], a.interval);
        }

        // A second Init with debug on stores the flag and moves all three intervals to
        // DEBUG_INTERVAL.
        ANotificationManager.Init(url("/push.txt"), true, "release", "googleplay", "gems_100", url("/gwallet.txt"), "");
        assertTrue(prefs.getBoolean(ANotificationManager.SHAREDPREF_KEY_DEBUG, false));
        for (int i = 0; i < checks.length; i++) {
            assertEquals(DEBUG_INTERVAL, alarm(ANotificationManager.INDEX_S3 + i).interval);
        }
    }

    @Test
    public void scheduledGameNotificationShowsWhenItsAlarmFiresAndTapOpensTheUrl() throws Exception {
        init();
        long before = System.currentTimeMillis();
        // 3,000,000 s: the milliseconds overflow an int
        ANotificationManager.ScheduleNotificationSecFromNow(3000000, "Your energy is full", "http://127.0.0.1/event");
        // The fourth alarm, after the three checks that Init scheduled.
        ScheduledAlarm a = shadowOf(am).getScheduledAlarms().get(3);
        // 3,000,000 s × 1000 = 3,000,000,000 ms, past the int maximum of 2,147,483,647; the
        // one-second tolerance covers the time between before and scheduling.
        assertEquals(before + 3000000000L, a.triggerAtTime, 1000);
        // A log entry holds trigger time, message, URL and source separated by '|', and ends with
        // ';'.
        assertEquals(a.triggerAtTime + "|Your energy is full|http://127.0.0.1/event|game;",
                prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, null));

        fire(a.operation);
        // The notification id is the trigger time cast to int, which wraps for this value; the
        // lookup applies the same cast.
        Notification n = shadowOf(nm).getNotification((int) a.triggerAtTime);
        assertEquals("Nordanix Game", shadowOf(n).getContentTitle());
        assertEquals("Your energy is full", shadowOf(n).getContentText());
        assertEquals(app.getResources().getIdentifier("app_icon", "drawable", app.getPackageName()), n.icon);
        // Auto-cancel makes a tap dismiss the notification.
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        Intent opened = tap(n);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("http://127.0.0.1/event"), opened.getData());
    }

    @Test
    public void tapOnNotificationWithoutUrlStartsTheApp() throws Exception {
        init();
        long time = System.currentTimeMillis() + 60000;
        ANotificationManager.ScheduleNotificationMillisFromEpoch(time, "Daily bonus", "");
        fire(alarm((int) time).operation);
        Intent opened = tap(shadowOf(nm).getNotification((int) time));
        // With no URL, a tap opens the package's launch activity.
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                opened.getComponent());
    }

    @Test
    public void disablingCancelsChecksAndGameNotificationsAndEnablingSchedulesTheChecksAgain() throws Exception {
        init();
        ANotificationManager.ScheduleNotificationSecFromNow(60, "Come back", "");
        PendingIntent s3 = alarm(ANotificationManager.INDEX_S3).operation;

        // Disabling removes every alarm, checks and game notifications alike, and the log entry.
        ANotificationManager.SetEnabled(false);
        assertFalse(ANotificationManager.IsEnabled());
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertNull(prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, null));
        // While disabled, neither Init nor scheduling adds an alarm.
        init();
        ANotificationManager.ScheduleNotificationSecFromNow(60, "Come back", "");
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        fire(s3); // an alarm already on its way does nothing
        // The fired check sent no HTTP request.
        assertNull(request);

        ANotificationManager.SetEnabled(true);
        assertTrue(ANotificationManager.IsEnabled());
        // Enabling again restores the three checks only; the earlier game notification is not
        // rescheduled.
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());

        nm.notify(7, new Notification());
        ANotificationManager.ClearActiveNotifications();
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void setEnabledActsOnlyWhenTheValueFlips() {
        // Set directly because this test never calls Init.
        ANotificationManager.gameActivity = UnityPlayer.currentActivity;
        ANotificationManager.SetEnabled(true); // already enabled by default
        // Enabling when already enabled schedules nothing.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());

        ANotificationManager.SetEnabled(false);
        // This entry is written after the first disable, so its survival shows that a repeated
        // false does no clearing.
        prefs.edit().putString(ANotificationManager.SHAREDPREF_KEY_LOG, "1|m||game;").commit();
        ANotificationManager.SetEnabled(false);
        assertEquals("1|m||game;", prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, null));
    }

    @Test
    public void clearScheduledNotificationsCancelsGameEntriesWhenEnabledAndAllWhenDisabled() {
        init();
        long time = System.currentTimeMillis() + 60000;
        ANotificationManager.ScheduleNotificationMillisFromEpoch(time, "Daily bonus", "");
        // The message contains ';', the log's entry separator.
        ANotificationManager.ScheduleNotificationMillisFromEpoch(time + 1, "Sale; 50% off", "");
        // An entry of another source, its alarm under the same request-code rule
        am.set(AlarmManager.RTC_WAKEUP, 12345, PendingIntent.getBroadcast(app, 12345,
                new Intent(app, NotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT));
        // An entry of source s3 that a game-level clear must leave alone.
        prefs.edit().putString(ANotificationManager.SHAREDPREF_KEY_LOG,
                prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, "") + "12345|other||s3;").commit();

        // Only the game entries and their alarms go; the s3 entry and alarm 12345 stay.
        ANotificationManager.ClearScheduledNotifications();
        assertNull(alarm((int) time));
        assertNull(alarm((int) time + 1));
        assertEquals(12345, alarm(12345).triggerAtTime);
        assertEquals("12345|other||s3;", prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, null));

        // Disabling then clears the s3 entry and its alarm too.
        ANotificationManager.SetEnabled(false);
        assertNull(alarm(12345));
        assertNull(prefs.getString(ANotificationManager.SHAREDPREF_KEY_LOG, null));
    }

    @Test
    public void serverUrlOverrideIsIgnoredOnTheInitialRelease() {
        // The mutable package info lets each case change the version before Init reads it.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Each case is version code, version name, and the server URL expected in preferences;
        // version code 100 or name "1.0.0" leaves none stored.
        Object[][] cases = {{100, "1.1", null}, {101, "1.0.0", null}, {101, "1.1", "Glucn_Push"},
                {101, null, "Glucn_Push"}}; // no version name: the package info can't be read
        for (Object[] c : cases) {
            // Cleared so that each case starts with no stored URL.
            prefs.edit().clear().commit();
            info.versionCode = (Integer) c[0];
            info.versionName = (String) c[1];
            init();
            assertEquals(c[2], prefs.getString(ANotificationManager.SHAREDPREF_KEY_SERVERURL, null));
        }
    }

    @Test
    public void s3AndGwalletChecksPostTheirFileOnlyWhenItChanged() throws Exception {
        // The body is key=value lines; message becomes the text, and url becomes the tap target.
        body = "message=Double XP weekend!\nurl=http://127.0.0.1/news\n";
        init();
        Object[][] checks = {
                {ANotificationManager.INDEX_S3, "/push.txt", ANotificationManager.SHAREDPREF_KEY_LAST_UPDATE},
                {ANotificationManager.INDEX_GWALLET, "/gwallet.txt?store=googleplay&sku=gems_100",
                        ANotificationManager.SHAREDPREF_KEY_GW_LAST_UPDATE}};
        for (Object[] check : checks) {
            int index = (Integer) check[0];
            fire(alarm(index).operation);
            assertEquals(check[1], request);
            // A check's notification id is its request code.
            Notification n = shadowOf(nm).getNotification(index);
            assertEquals("Double XP weekend!", shadowOf(n).getContentText());
            assertEquals(Uri.parse("http://127.0.0.1/news"), tap(n).getData());
            assertEquals(LAST_MODIFIED_MS, prefs.getLong((String) check[2], 0));

            nm.cancelAll();
            // The second fire sees the same Last-Modified and posts nothing.
            fire(alarm(index).operation);
            assertEquals(0, shadowOf(nm).size());
        }
    }

    @Test
    public void gwalletFrequencyCheckStoresTheFrequencyThatOverridesTheDefaultOnTheNextInit() throws Exception {
        // The frequency is in milliseconds: 7,200,000 is two hours.
        body = "message=Gems on sale\nfrequency=7200000\n";
        init();
        fire(alarm(ANotificationManager.INDEX_GWALLET_FRQ).operation);
        assertEquals("/gwallet.txt?store=googleplay&sku=gems_100", request);
        assertEquals(7200000, prefs.getLong(ANotificationManager.SHAREDPREF_KEY_GW_FREQUENCY, 0));
        // The frequency check stores the value and posts no notification, even though the body has
        // a message.
        assertEquals(0, shadowOf(nm).size());

        init();
        // The stored frequency changes only the gwallet interval at the next Init.
        assertEquals(7200000, alarm(ANotificationManager.INDEX_GWALLET).interval);
        assertEquals(ANotificationManager.S3_CHECK_FREQUENCY, alarm(ANotificationManager.INDEX_S3).interval);
    }

    @Test
    public void failedFetchLeavesTheStoredStateAsItWas() throws Exception {
        init();
        // Seeded with 5 so that any overwrite by a failed fetch would show.
        prefs.edit().putLong(ANotificationManager.SHAREDPREF_KEY_LAST_UPDATE, 5)
                .putLong(ANotificationManager.SHAREDPREF_KEY_GW_LAST_UPDATE, 5)
                .putLong(ANotificationManager.SHAREDPREF_KEY_GW_FREQUENCY, 5).commit();
        status = 500;
        // Covers all three checks, relying on their request codes being consecutive.
        for (int index = ANotificationManager.INDEX_S3; index <= ANotificationManager.INDEX_GWALLET_FRQ; index++) {
            fire(alarm(index).operation);
        }
        assertEquals(5, prefs.getLong(ANotificationManager.SHAREDPREF_KEY_LAST_UPDATE, 0));
        assertEquals(5, prefs.getLong(ANotificationManager.SHAREDPREF_KEY_GW_LAST_UPDATE, 0));
        assertEquals(5, prefs.getLong(ANotificationManager.SHAREDPREF_KEY_GW_FREQUENCY, 0));
        assertEquals(0, shadowOf(nm).size());
    }
}
