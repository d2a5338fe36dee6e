// Stand-in for the expansion-file downloader library's service interface
// (com.google.android.vending.expansion.downloader.IDownloaderService), which no registry serves.
// A client gets it from DownloaderServiceMarshaller.CreateProxy; each call goes to the service
// as a Message.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
    int FLAGS_DOWNLOAD_OVER_CELLULAR = 1;

    void requestPauseDownload();

    void requestContinueDownload();

    void setDownloadFlags(int flags);

    void onClientUpdated(Messenger clientMessenger);
}
