/*
 * Stand-in for com.chilkatsoft.CkZip (Chilkat's zip library), which no registry serves.
 * Written from the app's call sites; the zip work is done on java.util.zip, in memory.
 * UnlockComponent refuses every key (the app ignores its result).
 * OpenZip on a missing file returns false but keeps the path, so WriteZipAndClose creates the
 * file; on an existing file it cannot read, it keeps no path, so that file is never overwritten.
 * FileCount counts the entries that are not directories; NumEntries counts them all.
 */
package com.chilkatsoft;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CkZip {

    private List<CkZipEntry> entries = new ArrayList<CkZipEntry>();
    private String path;

    public boolean UnlockComponent(String unlockCode) {
        return false;
    }

    /** The stand-in works in memory and needs no temporary directory. */
    public void put_TempDir(String dir) {
    }

    public boolean OpenFromByteData(CkByteData data) {
        path = null;
        return read(data.toByteArray());
    }

    public boolean OpenZip(String zipPath) {
        entries.clear();
        path = null;
        File file = new File(zipPath);
        if (!file.exists()) {
            path = zipPath;
            return false;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                if (!read(readAll(in)))
                    return false;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
        path = zipPath;
        return true;
    }

    public int get_NumEntries() {
        return entries.size();
    }

    public int get_FileCount() {
        int count = 0;
        for (CkZipEntry entry : entries)
            if (!entry.get_IsDirectory())
                count++;
        return count;
    }

    public CkZipEntry GetEntryByIndex(int index) {
        if (index < 0 || index >= entries.size())
            return null;
        return entries.get(index);
    }

    public CkZipEntry GetEntryByName(String name) {
        for (CkZipEntry entry : entries)
            if (entry.fileName().equals(name))
                return entry;
        return null;
    }

    public boolean DeleteEntry(CkZipEntry entry) {
        return entries.remove(entry);
    }

    public CkZipEntry AppendData(String name, CkByteData data) {
        CkZipEntry entry = new CkZipEntry(name, false, data.toByteArray());
        entries.add(entry);
        return entry;
    }

    /** Appends the whole zip to {@code out}. */
    public boolean WriteToMemory(CkByteData out) {
        try {
            out.appendByteArray(write());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Rewrites the file given to OpenZip, then empties this object. */
    public boolean WriteZipAndClose() {
        boolean written = false;
        if (path != null) {
            try {
                byte[] bytes = write();
                OutputStream out = new FileOutputStream(path);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                written = true;
            } catch (IOException ignored) {
            }
        }
        entries = new ArrayList<CkZipEntry>();
        path = null;
        return written;
    }

    private boolean read(byte[] bytes) {
        entries.clear();
        List<CkZipEntry> read = new ArrayList<CkZipEntry>();
        try {
            ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes));
            ZipEntry zipEntry;
            while ((zipEntry = in.getNextEntry()) != null)
                read.add(new CkZipEntry(zipEntry.getName(), zipEntry.isDirectory(), readAll(in)));
            in.close();
        } catch (IOException e) {
            return false;
        }
        // ZipInputStream finds no entry in bytes that are not a zip either: only a lone end record
        // is an empty zip.
        if (read.isEmpty() && !(bytes.length >= 4 && bytes[0] == 'P' && bytes[1] == 'K'
                && bytes[2] == 5 && bytes[3] == 6))
            return false;
        entries.addAll(read);
        return true;
    }

    private byte[] write() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        for (CkZipEntry entry : entries) {
            out.putNextEntry(new ZipEntry(entry.fileName()));
            out.write(entry.data());
            out.closeEntry();
        }
        out.close();
        return bytes.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
