package com.nordanix.plugins.aunityinstaller.assetbundles;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.logging.Logger;

/**
 * Unpacked bundles wait in cachePath/_fixups/<name> until fixup() moves them into cachePath/Shared
 * under a hashed name. The database records both fixups and cache versions.
 */
public class AssetBundlesManager implements Closeable {

	public void addProgressListener(UnpackerProgressListener listener) {
		
		if (listener == null) {
			
			throw new IllegalArgumentException("listener == null");
		}
		
		if (!listeners.contains(listener)) {
			
			listeners.add(listener);
		}
	}

	@Override
	public void close() throws IOException {

		db.close();
	}
	
	public void dumpDB() {

		db.dump();
	}
	
	/**
	 * Updates the cache to contain the given asset bundle and performs
	 * fixups, if necessary.
	 * 
	 * @param uri Asset bundle url
	 * @param version Asset bundle version (0 to ignore version)
	 * @throws BadDatabaseDataException 
	 */
	public void fixup(URI uri, int version) throws BadDatabaseDataException {

		if (uri == null) {

			throw new IllegalArgumentException("uri == null");
		}

		// Compute file name from url
		final String name = fileNameFromURL(uri);
		
		// The cache row is recorded first, so it is kept even when no fixup exists or hashing
		// fails.
		db.updateCache(new CachedAssetBundle(name, uri, version));
		
		final AssetBundleFixup fixup = db.getFixup(name);
		
		if (fixup != null) {
			
			// Compute path to asset bundle in cache
			final File path;
			
			try {
				
				// The directory name is the SHA-1 hex of the file name, plus "@version" when
				// version is not 0.
				path = new File(cacheDirectory(), urlToPath(uri, version));
			}
			catch (UnsupportedEncodingException e) {
				
				log.throwing(this.getClass().getName(), "fixup", e);
				// On a hash failure the fixup stays in the database and on disk.
				return;
			}
			catch (NoSuchAlgorithmException e) {
				
				log.throwing(this.getClass().getName(), "fixup", e);
				return;
			}
			
			// Check if asset bundle is stored in cache
			if (!path.exists()) {
				
				// If a cached copy already exists there, the unpacked copy is discarded rather
				// than replacing it.
				log.fine(String.format("fixup: %s -> %s", fixup.path(), path));

				// Move unpacked asset bundle into cache
				cacheDirectory().mkdirs();
				if (!fixup.path().renameTo(path)) {
					
					// The fixup stays in the database and on disk, so a later fixup can move it.
					log.warning(String.format("Can't move %s to %s", fixup.path(), path));
					return;
				}
			}
			else {
				
				// Remove unpacked asset bundle from disk
				deleteRecursively(fixup.path());
			}
			
			// Delete fixup
			db.deleteFixup(name);
		}
	}

	public void removeProgressListener(UnpackerProgressListener listener) {
		
		if (listener == null) {
			
			throw new IllegalArgumentException("listener == null");
		}
		
		listeners.remove(listener);
	}
	
	/**
	 * Unpacks the given asset bundle file into the fixup directory.
	 * 
	 * @param path The path to the asset bundle file.
	 */
	public void unpack(File path) throws IOException, BadDataException, BadDatabaseDataException {
		
		if (path == null) {
			
			throw new IllegalArgumentException("path == null");
		}
		
		InputStream stream = new FileInputStream(path);
		
		try {
			
			unpack(path.toURI(), stream);
		}
		finally {
			
			try {
				
				stream.close();
			} catch (IOException e) {
				
				log.throwing(this.getClass().getName(), "unpack", e);
			}
		}
	}

	public void unpack(URI uri, InputStream stream) throws IOException, BadDataException, BadDatabaseDataException {
		
		if (uri == null) {
			
			throw new IllegalArgumentException("uri == null");
		}
		
		if (stream == null) {
			
			throw new IllegalArgumentException("stream == null");
		}
		
		log.fine(String.format("unpack(%s, stream)", uri));
		
		// The key is the last url segment before any query. Urls differing only in their directory
		// share one fixup and one set of cache rows.
		final String name = fileNameFromURL(uri);
		
		// Delete existing fixup
		db.deleteFixup(name);

		// Create directory for holding unpacked asset bundle files
		final File path = fixupDirectory(name);

		// Create an empty directory
		deleteRecursively(path);
		path.mkdirs();

		// Unpack asset bundle
		try {
			
			unpacker.unpack(stream, path);

			// Update database
			db.addFixup(new AssetBundleFixup(name, uri, path.getAbsoluteFile()));
		} catch (UnsupportedOperationException e) {

			final String message = String.format("Can't unpack asset bundle %s: %s", uri, e.getMessage());
			
			log.warning(message);
		}
		
		notifyListenersUnpacked();
	}

	/**
	 * Ensures that any downloaded asset bundles match the given version.
	 * 
	 * @param version The new version.
	 * @param buildTag The new build tag (aka binary version).
	 */
	public void validateCache(String version, String buildTag) {

		log.fine(String.format("validateCache(version=%s, buildTag=%s)", version, buildTag));
		
		if (version == null) {

			throw new IllegalArgumentException("version == null");
		}

		if (buildTag == null) {

			throw new IllegalArgumentException("buildTag == null");
		}

		// Check if cached asset bundles needs to be invalidated
		final String appVersion = db.version();
		final String appBuildTag = db.buildTag();
		final boolean versionChanged, buildTagChanged;

		// A version or build tag counts as changed when none is stored.
		versionChanged = !version.equals(appVersion);
		buildTagChanged = !buildTag.equals(appBuildTag);

		// A version change deletes the whole cache and its rows. A build-tag-only change deletes
		// just the fixups. Either way the new pair is saved, so repeating the call with the same
		// values does nothing.
		boolean invalidateCachedAssetBundles = versionChanged || buildTagChanged;

		// Check if new binary?
		if (invalidateCachedAssetBundles) {

			// Clear asset bundle fixup database
			db.clearFixups();

			// Invalidate complete cache?
			if (versionChanged) {
				
				log.finest("Invalidate cache");
				
				// Delete all cached asset bundles
				log.finest(String.format("Delete %s", cachePath));
				deleteRecursively(cachePath);
				
				// Remove all entries from cache database
				db.clearVersions();

			} else {
				log.finest("Invalidate fixups");
				
				// Remove fixup storage
				final File dir = fixupDirectory();
				
				log.finest(String.format("Delete %s", dir));
				deleteRecursively(dir);
			}

			// Write new version
			db.setVersion(version, buildTag);
		}
	}

	/**
	 * Returns true when the bundle is cached, or when it has a fixup for the same url whose
	 * directory exists. A fixup with another url or a missing directory is deleted and false is
	 * returned.
	 */
	public boolean validateFixup(URI uri) throws BadDatabaseDataException {
		
		boolean valid = true;
		
		if (uri == null) {
			
			throw new IllegalArgumentException("uri == null");
		}
		
		final String name = fileNameFromURL(uri);
		final AssetBundleFixup fixup = db.getFixup(name);
		
		// When already cached, any leftover fixup is removed and true is returned.
		if (isCached(name)) {
			
			log.finest("Cached");
			
			if (fixup != null) {
				
				db.deleteFixup(name);
				
				deleteRecursively(fixup.path());
			}
		}
		else if (fixup != null) {
			
			if (compareURIs(uri, fixup.uri()) != 0 || !fixup.path().isDirectory()) {
				
				log.finest("Fixup is invalid - deleting");
				
				db.deleteFixup(name);
				
				deleteRecursively(fixup.path());
				
				valid = false;
			}
			else {
				
				log.finest("Fixup is valid");
			}
		}
		else {
			
			valid = false;
		}
		
		return valid;
	}
	
	// -- Implementation

	public AssetBundlesManager(Context context, File cachePath) {

		if (context == null) {

			throw new IllegalArgumentException("context == null");
		}

		if (cachePath == null) {

			throw new IllegalArgumentException("cachePath == null");
		}

		this.log = Logger.getLogger(this.getClass().getName());
		log.finest(String.format("AssetBundlesManager(context, %s)", cachePath.getAbsolutePath()));
		
		this.db = new AssetBundlesDatabaseImpl(context);
		this.cachePath = cachePath;
		this.unpacker = new AssetBundleUnpacker();
		this.listeners = new ArrayList<UnpackerProgressListener>();
		
		// Unpacker progress is forwarded to this manager's listeners with this manager as the
		// sender.
		unpacker.addProgressListener(new UnpackerProgressListener() {

			@Override
			public void onAssetBundleProgressUpdate(Object sender,
					float progress) {
				
				notifyListenersProgressUpdate(progress);
			}

			@Override
			public void onAssetBundleUnpacked(Object sender) {

				notifyListenersUnpacked();
			}
		});
	}

	private File cacheDirectory() {

		return new File(cachePath, "Shared");
	}

	private int compareURIs(URI uri1, URI uri2) {

		return normalize(uri1).compareTo(normalize(uri2));
	}

	/**
	 * Deletes depth-first because File.delete fails on a non-empty directory. Failed deletes are
	 * ignored.
	 */
	private static void deleteRecursively(File path) {

		// Is it a directory?
		if (path.isDirectory()) {

			// Delete all children
			File[] files = path.listFiles();
			for (File file : files) {

				deleteRecursively(file);
			}
		}

		// Delete myself
		path.delete();
	}

	private static String fileNameFromURL(URI url) {

		final String path = url.toString();
		final int queryIndex = path.indexOf('?');
		final int end = queryIndex >= 0 ? queryIndex : path.length();
		final int start = path.lastIndexOf('/', end - 1) + 1;
		return path.substring(start, end);
	}

	private File fixupDirectory() {
		
		return new File(cachePath, "_fixups");
	}
	
	private File fixupDirectory(String name) {

		return new File(fixupDirectory(), name);
	}

	/**
	 * True once any recorded url for fileName has its cache directory present. A hash failure
	 * stops the search and reports not cached.
	 */
	private boolean isCached(String fileName) throws BadDatabaseDataException {
		
		log.finest(String.format("isCached(%s)", fileName));
		
		boolean cached = false;
		final List<CachedAssetBundle> cache = db.getCache(fileName);

		checkCache: for (final CachedAssetBundle info : cache) {
			
			String path = null;
			
			try {
				
				path = urlToPath(info.uri(), info.version());
			} catch (UnsupportedEncodingException e) {
				
				log.throwing(this.getClass().getName(), "isCached", e);
				break checkCache;
			} catch (NoSuchAlgorithmException e) {

				log.throwing(this.getClass().getName(), "isCached", e);
				break checkCache;
			}
			
			final File path_ = new File(cacheDirectory(), path);
			final boolean exists = path_.isDirectory();
			
			log.finest(String.format("Check %s at %s -> exists=%s", info.uri(), path_, exists));

			if (exists) {

				cached = true;
				break checkCache;
			}
		}

		return cached;
	}

	/**
	 * Returns the uri unchanged if the collapsed string does not parse.
	 */
	private URI normalize(URI uri) {

		final String path = uri.toString();

		try {

			uri = new URI(path.replace("///", "/"));
		} catch (URISyntaxException e) {

			log.throwing(this.getClass().getName(), "normalize", e);
		}
		
		return uri;
	}

	private void notifyListenersProgressUpdate(final float progress) {

		for (UnpackerProgressListener listener: listeners) {
			
			listener.onAssetBundleProgressUpdate(this, progress);
		}
	}
	
	private void notifyListenersUnpacked() {

		for (UnpackerProgressListener listener: listeners) {
			
			listener.onAssetBundleUnpacked(this);
		}
	}
	
	private static byte[] sha1Sum(byte[] data) throws NoSuchAlgorithmException {

		MessageDigest sha1 = MessageDigest.getInstance("SHA-1");

		return sha1.digest(data);
	}

	/**
	 * For example, "b.unity3d" with version 3 hashes "b.unity3d@3", giving 40 lowercase hex
	 * characters. Only the file name enters the hash, so urls sharing a last segment and version
	 * map to one path.
	 */
	private static String urlToPath(URI url, int version) throws UnsupportedEncodingException, NoSuchAlgorithmException {

		final String name = fileNameFromURL(url);
		final String path = version != 0 ? name + String.format("@%d", version) : name;
		final byte[] bytes = sha1Sum(path.getBytes("UTF-8"));

		Formatter formatter = new Formatter();

		try {

			for (byte b : bytes) {

				// Formatter widens a negative byte by 256, so -1 prints as "ff" and every byte
				// takes exactly two characters.
				formatter.format("%02x", b);
			}

			return formatter.toString();
		} finally {

			formatter.close();
		}
	}

	private final AssetBundlesDatabase db;
	private final AssetBundleUnpacker unpacker;
	private final File cachePath;
	private final Logger log;
	private final List<UnpackerProgressListener> listeners;
	
}
