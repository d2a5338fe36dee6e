// Stand-in for the expansion-file downloader library's progress record
// (com.google.android.vending.expansion.downloader.DownloadProgressInfo), which no registry serves.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
    public long mOverallTotal;
    public long mOverallProgress;
    /** milliseconds */
    public long mTimeRemaining;
    /** bytes per millisecond */
    public float mCurrentSpeed;
}
