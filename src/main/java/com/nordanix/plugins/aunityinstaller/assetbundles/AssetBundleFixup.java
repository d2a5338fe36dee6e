package com.nordanix.plugins.aunityinstaller.assetbundles;

import java.io.File;
import java.net.URI;

/**
 * An asset bundle unpacked from uri into path, waiting to be moved into the cache.
 */
public class AssetBundleFixup {

	public AssetBundleFixup(String name, URI uri, File path) {

		this.name = name;
		this.uri = uri;
		this.path = path;
	}

	public String name() {

		return name;
	}

	public URI uri() {

		return uri;
	}

	public File path() {

		return path;
	}

	private final String name;
	private final URI uri;
	private final File path;
}
