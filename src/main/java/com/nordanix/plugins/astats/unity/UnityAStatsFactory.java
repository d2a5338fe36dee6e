/*
 * Static entry point that builds an analytics instance from flat arrays, pairing attribute strings
 * into a map and extra keys with their values by index.
 */
package com.nordanix.plugins.astats.unity;

import com.nordanix.plugins.astats.AStatsFactory;
import com.nordanix.plugins.astats.Analytics;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

public class UnityAStatsFactory
{

    /**
     * Created when the class is first used, so UnityPlayer.currentActivity must already be set at
     * that point.
     */
    private static final AStatsFactory sFactory = new AStatsFactory(UnityPlayer.currentActivity.getApplicationContext());

    public static Analytics createAnalytics(String[] attributes, boolean dev, int[] extraKeys, String[] extraValues)
    {
        Map<Integer, String> extra = new HashMap<Integer, String>();
        // extraValues must be at least as long as extraKeys; a repeated key keeps its last value.
        for (int i = 0, l = extraKeys.length; i < l; ++i)
        {
            extra.put(extraKeys[i], extraValues[i]);
        }
        return sFactory.createAnalytics(toMap(attributes), dev, null, extra);
    }

    private static Map<String, String> toMap(String[] attributes)
    {
        Map<String, String> out = new HashMap<String, String>();
        if (attributes != null )
        {
            int l = attributes.length;
            // Drops a trailing unpaired element: length 5 becomes 4, giving pairs (0,1) and (2,3);
            // a null array yields an empty map.
            l = l - (l % 2);
            for (int i = 0; i < l; i += 2)
            {
                out.put(attributes[i], attributes[i + 1]);
            }
        }
        return out;
    }

}
