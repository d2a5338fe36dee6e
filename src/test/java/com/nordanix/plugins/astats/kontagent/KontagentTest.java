/*
 * Calls Kontagent directly on a session that is already started and checks the last message it
 * logged. The tests cover how the event name is chosen from the name and subtype fields, and how
 * data over the size limit is replaced.
 */
package com.nordanix.plugins.astats.kontagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KontagentTest
{
    private Kontagent mKontagent;

    @Before
    public void startSession()
    {
        mKontagent = new Kontagent(RuntimeEnvironment.getApplication(), "k", false,
                new HashMap<Integer, String>());
        // The session is started before each test and the log is cleared, so lastCall() only sees
        // the test's own calls.
        mKontagent.startSession(true);
        ShadowLog.clear();
    }

    private String lastCall()
    {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Kontagent");
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void eventNameFallsBackToLastNonEmptyField()
    {
        // Name null and subtypes a, b, "": the empty third subtype is passed over, so b is used.
        // When no field is non-empty the name is null and no parameters are logged.
        mKontagent.logEvent(null, "a", "b", "", null, null, null);
        assertTrue(lastCall().startsWith("customEvent(b, "));
        mKontagent.logEvent("", "a", null, null, null, null, null);
        assertTrue(lastCall().startsWith("customEvent(a, "));
        mKontagent.logEvent(null, "", null, "", null, null, null);
        assertEquals("customEvent(null, {})", lastCall());
    }

    @Test
    public void dataOverLimitIsDropped() throws Exception
    {
        // {"k":"..."} is 8 characters plus the value.
        mKontagent.logEvent("E", null, null, null, null, null, new JSONObject().put("k", "x".repeat(1242)));
        assertTrue(lastCall().contains("data={\"k\":\"xxx"));
        // At 1243 characters the JSON is 1251 long, one over the 1250 the first call reaches. The
        // whole object is then replaced by a dropped_data marker.
        mKontagent.logEvent("E", null, null, null, null, null, new JSONObject().put("k", "x".repeat(1243)));
        assertEquals("customEvent(E, {data={\"dropped_data\":true}})", lastCall());
    }
}
