/*
 * JSON and map put helpers that skip null or empty values and turn JSONException into an unchecked
 * IllegalArgumentException.
 */
package com.nordanix.plugins.astats.util;

import android.text.TextUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Misc
{
    public static void put(JSONObject obj, String key, Object val)
    {
        try
        {
            obj.put(key, val);
        }
        catch (JSONException e)
        {
            throw new IllegalArgumentException("val", e);
        }
    }

    public static void putIf(JSONObject obj, boolean condition, String key, Object val)
    {
        if (condition)
        {
            put(obj, key, val);
        }
    }

    public static void putIfNotEmpty(Map<String, String> out, String key, String value)
    {
        // Both null and "" are skipped.
        if (!TextUtils.isEmpty(value))
        {
            out.put(key, value);
        }
    }

    public static void putIfNotEmpty(JSONObject obj, String key, Integer val)
    {
        // Only null is skipped, so 0 is still put.
        putIf(obj, val != null, key, val);
    }

    public static void putIfNotEmpty(JSONObject obj, String key, String val)
    {
        // Unlike the Integer overload, an empty string is skipped as well as null.
        putIf(obj, !TextUtils.isEmpty(val), key, val);
    }

}
