/*
 * Extracts the entries of an uncompressed asset bundle stream into files under a target directory.
 * unpack reads the stream header and then the directory header, in that order. It then copies each
 * entry's bytes into a file chosen by resolveEntry, reports progress to the registered listeners,
 * and finally writes an __info file that lists the entries. The input stream is only read forward,
 * so entries are consumed in directory order.
 */
package com.nordanix.plugins.aunityinstaller.assetbundles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class AssetBundleUnpacker {

	/**
	 * Registered listeners, kept free of duplicates by addProgressListener; every progress update
	 * goes to all of them in registration order.
	 */
	final private List<UnpackerProgressListener> listeners = new ArrayList<UnpackerProgressListener>();

	/**
	 * Writes a line-based text record: -1, the current time in milliseconds, the entry count, then
	 * one entry name per line in directory order.
	 */
	private void createInfo(DirectoryHeader header, OutputStream out) throws IOException {
    	
    	PrintStream info = new PrintStream(out);
    	
    	info.println(-1); // version
    	info.println(System.currentTimeMillis()); // timestamp
    	
    	final int fileCount = header.getFileCount();
		info.println(fileCount);
    	for (int i = 0; i < fileCount; ++i) {
    		
    		info.println(header.getFileName(i));
    	}
	}
	
	private void notifyListenersProgressUpdate(float progress) {

		for (UnpackerProgressListener listener: listeners) {
			
			listener.onAssetBundleProgressUpdate(this, progress);
		}
	}
	
	public void addProgressListener(UnpackerProgressListener listener) {
		
		if (listener == null) {
			
			throw new IllegalArgumentException("listener == null");
		}
		
		if (!listeners.contains(listener)) {
			
			listeners.add(listener);
		}
	}
	
	public void removeProgressListener(UnpackerProgressListener listener) {
		
		if (listener == null) {
			
			throw new IllegalArgumentException("listener == null");
		}
		
		listeners.remove(listener);
	}
	
    public void unpack(InputStream in, File outPath) throws IOException, BadDataException {

		StreamHeader streamHeader = StreamHeader.read(in);
		
		if (streamHeader.isCompressed()) {
			
			throw new UnsupportedOperationException("Compressed asset bundles are not supported");
		}
		
		DirectoryHeader dirHeader = DirectoryHeader.read(in);
		
		final byte[] buffer = new byte[512000];
		final int fileCount = dirHeader.getFileCount();
		// origin is the directory offset the stream currently sits at. It begins at entry 0's
		// start, which is where DirectoryHeader.read stops when entry 0 has the smallest start.
		int origin = fileCount > 0 ? dirHeader.getStart(0) : 0;
		
		// Sum of all entry sizes, used as the denominator for progress.
		int totalBytes = 0;
		for (int i = 0; i < fileCount; ++i) {
			
			totalBytes += dirHeader.getSize(i);
		}
		int currentBytes = 0;
		
		// Each skip is start minus origin. For example, entry 0 at 100 with size 50 leaves origin
		// at 150, so an entry 1 starting at 160 skips 10 bytes.
		for (int fileIndex = 0; fileIndex < fileCount; ++fileIndex) {
			
			// Skip to start of file
			StreamReader.skipFully(in, dirHeader.getStart(fileIndex) - origin);

			// Create file from asset bundle
			final File outFile = resolveEntry(outPath, dirHeader.getFileName(fileIndex));
			// resolveEntry has already rejected names that resolve outside outPath, and the file
			// stream is closed in finally even when a read fails.
			OutputStream out = new FileOutputStream(outFile);
			try {

				int dataSize = dirHeader.getSize(fileIndex);
				int totalBytesRead = 0;
				
				// Copy the file's bytes until done
				while (totalBytesRead < dataSize) {
					
					// Read data into memory
					final int bytesRead = in.read(buffer, 0, Math.min(buffer.length, dataSize - totalBytesRead));
					
					// A negative read means the stream ended before the entry's declared size.
					if (bytesRead < 0) {
						
						throw new BadDataException(String.format("Incomplete entry %s: %d of %d bytes",
								dirHeader.getFileName(fileIndex), totalBytesRead, dataSize));
					}
					
					// Write data to file
					out.write(buffer, 0, bytesRead);
					
					totalBytesRead += bytesRead;
					currentBytes += bytesRead;
					
					// Progress is scaled to at most 0.95 of the whole: with 250000 of 1000000
					// bytes copied it reports 0.95 * 250000 / 1000000 = 0.2375. The float multiply
					// comes first, so the division is not integer division.
					notifyListenersProgressUpdate(UNPACK_PROGRESS_TOTAL * currentBytes / totalBytes);
				}
				
				// The next skip is measured from where this entry ended.
				origin += dataSize;
			}
			finally {
				
				out.close();
			}
		}
		
		// Create file containing info used by Unity
		OutputStream info = new FileOutputStream(new File(outPath, "__info"));
		try {
			
			createInfo(dirHeader, info);
		}
		finally {
			
			info.close();
		}
    }
    
    /**
     * Canonicalizes both paths, then walks up from the entry's parent until it meets the base
     * directory. Reaching null means the name escapes the base; for example, "../x" resolves
     * beside the base and is rejected. A name that resolves to the base directory itself is also
     * rejected.
     */
    private static File resolveEntry(File base, String name) throws IOException {

		final File baseDir = base.getCanonicalFile();
		final File file = new File(baseDir, name).getCanonicalFile();

		File parent = file.getParentFile();
		while (parent != null && !parent.equals(baseDir)) {

			parent = parent.getParentFile();
		}

		if (parent == null) {

			throw new IOException("Asset bundle entry outside of target directory: " + name);
		}

		return file;
    }

    /**
     * Upper bound of the progress values sent by unpack; the last copied byte reports exactly
     * 0.95.
     */
    private static final float UNPACK_PROGRESS_TOTAL = 0.95f;
}
