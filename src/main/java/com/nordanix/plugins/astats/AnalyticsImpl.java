package com.nordanix.plugins.astats;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * One analytics service behind {@link Analytics}, such as Kontagent.
 */
public interface AnalyticsImpl
{

    void logEvent(String event, String st1, String st2, String st3, Integer v, Integer l, JSONObject data);

    /**
     * @param activityResumed
     *            true for the first start of the session, false for a restart after the activity
     *            was paused.
     */
    void startSession(boolean activityResumed);

    void stopSession();

    void trackRevenueInUsd(BigDecimal usd, String st1, String st2, String st3, JSONObject data);

}
