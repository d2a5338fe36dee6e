// Stand-in for China Telecom's carrier billing SDK (cn.egame.terminal.paysdk.EgamePay), which only
// the carrier ships. It takes no payment: every pay reports payFailed later on the UI thread.
package cn.egame.terminal.paysdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;

public class EgamePay {
    private static final String TAG = "EgamePay";
    private static final int ERROR_NOT_PAID = -1;
    private static final int ERROR_NOT_INITIALIZED = -2;
    private static Activity initializedActivity;

    public static void init(Activity activity) {
        initializedActivity = activity;
        Log.i(TAG, "init");
    }

    public static void pay(Activity activity, final Map<String, String> params, final EgamePayListener listener) {
        final int errorCode = initializedActivity == null ? ERROR_NOT_INITIALIZED : ERROR_NOT_PAID;
        Log.i(TAG, "pay(" + params + "): unpaid, error " + errorCode);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.payFailed(params, errorCode);
            }
        });
    }
}
