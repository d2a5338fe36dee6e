// Stand-in for the Alipay payment SDK, which only Alipay ships. It takes no payment: every pay
// answers unpaid through the caller's callback, later on the UI thread.
package com.alipay.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AliPay {
    private static final String TAG = "AliPay";

    public interface PayCallback {
        void OnPayResult(boolean paid, String info);
    }

    public static void pay(Activity activity, final String orderInfo, final PayCallback callback) {
        Log.i(TAG, "pay(" + orderInfo + "): unpaid");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.OnPayResult(false, "unpaid: no Alipay in this build");
            }
        });
    }
}
