/*
 * Parses the leading header of an asset bundle stream into read-only fields and leaves the stream
 * at the end of the header, as set by headerSize. Fields are read in a fixed order, and higher
 * stream versions append fields, so readImpl must follow that order exactly.
 */
package com.nordanix.plugins.aunityinstaller.assetbundles;

import java.io.IOException;
import java.io.InputStream;

public final class StreamHeader {

	public int getCompleteFileSize() {

		return completeFileSize;
	}

	public int getFileInfoHeaderSize() {

		return fileInfoHeaderSize;
	}

	public int getHeaderSize() {

		return headerSize;
	}

	public int getLevelCount() {

		return levelCount;
	}

	public String getMagic() {

		return magic;
	}

	public int getMinimumStreamedBytes() {

		return minimumStreamedBytes;
	}

	public int getNumberOfLevelsToDownloadBeforeStreaming() {

		return numberOfLevelsToDownloadBeforeStreaming;
	}

	public int getStreamVersion() {

		return streamVersion;
	}

	public String getUnityRevision() {

		return unityRevision;
	}

	public String getUnityVersion() {

		return unityVersion;
	}

	/**
	 * Compression is decided by the magic string alone, and unpack refuses such streams.
	 */
	public boolean isCompressed() {

		return magic.equals("UnityWeb");
	}

	private StreamHeader() {

		// Stays -1 unless the stream version is 3 or higher.
		fileInfoHeaderSize = -1;
	}

	public static StreamHeader read(InputStream stream) throws IOException, BadDataException {

		StreamHeader streamHeader = new StreamHeader();
		streamHeader.readImpl(stream);
		return streamHeader;
	}

	private void readImpl(InputStream stream) throws IOException, BadDataException {

		StreamReader reader = new StreamReader(stream);

		magic = reader.readString();
		streamVersion = reader.readInt();
		unityVersion = reader.readString();
		unityRevision = reader.readString();
		minimumStreamedBytes = reader.readInt();
		headerSize = reader.readInt();
		numberOfLevelsToDownloadBeforeStreaming = reader.readInt();

		levelCount = reader.readInt();
		// Each level entry takes 8 bytes and is skipped unread.
		reader.skip(levelCount * 4 * 2);

		// Version 2 adds completeFileSize and version 3 also adds fileInfoHeaderSize; lower
		// versions leave those fields at their defaults.
		if (streamVersion >= 2) {

			completeFileSize = reader.readInt();

			if (streamVersion >= 3) {

				fileInfoHeaderSize = reader.readInt();
			}
		}

		// Skips whatever remains up to headerSize; for example, headerSize 60 with the reader at
		// position 52 skips 8 bytes. The skip goes directly to the underlying stream.
		StreamReader.skipFully(stream, headerSize - reader.getPosition());
	}

	private int headerSize;
	private int completeFileSize;
	private int fileInfoHeaderSize;
	private String magic;
	private int minimumStreamedBytes;
	private int numberOfLevelsToDownloadBeforeStreaming;
	private int streamVersion;
	private String unityRevision;
	private String unityVersion;
	private int levelCount;
}
