// Stand-in for the expansion-file downloader library's service base
// (com.google.android.vending.expansion.downloader.impl.DownloaderService), which no registry
// serves. On start it asks Google Play's licence server for the expansion file's address; that
// server's stand-in here always refuses, so the service reports STATE_FAILED_UNLICENSED to its
// client and downloads nothing. Clients talk to it through the Messenger it returns from onBind.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    /** 0 until this instance has asked the licence server: a client then keeps what it shows. */
    private int mState;

    private Messenger mClient;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE:
                    mClient = msg.getData().getParcelable(DownloaderServiceMarshaller.PARAM_MESSENGER);
                    notifyClient();
                    break;
                case DownloaderServiceMarshaller.MSG_REQUEST_CONTINUE_DOWNLOAD:
                    checkLicense();
                    break;
                default:
                    // Pausing and the cellular flag act on a running download, and none ever runs.
                    break;
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        checkLicense();
        return START_NOT_STICKY;
    }

    /**
     * Asks the licence server for the expansion files' addresses. Its stand-in refuses every
     * request, so there is nothing to download.
     */
    private void checkLicense() {
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        notifyClient();
        stopSelf();
    }

    private void notifyClient() {
        if (mClient != null && mState != 0) {
            try {
                mClient.send(Message.obtain(null,
                        DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
}
