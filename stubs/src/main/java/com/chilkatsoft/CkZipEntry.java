/*
 * Stand-in for com.chilkatsoft.CkZipEntry (an entry of Chilkat's zip library), which no registry
 * serves. Written from the app's call sites. An entry holds its own name and uncompressed bytes,
 * so it stays readable after the CkZip it came from is gone.
 */
package com.chilkatsoft;

public class CkZipEntry {

    private final String name;
    private final boolean directory;
    private final byte[] data;

    CkZipEntry(String name, boolean directory, byte[] data) {
        this.name = name;
        this.directory = directory;
        this.data = data;
    }

    byte[] data() {
        return data;
    }

    public String fileName() {
        return name;
    }

    public void get_FileName(CkString out) {
        out.setString(name);
    }

    public boolean get_IsDirectory() {
        return directory;
    }

    /** Appends the entry's uncompressed content to {@code out}; nothing for a directory. */
    public boolean Inflate(CkByteData out) {
        if (directory)
            return false;
        out.appendByteArray(data);
        return true;
    }
}
