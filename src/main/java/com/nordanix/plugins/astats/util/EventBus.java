package com.nordanix.plugins.astats.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Publishes intents to the subscribers whose filter matches. Subscribers are registered under a
 * key, which unsubscribe takes back.
 */
public interface EventBus
{

    interface Subscriber
    {
        void onReceive(Context context, Intent intent);
    }

    EventBus publish(Intent intent);

    EventBus subscribe(Object key, Subscriber subscriber, IntentFilter filter);

    EventBus unsubscribe(Object key);

}
