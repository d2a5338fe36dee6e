package com.nordanix.plugins.astats;

import android.content.Context;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The analytics data map, keyed as Kontagent reads it: 50 country, 60 language, 70 Android ID.
 */
public class AnalyticsData
{

    /**
     * Returns a new mutable map with the values the app itself knows: the device's country,
     * language and Android ID.
     */
    public static Map<Integer, String> buildDefault(Context context)
    {
        Locale locale = Locale.getDefault();
        Map<Integer, String> out = new HashMap<Integer, String>();
        out.put(50, locale.getCountry());
        out.put(60, locale.getLanguage());
        out.put(70, Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        return out;
    }

}
