package com.nordanix.plugins.aunityinstaller.assetbundles;

/**
 * A value stored in the asset bundles database that can't be read back.
 */
public class BadDatabaseDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadDatabaseDataException(Throwable cause) {

		super(cause);
	}
}
