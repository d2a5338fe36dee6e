/*
 * Drives the analytics factory through a Robolectric-built launcher activity and checks what
 * reaches the backend by reading the messages logged under the "Kontagent" tag. Each test starts
 * from a set-up activity and an empty log. kontagent() runs the main looper's pending work before
 * reading, so messages from posted tasks count, and clears the log afterwards, so each call sees
 * only new messages. The tests cover session start with and without a key, forwarding of events
 * and revenue with extra data, pause and resume stopping and restarting the session, a test mode
 * read from a file on external storage, and the proxies built by AStatsFactory.
 */
package com.nordanix.plugins.astats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.nordanix.plugins.astats.unity.UnityAStatsFactory;
import com.nordanix.plugins.aunityinstaller.UnityLauncherActivity;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AStatsTest
{
    /**
     * Controller for the launcher activity, kept so the pause test can drive its lifecycle and the
     * session can follow it.
     */
    private ActivityController<UnityLauncherActivity> mGame;

    @Before
    public void launchGame()
    {
        // The game's activity sets UnityPlayer.currentActivity, which UnityAStatsFactory reads.
        mGame = Robolectric.buildActivity(UnityLauncherActivity.class).setup();
        // Cleared after setup so messages logged while the activity was created don't count toward
        // a test.
        ShadowLog.clear();
    }

    /** Everything the Kontagent stand-in logged since the last call. */
    static String kontagent()
    {
        // Runs queued main-looper work first, so messages logged from posted tasks are included.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder out = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Kontagent"))
            out.append(item.msg).append('\n');
        // Clearing makes each call return only what was logged since the previous one, so tests
        // call it once to throw away startup messages.
        ShadowLog.clear();
        return out.toString();
    }

    /**
     * The properties go in as a flat key, value array, here holding only the backend key; the
     * tests pair extraKeys with extraValues by position.
     */
    private static Analytics create(String key, int[] extraKeys, String[] extraValues)
    {
        return UnityAStatsFactory.createAnalytics(new String[] { "ASTATS_KONTAGENT_KEY", key }, false,
                extraKeys, extraValues);
    }

    @Test
    public void createAnalyticsStartsSessionOnlyWithKey() throws Exception
    {
        // The key has spaces around it, and the log is expected to show it trimmed.
        create(" key1 ", new int[] { 50, 0 }, new String[] { "SE", "1" });
        String log = kontagent();
        assertTrue(log, log.contains("startSession(key1, production)"));
        assertTrue(log, log.contains("customEvent(APP_START, "));
        // The caller's country replaces the device's; "jb" is added to each event's data.
        assertTrue(log, log.matches("(?s).*customEvent\\(SESSION_START, .*data=\\{\"country\":\"SE\",\"language\":\"en\",\"jb\":\"1\"\\}.*"));
        // On the first session APP_START has to be logged before SESSION_START.
        assertTrue(log, log.indexOf("APP_START") < log.indexOf("SESSION_START"));

        // A key of only whitespace counts as no key: the returned Analytics still takes calls, but
        // nothing is logged.
        Analytics none = create(" \t", new int[0], new String[0]);
        none.logEvent("E", null, null, null, null, null, null);
        assertEquals("", kontagent());
    }

    @Test
    public void eventsAndRevenueReachKontagent() throws Exception
    {
        Analytics analytics = create("key2", new int[] { 0 }, new String[] { "1" });
        kontagent();
        // The empty st2 and the null l are expected to be left out of the parameters, and the
        // event's own jb of "0" is expected to win over the configured "1".
        analytics.logEvent("LEVEL_UP", "a", "", "c", 3, null, new JSONObject().put("jb", "0").put("k", 1));
        String log = kontagent();
        assertTrue(log, log.startsWith("customEvent(LEVEL_UP, "));
        assertTrue(log, log.contains("st1=a") && log.contains("st3=c") && log.contains("v=3"));
        assertFalse(log, log.contains("st2=") || log.contains("l="));
        assertTrue(log, log.contains("data={\"jb\":\"0\",\"k\":1}"));

        // Revenue is logged as a whole number: 4.995 becomes 499.5 cents and is expected as 500,
        // so the half is rounded up.
        analytics.trackRevenueInUsd(new BigDecimal("4.995"), "IAP", null, null, null);
        log = kontagent();
        assertTrue(log, log.startsWith("revenueTracking(500, "));
        // With no data object passed, the configured jb value alone makes up the data.
        assertTrue(log, log.contains("st1=IAP") && log.contains("data={\"jb\":\"1\"}"));
    }

    @Test
    public void pauseAndResumeStopAndRestartSession()
    {
        Analytics analytics = create("key3", new int[0], new String[0]);
        // Pausing has to log SESSION_STOP while the session is still open, so that event comes
        // before stopSession().
        mGame.pause();
        String log = kontagent();
        assertTrue(log, log.contains("customEvent(SESSION_STOP, "));
        assertTrue(log, log.indexOf("SESSION_STOP") < log.indexOf("stopSession()"));

        mGame.resume();
        log = kontagent();
        assertTrue(log, log.contains("startSession(key3, production)"));
        assertTrue(log, log.contains("customEvent(SESSION_START, "));
        // A resumed session repeats SESSION_START but not APP_START, which marks only the first
        // start.
        assertFalse(log, log.contains("APP_START"));

        // Once the game stops the session, the activity no longer restarts it.
        analytics.stopSession();
        mGame.pause().resume();
        assertFalse(kontagent().contains("startSession(key3"));
    }

    @Test
    public void gludebugTestModeAppliesOnlyWithoutLogCheat() throws Exception
    {
        File gludebug = new File(Environment.getExternalStorageDirectory(), ".gludebug");
        gludebug.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(gludebug))
        {
            w.write("KONTAGENT_MODE=test\n");
        }
        try
        {
            create("key4", new int[0], new String[0]);
            assertTrue(kontagent().contains("startSession(key4, test)"));

            Map<String, String> props = new HashMap<String, String>();
            props.put("ASTATS_KONTAGENT_KEY", "key5");
            new AStatsFactory(mGame.get()).createAnalytics(props, false, false, new HashMap<Integer, String>());
            assertTrue(kontagent().contains("startSession(key5, production)"));
        }
        finally
        {
            gludebug.delete();
        }
    }

    @Test
    public void stopwatchProxyPassesCallsThrough()
    {
        Map<String, String> props = new HashMap<String, String>();
        props.put("ASTATS_KONTAGENT_KEY", "key6");
        Analytics analytics = new AStatsFactory(mGame.get(), 1).createAnalytics(props, false, null,
                new HashMap<Integer, String>());
        analytics.logEvent(null, "s1", null, null, null, 7, null);
        analytics.stopSession();
        String log = kontagent();
        assertTrue(log, log.contains("startSession(key6, production)"));
        assertTrue(log, log.contains("customEvent(s1, {") && log.contains("l=7"));
        assertTrue(log, log.contains("stopSession()"));
    }

    @Test
    public void nullProxyReturnsZeroValues() throws Exception
    {
        Method nullProxy = AStatsFactory.class.getDeclaredMethod("nullProxy", ClassLoader.class, Class.class);
        nullProxy.setAccessible(true);
        AnalyticsImpl impl = (AnalyticsImpl) nullProxy.invoke(null, getClass().getClassLoader(), AnalyticsImpl.class);
        impl.startSession(true);
        impl.logEvent("E", null, null, null, 1, 2, null);

        List<?> list = (List<?>) nullProxy.invoke(null, getClass().getClassLoader(), List.class);
        assertEquals(0, list.size());
        assertFalse(list.isEmpty());
        assertNull(list.get(3));
        assertNull(list.toArray());
    }
}
