package com.nordanix.plugins.astats;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.nordanix.plugins.astats.util.EventBus;

import java.math.BigDecimal;
import java.util.List;

import org.json.JSONObject;

/**
 * The object handed to the game. Each call is passed to every service. The session follows the
 * activity: it stops on ON_PAUSE and starts again on the ON_RESUME after it.
 */
public class Analytics implements EventBus.Subscriber
{

    private static final String ON_PAUSE = "com.nordanix.plugins.aunityinstaller.ON_PAUSE";
    private static final String ON_RESUME = "com.nordanix.plugins.aunityinstaller.ON_RESUME";

    private final List<AnalyticsImpl> mImpls;
    private final EventBus mEventBus;
    private boolean mPaused;

    public Analytics(List<AnalyticsImpl> impls, EventBus eventBus)
    {
        mImpls = impls;
        mEventBus = eventBus;
        IntentFilter filter = new IntentFilter(ON_PAUSE);
        filter.addAction(ON_RESUME);
        mEventBus.subscribe(this, this, filter);
    }

    public void startSession()
    {
        for (AnalyticsImpl impl : mImpls)
            impl.startSession(true);
    }

    public void logEvent(String event, String st1, String st2, String st3, Integer v, Integer l, JSONObject data)
    {
        for (AnalyticsImpl impl : mImpls)
            impl.logEvent(event, st1, st2, st3, v, l, data);
    }

    public void trackRevenueInUsd(BigDecimal usd, String st1, String st2, String st3, JSONObject data)
    {
        for (AnalyticsImpl impl : mImpls)
            impl.trackRevenueInUsd(usd, st1, st2, st3, data);
    }

    /**
     * ON_PAUSE stops each service's session. The ON_RESUME after it starts them again with
     * startSession(false), and any other ON_RESUME is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (ON_PAUSE.equals(intent.getAction()))
        {
            if (!mPaused)
            {
                mPaused = true;
                for (AnalyticsImpl impl : mImpls)
                    impl.stopSession();
            }
        }
        else if (mPaused)
        {
            mPaused = false;
            for (AnalyticsImpl impl : mImpls)
                impl.startSession(false);
        }
    }

    /**
     * Ends the session for good: the activity broadcasts no longer restart it.
     */
    public void stopSession()
    {
        mEventBus.unsubscribe(this);
        for (AnalyticsImpl impl : mImpls)
            impl.stopSession();
    }

}
