/*
 * Checks LocalBroadcastManagerEventBus on the Robolectric application. Subscribers are registered
 * under a key and receive published intents that match their filters. Publishing is followed by
 * running the main looper, so delivery is finished before the lists are checked. One test covers
 * subscribing twice under the same key and unsubscribing. The other shows that a key which is also
 * its own subscriber can still be garbage collected while it is subscribed, so the bus keeps no
 * strong reference that holds it alive.
 */
package com.nordanix.plugins.astats.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcastManagerEventBusTest
{
    private final List<String> mA = new ArrayList<String>();
    private final List<String> mB = new ArrayList<String>();

    /**
     * Adds each received action to the given list, so the test can compare delivery order as a
     * string.
     */
    private static EventBus.Subscriber recorder(final List<String> into)
    {
        return new EventBus.Subscriber()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                into.add(intent.getAction());
            }
        };
    }

    private static void publish(EventBus bus, String action)
    {
        bus.publish(new Intent(action));
        // Delivery does not happen inside publish; running the main looper performs it before the
        // caller checks the lists.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void subscribeByKeyAndUnsubscribe()
    {
        EventBus bus = LocalBroadcastManagerEventBus.getInstance(RuntimeEnvironment.getApplication());
        Object key = new Object();
        EventBus.Subscriber a = recorder(mA), b = recorder(mB);
        bus.subscribe(key, a, new IntentFilter("one"));
        // A second subscribe under the same key adds the filter to the first subscriber.
        bus.subscribe(key, b, new IntentFilter("two"));
        publish(bus, "one");
        publish(bus, "two");
        // "three" matches no filter and is expected to reach no one.
        publish(bus, "three");
        assertEquals("[one, two]", mA.toString());
        assertEquals("[]", mB.toString());

        // Unsubscribing a key that was never used is expected to change nothing.
        bus.unsubscribe(new Object());
        bus.unsubscribe(key);
        publish(bus, "one");
        assertEquals("[one, two]", mA.toString());
    }

    @Test
    public void keyThatIsItsOwnSubscriberIsCollectedWithoutUnsubscribe() throws InterruptedException
    {
        WeakReference<Object> key = subscribeItself(
                LocalBroadcastManagerEventBus.getInstance(RuntimeEnvironment.getApplication()));
        // System.gc() only asks for a collection, so the loop tries up to 50 times, about half a
        // second, before asserting.
        for (int i = 0; i < 50 && key.get() != null; i++)
        {
            System.gc();
            Thread.sleep(10);
        }
        assertNull(key.get());
    }

    /**
     * Kept in its own method so that no local variable in the test keeps the subscriber reachable.
     */
    private static WeakReference<Object> subscribeItself(EventBus bus)
    {
        EventBus.Subscriber subscriber = recorder(new ArrayList<String>());
        bus.subscribe(subscriber, subscriber, new IntentFilter("one"));
        return new WeakReference<Object>(subscriber);
    }
}
