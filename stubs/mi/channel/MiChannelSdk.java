// Stand-in for the payment SDK of the `mi` store channel, which the channel hands only to its
// partners. It keeps the activity given at init and answers every payment through the caller's
// listener: an error before init or without a product, else unpaid, since no channel takes money.
package mi.channel;

import android.app.Activity;

public class MiChannelSdk {
    public static final int PAY_PAID = 0;
    public static final int PAY_UNPAID = 1;
    public static final int PAY_ERROR = 2;

    public interface PayListener {
        void onPayResult(int code);
    }

    private static Activity activity;

    public static void init(Activity gameActivity) {
        activity = gameActivity;
    }

    public static void pay(String productId, PayListener listener) {
        boolean ready = activity != null && productId != null && productId.length() > 0;
        listener.onPayResult(ready ? PAY_UNPAID : PAY_ERROR);
    }
}
