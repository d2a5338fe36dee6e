package com.nordanix.plugins.aunityinstaller.assetbundles;

import java.net.URI;

/**
 * An asset bundle the game loaded from uri, with the version it asked for.
 */
public class CachedAssetBundle {

	public CachedAssetBundle(String name, URI uri, int version) {

		this.name = name;
		this.uri = uri;
		this.version = version;
	}

	public String name() {

		return name;
	}

	public URI uri() {

		return uri;
	}

	public int version() {

		return version;
	}

	private final String name;
	private final URI uri;
	private final int version;
}
