package com.nordanix.plugins.aunityinstaller.assetbundles;

/**
 * An asset bundle stream that can't be read as one.
 */
public class BadDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public BadDataException(String message) {

		super(message);
	}
}
