/*
 * Bridges Unity script calls to a single in-app purchase backend and reports results back to Unity
 * by messages. Init picks an SDK name from a strategy string, gets a GlucnIapBase from
 * GlucnIapManager, and registers a listener that turns purchase results and exit confirmations
 * into Unity messages. It then either initializes the backend or asks Unity for extra data, which
 * comes back through SetExtraIapData and starts initialization. All state is static: the backend
 * in iap, its reported name in runtimeIapSdk, and the initCalled guard, and the other calls use
 * iap, so Init has to have succeeded first.
 */
package com.nordanix.plugins.glucn.AGlucnTools;

import android.app.Activity;
import android.os.Handler;

import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapBase;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.GlucnIapManager;
import com.nordanix.plugins.glucn.AGlucnTools.IAP.IGlucnIapListener;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Constants;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.Debug;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.SDK;
import com.nordanix.plugins.glucn.AGlucnTools.Utils.StringUtils;
import com.unity3d.player.UnityPlayer;

public class AGTIap {
    private static final String IAP_STRATEGY_AUTODETECT = "autodetect";

    private static final String IAP_STRATEGY_SPECIFIED = "specified";

    private static GlucnIapBase iap;

    private static String runtimeIapSdk;

    /**
     * Runnables posted here run on the main looper of the Unity activity that is current when the
     * class is first loaded, so UnityPlayer.currentActivity has to be set before any member of
     * this class is touched.
     */
    private static final Handler handler = new Handler(AGTIap.GetGameActivity().getMainLooper());

    /**
     * Set by the first Init call before any check runs, so only that call does work; later calls
     * return true at once, whatever the first one returned.
     */
    private static boolean initCalled = false;

    public static void BuyProduct(final String productId, final String productName, final String packedParams)
    {
        // Params are split on ';' before anything is posted; a null split result means no purchase
        // is started.
        final String[] unpackedParams = StringUtils.UnpackParamsString(packedParams, ";", false);
        if (unpackedParams == null) {
            Debug.w("AGTIap.BuyProduct: unpackedParams is null.");
            return;
        }

        // The purchase runs later on the main thread and reads iap only then, so Init must have
        // assigned it by that time.
        handler.post(new Runnable() {
            @Override
            public void run() {
                iap.BuyProduct(AGTIap.GetGameActivity(), productId, productName, unpackedParams);
            }
        });
    }

    //================================
    // Util
    //================================

    private static Activity GetGameActivity()
    {
        return UnityPlayer.currentActivity;
    }

    //================================
    // Get Stuff
    //================================

    public static String GetRuntimeIapSdk()
    {
        return runtimeIapSdk;
    }

    //================================
    // Init IAP
    //================================

    public static boolean Init(String strategyString, final String specifiedSdk, String applicationId)
    {
        if (initCalled) {
            Debug.d("AGTIap.Init: Already inited, skipping.");
            return true;
        }
        initCalled = true;

        if (strategyString == null || specifiedSdk == null) {
            Debug.e("AGTIap.Init: Argument null.");
            return false;
        }

        if (GetGameActivity() == null) {
            Debug.e("AGTIap.Init: Game activity is null.");
            return false;
        }

        // strategizing...
        int iapStrategy;
        // "specified" uses specifiedSdk as given and "autodetect" asks SDK.AutoDetectIapSdk with
        // the activity; equals is case-sensitive, and any other string throws instead of returning
        // false.
        if (strategyString.equals(IAP_STRATEGY_SPECIFIED)) {
            iapStrategy = 0;
        } else if (strategyString.equals(IAP_STRATEGY_AUTODETECT)) {
            iapStrategy = 1;
        } else {
            throw new RuntimeException("AGTIap.Init: Unrecognized IAP strategy. This should never get hit.");
        }

        String decidedSdk;
        switch (iapStrategy) {
            case 0:
                decidedSdk = specifiedSdk;
                break;
            case 1:
                decidedSdk = SDK.AutoDetectIapSdk(GetGameActivity());
                break;
            default:
                throw new RuntimeException("AGTIap.Init: Inapt switch branch. This should never get hit.");
        }

        // A null or empty chosen name throws rather than returning false.
        if (StringUtils.IsNullOrEmpty(decidedSdk)) {
            throw new RuntimeException("AGTIap.Init: Decided IAP SDK is null.");
        }

        iap = GlucnIapManager.CreateInstance(decidedSdk);
        if (iap == null) {
            Debug.e("AGTIap.Init: Failed instantiating IAP instance. Decided sdk = '" + decidedSdk + "'.");
            return false;
        }

        // runtimeIapSdk holds the name the backend reports, not decidedSdk; it is what
        // GetRuntimeIapSdk returns and what OnIapInitialized carries.
        runtimeIapSdk = iap.GetSdkName();
        if (StringUtils.IsNullOrEmpty(runtimeIapSdk)) {
            Debug.e("AGTIap.Init: Failed tp get runtime IAP SDK's name.");
            return false;
        }

        // register iap listener
        GlucnIapManager.RegisterIapListener(
                new IGlucnIapListener() {
                    @Override
                    public void OnPurchaseResult(int resultcode, String message) {
                        // A null message becomes "" before packing, so the packed string has both
                        // fields.
                        AGTIap.UnityOnBuyCompleteCallback(resultcode, message == null ? "" : message);
                    }

                    @Override
                    public void OnSdkExitConfirmed() {
                        AGTIap.UnityOnSdkExitConfirmedCallback();
                    }
                }
        );

        // actually init iap or do some other stuff first
        if (!iap.IsSdkRequiresExtraData()) {
            // Backends that need no extra data start now; the others send OnAquireExtraIapData
            // with decidedSdk and wait for Unity to answer through SetExtraIapData.
            InitializeIAP();
        } else {
            UnityOnAquireExtraIapDataCallback(decidedSdk);
        }

        // true means setup passed; the backend's own Init runs later on the main thread, and its
        // success shows only as the OnIapInitialized message.
        return true;
    }

    /**
     * Posts iap.Init to the main thread and sends OnIapInitialized with runtimeIapSdk only if it
     * returns without throwing; an exception is logged and Unity gets no message.
     */
    private static void InitializeIAP()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    iap.Init(AGTIap.GetGameActivity());
                    UnityOnIapInitializedCallback(runtimeIapSdk);
                } catch (Exception e) {
                    Debug.e("AGTIap.Init: Exception caught.");
                    Debug.e("AGTIap.Init: Detail: " + e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    //================================
    // Messaging
    //================================

    public static void SdkExitGame()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                iap.SdkExitGame(GetGameActivity());
            }
        });
    }

    /**
     * Unlike the posted calls, this and SdkIsSoundEnabled query iap directly on the calling
     * thread.
     */
    public static boolean SdkIsExitSupported()
    {
        return iap.SdkIsExitSupported();
    }

    public static boolean SdkIsSoundEnabled()
    {
        return iap.SdkIsSoundEnabled();
    }

    public static void SdkViewMoreGame()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                iap.SdkViewMoreGame(GetGameActivity());
            }
        });
    }

    /**
     * Unity's answer to OnAquireExtraIapData: applies name/value pairs to iap via SetExtra, then
     * starts initialization.
     */
    public static void SetExtraIapData(final String dataPackedString)
    {
        if (StringUtils.IsNullOrEmpty(dataPackedString)) {
            Debug.w("AGTIap.SetExtraIapData: Incoming packedParams is null or empty.");
            Debug.w("AGTIap.SetExtraIapData: Do nothing and return.");
            return;
        }

        if (iap == null) {
            Debug.w("AGTIap.SetExtraIapData: iap is null, this may due to that AGTIap.Init was not successful or has not been called.");
            Debug.w("AGTIap.SetExtraIapData: Do nothing and return.");
            return;
        }

        // The outer split passes true as its last argument; each piece is then split again with
        // false and must give exactly two parts, a name and a value.
        String[] paramStrings = StringUtils.UnpackParamsString(dataPackedString, ";", true);
        if (paramStrings == null || paramStrings.length == 0) {
            Debug.w("AGTIap.SetExtraIapData: Could not resolve packed params string '" + dataPackedString + "'.");
            Debug.w("AGTIap.SetExtraIapData: Do nothing and return.");
            return;
        }

        String[] pair;
        String pairName;
        String pairValue;
        for (String string : paramStrings) {
            pair = StringUtils.UnpackParamsString(string, ";", false);
            // A bad piece ends the method without InitializeIAP, but earlier pairs already went to
            // SetExtra: with three pieces where the second splits into one part, the first pair is
            // applied, the third is not, and the backend stays uninitialized.
            if (pair == null || pair.length != 2) {
                Debug.w("AGTIap.SetExtraIapData: Could not resolve param string '" + string + "'.");
                Debug.w("AGTIap.SetExtraIapData: iap will not be initialized.");
                return;
            }

            pairName = pair[0];
            pairValue = pair[1];

            iap.SetExtra(pairName, pairValue);
        }

        InitializeIAP();
    }

    private static void UnityOnAquireExtraIapDataCallback(final String sdkStr)
    {
        if (StringUtils.IsNullOrEmpty(sdkStr)) {
            Debug.e("AGTIap.UnityOnAquireExtraIapDataCallback: sdk is null or empty.");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Debug.d("AGTIap.UnityOnAquireExtraIapDataCallback: Calling Unity OnAquireExtraIapData callback.");
                UnityPlayer.UnitySendMessage(Constants.UnityCallbackGameObjectName, "OnAquireExtraIapData", sdkStr);
            }
        });
    }

    private static void UnityOnBuyCompleteCallback(final int resultCode, final String message)
    {
        // The result code is turned to text and packed with the message into one ';'-separated
        // string for OnBuyComplete.
        final String packedParamsString = StringUtils.PackParamsString(new String[] { String.valueOf(resultCode), message }, ";", false);
        if (packedParamsString == null) {
            Debug.e("AGTIap.UnityOnBuyCompleteCallback: packedParamsString is null.");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Debug.d("AGTIap.UnityOnBuyCompleteCallback: Calling Unity OnBuyComplete callback.");
                UnityPlayer.UnitySendMessage(Constants.UnityCallbackGameObjectName, "OnBuyComplete", packedParamsString);
            }
        });
    }

    private static void UnityOnIapInitializedCallback(final String sdkStr)
    {
        if (StringUtils.IsNullOrEmpty(sdkStr)) {
            Debug.e("AGTIap.UnityOnIapInitializedCallback: sdk is null or empty.");
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Debug.d("AGTIap.UnityOnIapInitializedCallback: Calling Unity OnIapInitialized callback.");
                UnityPlayer.UnitySendMessage(Constants.UnityCallbackGameObjectName, "OnIapInitialized", sdkStr);
            }
        });
    }

    private static void UnityOnSdkExitConfirmedCallback()
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Debug.d("AGTIap.UnityOnBuyCompleteCallback: Calling Unity OnSdkExitConfirmed callback.");
                // OnSdkExitConfirmed is sent with a null message argument.
                UnityPlayer.UnitySendMessage(Constants.UnityCallbackGameObjectName, "OnSdkExitConfirmed", null);
            }
        });
    }
}
