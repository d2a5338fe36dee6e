package com.nordanix.plugins.aunityinstaller.assetbundles;

/**
 * Told of the progress of an asset bundle being unpacked, and of each bundle done.
 */
public interface UnpackerProgressListener {

	void onAssetBundleProgressUpdate(Object sender, float progress);

	void onAssetBundleUnpacked(Object sender);
}
