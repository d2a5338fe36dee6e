/*
 * Adapts an analytics interface to the static Kontagent SDK calls. The constructor fixes the API
 * key, a test or production mode, per-session data taken from the extra map, and constant
 * per-event data. Every event and revenue call goes through createParams, which turns the string
 * tags and counters into a parameter map. It also merges caller JSON with the constant data into
 * one size-capped "data" value. startSession must run before events are logged, since it starts
 * the SDK session and then logs the session start events; stopSession logs its stop event before
 * ending the session.
 */
package com.nordanix.plugins.astats.kontagent;

import android.content.Context;
import android.text.TextUtils;

import com.nordanix.plugins.astats.AnalyticsImpl;
import com.nordanix.plugins.astats.util.Conversion;
import com.nordanix.plugins.astats.util.Misc;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class Kontagent implements AnalyticsImpl
{

    /**
     * Upper bound, in characters, on the serialized "data" value; longer payloads are replaced by
     * a marker object in validateJsonData.
     */
    private static final int MAX_JSON_DATA_LENGTH = 1250;

    private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
    private final Context mApplicationContext;
    private final String mKey;
    private final String mMode;
    private final Map<String, String> mEventData;
    private final JSONObject mSessionStartData;

    public Kontagent(Context context, String apiKey, boolean isTest, Map<Integer, String> extra)
    {
        mLog.entry(context, apiKey, isTest, extra);

        // Keeps the application context rather than the one passed in, so the instance does not
        // hold on to a shorter-lived context; context and extra must both be non-null or
        // construction fails.
        mApplicationContext = context.getApplicationContext();
        mKey = apiKey;
        mMode = isTest ? "test" : "production";

        // sessionStart data
        mSessionStartData = new JSONObject();
        try
        {
            // Only the exact string "1" under key 40 adds the flag; empty or missing values for
            // the other keys are left out of the session data.
            if ("1".equals(extra.get(40)))
            {
                mSessionStartData.put("glu_device", "1");
            }
            Misc.putIfNotEmpty(mSessionStartData, "country", extra.get(50));
            Misc.putIfNotEmpty(mSessionStartData, "language", extra.get(60));

            Misc.putIfNotEmpty(mSessionStartData, "aid",       extra.get(70));
            Misc.putIfNotEmpty(mSessionStartData, "device_id", extra.get(80));
            Misc.putIfNotEmpty(mSessionStartData, "idfa",      extra.get(90));
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException("Failed to build session start data", e);
        }

        // Constants for all events
        mEventData = new HashMap<String, String>();
        // Entries put here are merged into the data of every event in createParams.
        if ("1".equals(extra.get(0)))
        {
            mEventData.put("jb", "1");
        }
    }

    /**
     * Empty or null tags and null counters are left out; v and l are sent as decimal strings, e.g.
     * v=3 gives "v"="3".
     */
    private Map<String, String> createParams(String st1, String st2, String st3, Integer v, Integer l, JSONObject data)
    {
        Map<String, String> out = new HashMap<String, String>();
        Misc.putIfNotEmpty(out, "st1", st1);
        Misc.putIfNotEmpty(out, "st2", st2);
        Misc.putIfNotEmpty(out, "st3", st3);
        if (v != null)
        {
            out.put("v", String.valueOf(v));
        }
        if (l != null)
        {
            out.put("l", String.valueOf(l));
        }

        try
        {
            // merge extra data
            if (data != null || (! mEventData.isEmpty()))
            {
                // Copies into a new object so merging constants never changes the caller's
                // JSONObject.
                JSONObject userData = new JSONObject();

                if (data != null)
                {
                    Iterator<String> it = data.keys();
                    while (it.hasNext())
                    {
                        String key = it.next();
                        Object val = data.opt(key);
                        if (val != null)
                        {
                            userData.put(key, val);
                        }
                    }
                }

                for (Map.Entry<String, String> e : mEventData.entrySet())
                {
                    // The caller's value wins on a clash; the constant is only logged and dropped.
                    if (userData.has(e.getKey()))
                    {
                        mLog.warn("Conflicting key {} in data", e.getKey());
                    }
                    else
                    {
                        userData.put(e.getKey(), e.getValue());
                    }
                }

                // check for data length
                String dataContent = userData.toString();

                // For example, a merged object serializing to 1300 characters is sent as
                // {"dropped_data":true} instead.
                dataContent = validateJsonData(dataContent);

                out.put("data", dataContent);
            }
        }
        catch (JSONException e)
        {
            throw new RuntimeException("Failed to create JSON data", e);
        }
        return out;
    }

    private void startSessionImpl(boolean addCoreEvents)
    {
        // The SDK session is started before the events below so they are counted inside it.
        com.kontagent.Kontagent.startSession(mKey, mApplicationContext, mMode);

        if(addCoreEvents)
        {
            logEvent("APP_START",     "APP", "APP_START",     null, null, null, null);
        }
        logEvent("SESSION_START", "APP", "SESSION_START", null, null, null, mSessionStartData);
    }

    private String validateJsonData(String dataContent)
    {
        if (dataContent!=null && dataContent.length() > MAX_JSON_DATA_LENGTH)
        {
            mLog.warn("JSON data is too long {} chars (max={}). Data is dropped", dataContent.length(), MAX_JSON_DATA_LENGTH);
            dataContent = "{\"dropped_data\":true}";
        }
        return dataContent;
    }

    @Override
    public void logEvent(String event, String st1, String st2, String st3, Integer v, Integer l, JSONObject data)
    {
        Map<String, String> paramMap = createParams(st1, st2, st3, v, l, data);

        String customEvent = "null";  // better be some event not "null" instead null

        // The name is event when non-empty, otherwise the first non-empty of st3, st2, st1; e.g.
        // event=null, st1="APP", st2="", st3=null yields "APP". If all are empty the literal
        // "null" string is sent.
        if ( TextUtils.isEmpty(event) )
        {
            for ( String p : new String[]{st3,st2,st1} )
            {
                if ( !TextUtils.isEmpty(p) )
                {
                    customEvent = p;
                    break;
                }
            }
        }
        else
        {
            customEvent = event;
        }

        mLog.debug("customEvent({}, {})", customEvent, paramMap);
        com.kontagent.Kontagent.customEvent(customEvent, paramMap);
    }

    @Override
    public void startSession(boolean activityResumed)
    {
        mLog.entry(activityResumed);

        // Only a resumed activity syncs SDK debug output with this logger's debug level, logs
        // APP_START and sends device information; otherwise just SESSION_START is logged.
        if (activityResumed)
        {
            if ( mLog.isDebugEnabled() )
            {
                com.kontagent.Kontagent.enableDebug();
            }
            else
            {
                com.kontagent.Kontagent.disableDebug();
            }
            startSessionImpl(true);
            com.kontagent.Kontagent.sendDeviceInformation(null);
        }
        else
        {
            startSessionImpl(false);
        }
    }

    @Override
    public void stopSession()
    {
        mLog.entry();
        // Logged before the SDK session is stopped so the event still belongs to it.
        logEvent("SESSION_STOP", "APP", "SESSION_STOP", null, null, null, null);
        com.kontagent.Kontagent.stopSession();
    }

    @Override
    public void trackRevenueInUsd(BigDecimal usd, String st1, String st2, String st3, JSONObject data)
    {
        Map<String, String> paramMap = createParams(st1, st2, st3, null, null, data);

        // Rounds half up to whole cents, e.g. 4.995 becomes 500; usd must be non-null, and no v or
        // l counters are sent with revenue.
        int cents = Conversion.usdToCents(usd);
        mLog.debug("revenueTracking({}, {})", cents, paramMap);
        com.kontagent.Kontagent.revenueTracking(cents, paramMap);
    }

}
