// Stand-in for China Unicom's carrier billing SDK (com.unicom.dcLoader.Utils), which only the
// carrier ships. It takes no payment: every pay answers unpaid (a failure flag, never 3, 9 or 15)
// later on the UI thread.
package com.unicom.dcLoader;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class Utils {
    private static final String TAG = "dcLoader";
    private static final int FLAG_FAILED = 2;
    private static Utils instance;
    private boolean initialized;

    public interface UnipayPayResultListener {
        void PayResult(String payCode, int flag, String info);
    }

    public static synchronized Utils getInstances() {
        if (instance == null) {
            instance = new Utils();
        }
        return instance;
    }

    public void initSDK(Activity activity, int packageType) {
        initialized = true;
        Log.i(TAG, "initSDK(packageType=" + packageType + ")");
    }

    public void pay(Activity activity, final String payCode, final UnipayPayResultListener listener) {
        final String info = initialized ? "unpaid: no carrier billing in this build" : "unpaid: initSDK not called";
        Log.i(TAG, "pay(" + payCode + "): " + info);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.PayResult(payCode, FLAG_FAILED, info);
            }
        });
    }
}
