// Stand-in for China Telecom's game service tool (cn.play.dserv.CheckTool), which only the carrier
// ships: exit confirms at once (the carrier's dialog is not there), more only logs (no game list).
package cn.play.dserv;

import android.app.Activity;
import android.util.Log;

public class CheckTool {
    private static final String TAG = "CheckTool";

    public static void exit(Activity activity, ExitCallBack callBack) {
        Log.i(TAG, "exit: confirmed");
        callBack.exit();
    }

    public static void more(Activity activity) {
        Log.i(TAG, "more: no game list in this build");
    }
}
