package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Replacement for the APK-expansion zip library's ZipResourceFile (not served by a registry),
 * written over java.util.zip with the members the app calls.
 */
public class ZipResourceFile {
    public static final class ZipEntryRO {
        public final String mFileName;

        ZipEntryRO(String fileName) {
            mFileName = fileName;
        }
    }

    private final ZipFile mZipFile;

    public ZipResourceFile(String zipFileName) throws IOException {
        mZipFile = new ZipFile(zipFileName);
    }

    /** The entry's content, or null when the zip has no such entry. */
    public InputStream getInputStream(String assetPath) throws IOException {
        ZipEntry entry = mZipFile.getEntry(assetPath);
        return entry == null ? null : mZipFile.getInputStream(entry);
    }

    public ZipEntryRO[] getAllEntries() {
        List<ZipEntryRO> entries = new ArrayList<ZipEntryRO>();
        for (Enumeration<? extends ZipEntry> e = mZipFile.entries(); e.hasMoreElements(); ) {
            ZipEntry entry = e.nextElement();
            if (!entry.isDirectory()) entries.add(new ZipEntryRO(entry.getName()));
        }
        return entries.toArray(new ZipEntryRO[0]);
    }
}
