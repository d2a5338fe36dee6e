/*
 * Keeps asset bundle bookkeeping in a SQLite database with three tables. The versions table holds
 * a name, url and version per cached bundle, the fixups table holds one unpacked-bundle record per
 * name, and the properties table holds named string values for the app version and build tag. The
 * constructor opens the database writable through OpenHelper, which creates the tables on first
 * open, and every method then works on that one connection until close. Query methods close their
 * cursors in finally blocks.
 */
package com.nordanix.plugins.aunityinstaller.assetbundles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public class AssetBundlesDatabaseImpl implements AssetBundlesDatabase {

	public AssetBundlesDatabaseImpl(Context context) {

		db = (new OpenHelper(context)).getWritableDatabase();
		log = Logger.getLogger(this.getClass().getName());
	}

	@Override
	public void addFixup(AssetBundleFixup fixup) {

		// The name column of fixups is UNIQUE, so inserting a second fixup with an existing name
		// adds no row; SQLiteDatabase.insert reports that conflict by returning -1 rather than
		// throwing, so an old row must be removed with deleteFixup first.
		final String name = fixup.name();
		final String url = fixup.uri().toString();
		final String path = fixup.path().toString();

		log.finest(String.format("addFixup(name=%s, url=%s, path=%s)", name, url, path));

		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("url", url);
		values.put("path", path);
		
		db.insert(FIXUPS_TABLE, null, values);
	}

	@Override
	public String buildTag() {
		
		// Returns null when no build tag row exists; only the first row of the cursor is read.
		String buildTag = null;

		Cursor cursor = db.query(PROPERTIES_TABLE, new String[] { "value" }, "name = ?",
			new String[] { APP_BUILD_TAG_NAME }, null, null, "1");

		try {

			if (cursor.moveToNext()) {

				buildTag = cursor.getString(0);
			}

			log.finest(String.format("propertiesBuildTag() -> %s", buildTag));
		} finally {

			cursor.close();
		}

		return buildTag;
	}

	@Override
	public void clearFixups() {

		log.finest(String.format("clearFixups()"));

		// A null where clause removes every row of the table.
		db.delete(FIXUPS_TABLE, null, null);
	}

	@Override
	public void clearVersions() {

		log.finest(String.format("clearVersions()"));

		db.delete(VERSIONS_TABLE, null, null);
	}

	@Override
	public void close() {

		log.finest("close");

		db.close();
	}

	@Override
	public void deleteFixup(String name) {

		log.finest(String.format("deleteFixup(name=%s)", name));

		// Deleting a name that has no row changes nothing.
		db.delete(FIXUPS_TABLE, "name = ?", new String[] { name });
	}

	@Override
	public void dump() {

		log.finest("======= >> dump =======");

		dumpTable(PROPERTIES_TABLE);
		dumpTable(VERSIONS_TABLE);
		dumpTable(FIXUPS_TABLE);

		log.finest("======= << dump =======");
	}

	@Override
	public List<CachedAssetBundle> getCache(String name) throws BadDatabaseDataException {

		log.finest(String.format("getCache(name=%s)", name));

		// Several rows can share a name with different urls, since name is not unique in versions.
		// All of them are returned, and an empty list means none.
		List<CachedAssetBundle> assetBundles = new ArrayList<CachedAssetBundle>();

		Cursor cursor = db.query(VERSIONS_TABLE, new String[] { "name", "version", "url" }, "name = ?", new String[] {
			name }, null, null, null);

		try {

			while (cursor.moveToNext()) {

				try {

					URI uri = new URI(cursor.getString(2));

					assetBundles.add(new CachedAssetBundle(cursor.getString(0), uri, cursor.getInt(1)));
				} catch (URISyntaxException e) {

					// A stored url that no longer parses aborts the whole lookup, and the cursor
					// is still closed by finally.
					throw new BadDatabaseDataException(e);
				}
			}
		} finally {

			cursor.close();
		}

		return assetBundles;
	}

	@Override
	public AssetBundleFixup getFixup(String name) throws BadDatabaseDataException {

		log.finest(String.format("getFixup(%s)", name));

		// Stays null when no row matches, which means there is no fixup for that name.
		AssetBundleFixup fixup = null;
		
		Cursor cursor = db.query(FIXUPS_TABLE, new String[] { "url", "path" }, "name = ?", new String[] { name }, null,
			null, null, "1");

		try {
			
			if (cursor.moveToNext()) {

				try {

					URI uri = new URI(cursor.getString(0));

					File path = new File(cursor.getString(1));

					fixup = new AssetBundleFixup(name, uri, path);
				} catch (URISyntaxException e) {

					throw new BadDatabaseDataException(e);
				}
			}
			else {
				
				log.finest(String.format("getFixup(%s) -> null", name));
			}
		} finally {

			cursor.close();
		}
		
		if (fixup != null) {

			log.finest(String.format("getFixup(%s) -> %s, %s", name, fixup.uri(), fixup.path()));
		}

		return fixup;
	}

	@Override
	public void setVersion(String version, String buildTag) {

		log.finest(String.format("setVersion(version=%s, tag=%s)", version, buildTag));

		// Both properties are written in one transaction. endTransaction rolls back unless
		// setTransactionSuccessful was reached, so a failure in either replaceOrThrow leaves both
		// unchanged.
		db.beginTransaction();
		try {
			final ContentValues v = new ContentValues();

			v.put("name", APP_VERSION_NAME);
			v.put("value", version);
			// name is UNIQUE in properties, so the replace overwrites the existing app_version row
			// instead of adding another.
			db.replaceOrThrow(PROPERTIES_TABLE, null, v);

			// The same ContentValues is reused, and clear drops the previous pair before the build
			// tag row is written.
			v.clear();
			v.put("name", APP_BUILD_TAG_NAME);
			v.put("value", buildTag);
			db.replaceOrThrow(PROPERTIES_TABLE, null, v);

			db.setTransactionSuccessful();
		} finally {

			db.endTransaction();
		}
	}

	@Override
	public void updateCache(CachedAssetBundle bundle) {

		final String name = bundle.name();
		final String url = bundle.uri().toString();
		final int version = bundle.version();
		
		log.finest(String.format("updateCache(name=%s, url=%s, version=%d)", name, url, version));

		// Rows are matched on both name and url. A known pair gets only its version updated by id,
		// and a new pair is inserted with all three columns.
		Cursor cursor = db.query(VERSIONS_TABLE, new String[] { "id" }, "name = ? AND url = ?", new String[] { name,
			url }, null, null, null, "1");

		try {

			ContentValues values = new ContentValues();
			values.put("version", version);
			
			if (cursor.moveToNext()) {

				final int id = cursor.getInt(0);
				
				db.update(VERSIONS_TABLE, values, "id = ?", new String[] { Integer.toString(id) });
			}
			else {
				
				values.put("name", name);
				values.put("url", url);
				
				db.insert(VERSIONS_TABLE, null, values);
			}
		} finally {

			cursor.close();
		}
	}

	@Override
	public String version() {

		// Same lookup as buildTag but for the app_version property; returns null when it was never
		// set.
		String version = null;
		
		Cursor cursor = db.query(PROPERTIES_TABLE, new String[] { "value" }, "name = ?",
			new String[] { APP_VERSION_NAME }, null, null, "1");

		try {
			
			if (cursor.moveToNext()) {

				version = cursor.getString(0);
			}

			log.finest(String.format("propertiesVersion() -> %s", version));
		} finally {

			cursor.close();
		}

		return version;
	}

	// -- implementation

	private void dumpTable(String tableName) {

		log.finest("-------");
		log.finest(String.format("table: %s", tableName));

		// Selects every column of every row and logs each value as a string at FINEST, with ---
		// separating rows.
		Cursor cursor = db.query(tableName, null, null, null, null, null, null);

		try {

			final String[] columnNames = cursor.getColumnNames();
			final int columnCount = columnNames.length;
			while (cursor.moveToNext()) {

				log.finest("---");
				for (int i = 0; i < columnCount; ++i) {

					log.finest(String.format("%s=%s", columnNames[i], cursor.getString(i)));
				}
			}
		} finally {

			cursor.close();
		}
	}

	private final SQLiteDatabase db;
	private final Logger log;

	private static final String APP_BUILD_TAG_NAME = "build_tag";
	private static final String APP_VERSION_NAME = "app_version";
	private static final String FIXUPS_TABLE = "fixups";
	private static final String PROPERTIES_TABLE = "properties";
	private static final String VERSIONS_TABLE = "versions";

	/**
	 * Passes the database file name and schema version to SQLiteOpenHelper, which decides whether
	 * onCreate or onUpgrade runs.
	 */
	private static class OpenHelper extends SQLiteOpenHelper {

		public OpenHelper(Context context) {

			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		/**
		 * Runs only when the database does not exist yet. versions.version is NOT NULL, while
		 * fixups.name and properties.name are UNIQUE, which the replace in setVersion relies on.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {

			// create version table
			db.execSQL("CREATE TABLE " + VERSIONS_TABLE +
				" (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, version INTEGER NOT NULL, url TEXT);");

				// create fixups table
			db.execSQL("CREATE TABLE " + FIXUPS_TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE, url TEXT, path TEXT);");

				// create properties table
			db.execSQL("CREATE TABLE " + PROPERTIES_TABLE + " (name TEXT UNIQUE, value TEXT);");
		}

		/**
		 * The schema version is 1, and this method leaves existing tables as they are.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

			// do nothing
		}

		final private static String DATABASE_NAME = "aui_assetbundles.db";
		final private static int DATABASE_VERSION = 1;
	}
}
