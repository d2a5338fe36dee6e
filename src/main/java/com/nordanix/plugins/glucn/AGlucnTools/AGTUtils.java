/*
 * Static helpers that Unity calls for device facts, network and Wi-Fi state, a foreground check, a
 * Wi-Fi settings shortcut, toasts and a modal alert. Most reach the activity through
 * Util.GetGameActivity(), and several getters turn a null result into an empty string. ShowAlert
 * and its dialog listeners share singleAlert, which keeps at most one alert open and is cleared
 * when a button is pressed or the dialog is cancelled.
 */
package com.nordanix.plugins.glucn.AGlucnTools;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.MetaData;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.SIM;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Util;
import com.unity3d.player.UnityPlayer;

import java.util.List;

public class AGTUtils
{
    /**
     * Set on the UI thread once a dialog is shown and reset by both listeners; while it is
     * non-null, ShowAlert does nothing.
     */
    static AlertDialog singleAlert;

    private static Build bd = new Build();

    public static String GetDeviceId()
    {
        String deviceId = SIM.GetDeviceId(Util.GetGameActivity());
        return deviceId == null ? "" : deviceId;
    }

    public static String GetDeviceName()
    {
        // Spaces become underscores, so a model "Model X 2" is returned as "Model_X_2"; other
        // characters are kept.
        return Build.MODEL.replace(' ', '_');
    }

    public static String GetMetaDataValue(String metaDataKey)
    {
        return MetaData.GetValue(Util.GetGameActivity(), metaDataKey);
    }

    public static String GetNetworkStatus()
    {
        ConnectivityManager connManager = (ConnectivityManager) Util.GetGameActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network the result is "", otherwise the platform's type name, such as
        // "WIFI" or "MOBILE".
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.getTypeName();
        }
        else {
            return "";
        }
    }

    public static String GetSimCardType()
    {
        Debug.d("AGTIap.AutoDetectIapSdk: Auto detecting SIM SP...");
        String simType = SIM.GetSPType(Util.GetGameActivity());
        Debug.d("AGTIap.AutoDetectIapSdk: Detected SIM SP: '" + simType + "'.");
        return simType == null ? "" : simType;
    }

    public static boolean GetWifiStatus()
    {
        ConnectivityManager connManager = (ConnectivityManager) Util.GetGameActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks only at the Wi-Fi network, so true means Wi-Fi is connected, not that any network
        // is up; missing Wi-Fi info gives false.
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.isConnected();
    }

    public static void OpenSetting()
    {
        Util.GetGameActivity().startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    public static void ShowAlert(final String gameObject, final String callbackName, final String titleText,
            final String msgText, final String btn1, final String btn2, final String btn3)
    {
        Debug.d("ShowAlert( " + gameObject + ", " + callbackName + ", " + titleText + ", " + msgText + ", " + btn1
                + ", " + btn2 + ", " + btn3 + " )");
        // A call made while an alert is showing is ignored, with no dialog and no callback to
        // Unity.
        if (singleAlert == null) {
            Util.GetGameActivity().runOnUiThread(new Runnable() {
                public void run()
                {
                    // A call made before an earlier one's dialog showed is dropped here.
                    if (AGTUtils.singleAlert != null) {
                        return;
                    }

                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Debug.d("UnitySendMessage " + callbackName + "( " + which + " )");
                            // which is the platform button constant, so Unity gets "-1" for btn1
                            // (BUTTON_POSITIVE), "-2" for btn2 and "-3" for btn3.
                            UnityPlayer.UnitySendMessage(gameObject, callbackName, Integer.toString(which));
                            dialog.dismiss();
                            // Clearing singleAlert lets the next ShowAlert create a dialog.
                            AGTUtils.singleAlert = null;
                        }
                    };

                    final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog)
                        {
                            Debug.d("UnitySendMessage " + callbackName + "( "
                                    + DialogInterface.BUTTON_NEGATIVE + " )");
                            // A cancel reports the same value as btn2, so Unity cannot tell the
                            // two apart.
                            UnityPlayer.UnitySendMessage(gameObject, callbackName,
                                    Integer.toString(DialogInterface.BUTTON_NEGATIVE));
                            AGTUtils.singleAlert = null;
                        }
                    };

                    AlertDialog alert = new AlertDialog.Builder(UnityPlayer.currentActivity).create();

                    alert.setTitle(titleText);
                    alert.setMessage(msgText);
                    alert.setOnCancelListener(cancelListener);

                    // A null or empty label leaves that button out; if all three are left out, the
                    // dialog has no buttons.
                    if (null != btn1 && !btn1.equals("")) {
                        alert.setButton(DialogInterface.BUTTON_POSITIVE, btn1, clickListener);
                    }
                    if (null != btn2 && !btn2.equals("")) {
                        alert.setButton(DialogInterface.BUTTON_NEGATIVE, btn2, clickListener);
                    }
                    if (null != btn3 && !btn3.equals("")) {
                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, btn3, clickListener);
                    }
                    // Not cancelable, so the back key and outside touches do not close it; the
                    // cancel listener fires only if cancel() is called on the dialog.
                    alert.setCancelable(false);
                    alert.show();
                    // Assigned only after show() on the UI thread, so queued calls that run later
                    // see it.
                    AGTUtils.singleAlert = alert;
                }
            });
        }
    }

    public static void ShowInputDialog()
    {
    }

    public static void ShowToastMessage(final String message)
    {
        // The toast is posted through Util.handler rather than shown inline, with the short
        // duration.
        Util.handler.post(new Runnable() {
            public void run()
            {
                Toast.makeText(Util.GetGameActivity(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static String getMacAddress()
    {
        WifiManager wm = (WifiManager) Util.GetGameActivity().getSystemService(Context.WIFI_SERVICE);
        // A null address from the platform becomes "".
        String mac = wm.getConnectionInfo().getMacAddress();
        return mac == null ? "" : mac;
    }

    public static boolean isAppOnForeground()
    {
        ActivityManager activityManager = (ActivityManager) Util.GetGameActivity()
                .getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = Util.GetGameActivity().getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        // A missing process list counts as not in the foreground.
        if (appProcesses == null) {
            return false;
        }
        for (final ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Matches only a process named exactly as the app package with foreground importance;
            // a process named with a suffix such as ":remote" does not count.
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}
