package com.google.android.vending.expansion.downloader_impl;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * The download service for the game's expansion (OBB) file, started by
 * {@link DownloaderActivity} when the file is missing.
 */
public class GDownloaderService extends DownloaderService {
}
