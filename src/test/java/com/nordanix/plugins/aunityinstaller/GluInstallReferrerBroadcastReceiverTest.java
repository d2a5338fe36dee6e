/*
 * Sends the install-referrer broadcast to the Robolectric application and checks which receivers
 * got it, after replacing the application's meta-data with receiver class names. Only keys with
 * the installreferrer prefix are expected to count. An unknown class name and a class with no
 * no-argument constructor must be skipped without stopping delivery to the others. Each receiver
 * adds its class name and the referrer to a static list, which the test clears first and sorts
 * afterwards, because delivery order is not asserted.
 */
package com.nordanix.plugins.aunityinstaller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GluInstallReferrerBroadcastReceiverTest {
    /**
     * Static so that receiver instances created from a class name can reach it.
     */
    static final List<String> received = new ArrayList<>();

    public static class TrackerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getClass() gives the runtime subclass, so this one onReceive serves all three
            // receivers under their own names.
            received.add(getClass().getSimpleName() + " " + intent.getStringExtra("referrer"));
        }
    }

    public static class NoDefaultCtorReceiver extends TrackerReceiver {
        /**
         * Its only constructor takes an argument, so it cannot be created without arguments; it is
         * expected to be absent from the result.
         */
        public NoDefaultCtorReceiver(String unused) {
        }
    }

    public static class OtherReceiver extends TrackerReceiver {
    }

    /** Job 7: the Play Store's referrer broadcast reaches each receiver named in meta-data. */
    @Test
    public void referrerBroadcastReachesEachReceiverNamedInMetaData() throws Exception {
        received.clear();
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString("com.nordanix.plugins.installreferrer.tracker", TrackerReceiver.class.getName());
        metaData.putString("com.nordanix.plugins.installreferrer.missing", "com.example.NotInThisBuild");
        metaData.putString("com.nordanix.plugins.installreferrer.badctor", NoDefaultCtorReceiver.class.getName());
        metaData.putString("com.nordanix.plugins.installreferrer.other", OtherReceiver.class.getName());
        // This key lacks the installreferrer prefix, so OtherReceiver is expected only once, from
        // the .other key.
        metaData.putString("other.meta", OtherReceiver.class.getName());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=test"));
        // Broadcasts are delivered from the main looper, so it is run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        received.sort(null);
        assertEquals(List.of("OtherReceiver utm_source=test", "TrackerReceiver utm_source=test"), received);
    }
}
