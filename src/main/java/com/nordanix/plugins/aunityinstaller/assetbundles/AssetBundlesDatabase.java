package com.nordanix.plugins.aunityinstaller.assetbundles;

import java.util.List;

/**
 * Store of the app version and build tag, the cached asset bundle versions and the unpacked
 * bundles waiting for a fixup.
 */
public interface AssetBundlesDatabase {

	void addFixup(AssetBundleFixup fixup);

	String buildTag();

	void clearFixups();

	void clearVersions();

	void close();

	void deleteFixup(String name);

	void dump();

	List<CachedAssetBundle> getCache(String name) throws BadDatabaseDataException;

	AssetBundleFixup getFixup(String name) throws BadDatabaseDataException;

	void setVersion(String version, String buildTag);

	void updateCache(CachedAssetBundle bundle);

	String version();
}
