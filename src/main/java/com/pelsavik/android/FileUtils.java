/*
 * Reads a whole file into a byte array, or replaces a file's content with one. Each method opens
 * its own stream and closes it in finally, so the file handle is released even when reading or
 * writing throws.
 */
package com.pelsavik.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * The whole content of the file.
     */
    public static byte[] read(final File file) throws IOException {
        final FileInputStream in = new FileInputStream(file);
        try {
            // Utils.inputStreamToByteArray leaves the stream open; the finally below closes it.
            return Utils.inputStreamToByteArray(in);
        } finally {
            in.close();
        }
    }

    /**
     * Creates the file, or overwrites it, with data.
     */
    public static void write(final File file, final byte[] data) throws IOException {
        final FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }
}
