package com.nordanix.plugins.aunityinstaller.assetbundles;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Builds sample asset bundles (stream header, directory, entry data) and zips holding them. */
final class Bundles {
    static final int HEADER_SIZE = 80;

    /** Entries as name, content pairs; the directory is followed by 3 bytes of padding. */
    static byte[] bundle(String magic, int streamVersion, String... entries) throws IOException {
        return bundle(magic, streamVersion, 0, entries);
    }

    /** The same, with gap unused bytes before each entry's data. */
    static byte[] bundle(String magic, int streamVersion, int gap, String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes(magic + "\0");
        out.writeInt(streamVersion);
        out.writeBytes("3.5.7f6\0");
        out.writeBytes("abc123\0");
        out.writeInt(0); // minimum streamed bytes
        out.writeInt(HEADER_SIZE);
        out.writeInt(1); // levels before streaming
        out.writeInt(2); // level count, two int pairs follow
        out.write(new byte[16]);
        if (streamVersion >= 2) {
            out.writeInt(1234);
        }
        if (streamVersion >= 3) {
            out.writeInt(56);
        }
        out.write(new byte[HEADER_SIZE - out.size()]);

        int start = 4 + 3;
        for (int i = 0; i < entries.length; i += 2) {
            start += entries[i].length() + 1 + 8;
        }
        out.writeInt(entries.length / 2);
        for (int i = 0; i < entries.length; i += 2) {
            out.writeBytes(entries[i] + "\0");
            start += gap;
            out.writeInt(start);
            out.writeInt(entries[i + 1].length());
            start += entries[i + 1].length();
        }
        out.write(new byte[3]);
        for (int i = 1; i < entries.length; i += 2) {
            out.write(new byte[gap]);
            out.writeBytes(entries[i]);
        }
        return bytes.toByteArray();
    }

    /** A zip with the given entries; entryNamesAndData alternates String names and byte[] data. */
    static File zip(File file, Object... entryNamesAndData) throws IOException {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < entryNamesAndData.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) entryNamesAndData[i]));
                zip.write((byte[]) entryNamesAndData[i + 1]);
                zip.closeEntry();
            }
        }
        return file;
    }

    static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII);
    }

    private Bundles() {
    }
}
