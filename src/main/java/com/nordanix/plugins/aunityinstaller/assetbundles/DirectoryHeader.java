/*
 * Parses the entry directory of an asset bundle: a count, then a name, start offset and size for
 * each entry, kept in three parallel lists indexed by entry number. read builds the object and
 * leaves the stream at the smallest start offset, ready for the entry data.
 */
package com.nordanix.plugins.aunityinstaller.assetbundles;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DirectoryHeader {

	private DirectoryHeader() {

		names = new ArrayList<String>();
		starts = new ArrayList<Integer>();
		sizes = new ArrayList<Integer>();
	}

	public int getFileCount() {

		return names.size();
	}

	public String getFileName(int index) {

		return names.get(index);
	}

	public int getSize(int index) {

		return sizes.get(index);
	}

	public int getStart(int index) {

		return starts.get(index);
	}

	public static DirectoryHeader read(InputStream stream) throws IOException, BadDataException {

		DirectoryHeader header = new DirectoryHeader();
		header.readImpl(stream);
		return header;
	}

	private void readImpl(InputStream stream) throws IOException, BadDataException {

		StreamReader reader = new StreamReader(stream);

		// Tracks the smallest start offset. For example, starts of 300 and 200 give 200, and with
		// the reader at position 120 the final skip is 80 bytes.
		int firstStart = Integer.MAX_VALUE;

		final int fileCount = reader.readInt();
		for (int i = 0; i < fileCount; ++i) {

			final String name = reader.readString();
			final int start = reader.readInt();
			final int size = reader.readInt();

			if (start < firstStart) {

				firstStart = start;
			}

			names.add(name);
			starts.add(start);
			sizes.add(size);
		}

		reader.skip(firstStart - reader.getPosition());
	}

	private final List<String> names;
	private final List<Integer> starts;
	private final List<Integer> sizes;
}
