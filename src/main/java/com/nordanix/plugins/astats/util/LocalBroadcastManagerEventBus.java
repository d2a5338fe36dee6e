/*
 * Process-wide event bus over the support LocalBroadcastManager: callers publish intents and
 * subscribe a subscriber under a key object. The key-to-subscriber table lives in a State that is
 * replaced under mStateLock on each change. Registering and unregistering receivers with the
 * manager happens outside the lock. Keys and subscribers are held only weakly, so a registration
 * lapses once either is collected, and the adapter then unregisters itself on its next broadcast.
 * getInstance(Context) must be called before the no-argument getInstance is used.
 */
package com.nordanix.plugins.astats.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class LocalBroadcastManagerEventBus implements EventBus
{

    /**
     * Copy-on-write snapshot: subscribe and unsubscribe build a new map and State rather than
     * changing this one, so a map read from an earlier State keeps its entries after the swap.
     */
    private static class State
    {
        public final Map<Object, SubscriberData> subscribers;

        public State()
        {
            this.subscribers = new WeakHashMap<Object, SubscriberData>(); // WeakHashMap is not very thread safe
        }

        private State(Map<Object, SubscriberData> subscribers)
        {
            this.subscribers = subscribers;
        }

        private Map<Object, SubscriberData> cloneSubscribers()
        {
            return new WeakHashMap<Object, SubscriberData>(subscribers);
        }

        public State subscribe(Object key, Subscriber subscriber, BroadcastReceiver receiver)
        {
            Map<Object, SubscriberData> map = cloneSubscribers();
            map.put(key, new SubscriberData(subscriber, receiver));
            return new State(map);
        }

        public State unsubscribe(Object key)
        {
            State out;
            if (subscribers.containsKey(key))
            {
                Map<Object, SubscriberData> map = cloneSubscribers();
                map.remove(key);
                out = new State(map);
            }
            else
            {
                // Returns the same State when the key is absent, sparing a copy.
                out = this;
            }
            return out;
        }
    }

    /**
     * Holds the subscriber weakly, as the map's value would otherwise keep a key that is its own
     * subscriber, or that the subscriber refers to, from being collected.
     */
    private static class SubscriberData
    {
        public final Reference<Subscriber> subscriber;
        public final BroadcastReceiver broadcastReceiver;

        public SubscriberData(Subscriber subscriber, BroadcastReceiver receiver)
        {
            this.subscriber = new WeakReference<Subscriber>(subscriber);
            this.broadcastReceiver = receiver;
        }
    }

    /**
     * Inner rather than static so it can reach doUnsubscribe; this is the object the manager
     * holds, and it keeps key and subscriber only weakly so the registration does not keep them
     * reachable.
     */
    private class SubscriberAdapter extends BroadcastReceiver
    {
        private final XLogger mLog = XLoggerFactory.getXLogger(getClass());
        private final Reference<Object> mKey;
        private final Reference<Subscriber> mSubscriber;

        public SubscriberAdapter(Object key, Subscriber subscriber)
        {
            mKey = new WeakReference<Object>(key);
            mSubscriber = new WeakReference<Subscriber>(subscriber);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Subscriber subscriber = mSubscriber.get();

            // Forwards only while both the key and the subscriber are still reachable.
            if (subscriber != null && mKey.get() != null)
            {
                subscriber.onReceive(context, intent);
            }
            else
            {
                mLog.debug("Key has been garbage collected - release {}", this);
                // Only the manager registration is removed here; the state map is not changed.
                doUnsubscribe(this);
            }
        }
    }

    private static final Object INSTANCE_LOCK = new Object();
    /**
     * Volatile so the double-checked creation below publishes a fully built instance to other
     * threads.
     */
    private static volatile EventBus sInstance;
    private final LocalBroadcastManager mLbm;
    private final Object mStateLock = new Object();
    private State mState;

    private LocalBroadcastManagerEventBus(Context context)
    {
        mLbm = LocalBroadcastManager.getInstance(context);
        mState = new State();
    }

    private void doUnsubscribe(BroadcastReceiver broadcastReceiver)
    {
        mLbm.unregisterReceiver(broadcastReceiver);
    }

    public static EventBus getInstance()
    {
        EventBus eventBus = sInstance;
        if (eventBus == null)
        {
            throw new IllegalStateException("Not configured");
        }
        return eventBus;
    }

    /**
     * Only the first call's context is used; later calls return the existing bus and ignore their
     * context.
     */
    public static EventBus getInstance(Context context)
    {
        Common.require(context != null, "contex == null");
        if (sInstance == null)
        {
            synchronized (INSTANCE_LOCK)
            {
                if (sInstance == null)
                {
                    sInstance = new LocalBroadcastManagerEventBus(context);
                }
            }
        }
        return sInstance;
    }

    @Override
    public EventBus publish(Intent intent)
    {
        // A null intent is ignored; the bus methods return this to allow chaining.
        if (intent != null)
        {
            mLbm.sendBroadcast(intent);
        }
        return this;
    }

    @Override
    public EventBus subscribe(Object key, Subscriber subscriber, IntentFilter filter)
    {
        // Any null argument makes the call a no-op.
        if (key != null && subscriber != null && filter != null)
        {
            BroadcastReceiver receiver;
            synchronized (mStateLock)
            {
                SubscriberData data = mState.subscribers.get(key);
                if (data == null)
                {
                    receiver = new SubscriberAdapter(key, subscriber);
                    mState = mState.subscribe(key, subscriber, receiver);
                }
                else
                {
                    // An existing key keeps its first subscriber and receiver; the new subscriber
                    // is not stored, and the filter is registered for the existing receiver.
                    receiver = data.broadcastReceiver;
                }
            }
            // Done after leaving the lock so the manager call does not run while holding
            // mStateLock.
            mLbm.registerReceiver(receiver, filter);
        }
        return this;
    }

    @Override
    public EventBus unsubscribe(Object key)
    {
        if (key != null)
        {
            Map<Object, SubscriberData> map;
            synchronized (mStateLock)
            {
                // The old map is captured before the swap so the removed entry's receiver can
                // still be looked up and unregistered after the lock is released.
                map = mState.subscribers;
                mState = mState.unsubscribe(key);
            }
            SubscriberData item = map.get(key);
            // Nothing is unregistered when the key was never subscribed or its entry has already
            // been collected.
            if (item != null)
            {
                doUnsubscribe(item.broadcastReceiver);
            }
        }
        return this;
    }

}
