/*
 * Reads, creates and edits zip archives through the Chilkat CkZip component, unlocking a fresh
 * CkZip with a string resource on every call. The lookup helpers read a whole file from
 * app-private storage via openFileInput into memory, open it from bytes and then search or visit
 * its entries; readEntryData inflates a found entry. The createZipFile overloads build an archive
 * entirely in memory from named byte arrays. addFiles and removeFiles rewrite an archive at a
 * filesystem path and report whether anything changed.
 */
package it.sellevan.app.utils;

import android.content.Context;

import com.chilkatsoft.CkByteData;
import com.chilkatsoft.CkString;
import com.chilkatsoft.CkZip;
import com.chilkatsoft.CkZipEntry;
import com.pelsavik.android.FileUtils;
import com.pelsavik.android.Utils;

import it.sellevan.app.R;
import it.sellevan.app.core.FileEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class ZipUtils {

    /**
     * Visitor that iterateFileEntry calls once per entry, directories included.
     */
    public interface FileEntryRunnable {
        void run(CkZipEntry entry);
    }

    /**
     * Name and content pair consumed by createZipFile; the name becomes the entry name inside the
     * archive.
     */
    public static class FileDataHolder {

        private String filename;
        private byte[] bytes;

        public FileDataHolder(String filename, byte[] bytes) {
            this.filename = filename;
            this.bytes = bytes;
        }

        public String getFilename() {
            return filename;
        }

        public void setFilename(String filename) {
            this.filename = filename;
        }

        public byte[] getBytes() {
            return bytes;
        }
    }

    public static CkZipEntry getEntry(Context context, String zipFilename, String match, boolean byExtension) {
        return getEntry(context, zipFilename, match, byExtension, null);
    }

    /**
     * Returns the first non-directory entry whose extension (byExtension true) or full name equals
     * match, ignoring case. It returns null when the file is missing, unreadable or empty, or has
     * no match. When otherEntries is given, the first non-directory entry seen is stored under
     * "first" unless that key is already present, so a fallback exists even when nothing matches.
     */
    public static CkZipEntry getEntry(Context context, String zipFilename, String match, boolean byExtension, HashMap<String, CkZipEntry> otherEntries) {

        FileInputStream fis = null;

        CkZipEntry entry = null;

        try {
            fis = context.openFileInput(zipFilename);
        }
        catch (FileNotFoundException ignored) {
        }

        if ( fis == null )
            return null;

        byte[] bytes;
        try {
            bytes = Utils.inputStreamToByteArray(fis);
        } catch (IOException e) {
            // A read failure is treated like an empty file and ends in null just below.
            bytes = new byte[0];
        } finally {
            try {
                fis.close();
            } catch (IOException ignored) {
            }
        }

        if ( bytes.length == 0 )
            return null;

        CkZip zip = new CkZip();
        zip.UnlockComponent(context.getResources().getString(R.string.chilkat_license_key));

        CkByteData data = new CkByteData();
        data.appendByteArray(bytes);
        zip.OpenFromByteData(data);

        for (int i = 0; i < zip.get_NumEntries(); i++) {
            entry = zip.GetEntryByIndex(i);
            if ( entry.get_IsDirectory() == false ) {

                if ( otherEntries != null ) {
                    // Stored before the match test, so it is set even when this same entry is
                    // returned.
                    if ( otherEntries.containsKey("first") == false )
                        otherEntries.put("first", entry);
                }

                CkString fName = new CkString();
                entry.get_FileName(fName);
                final String filename = fName.getString();
                String searching;
                if ( byExtension )
                    searching = Utils.getFileExtension(filename);
                else
                    searching = filename;
                // Lower-casing both sides makes "PNG" match "png".
                if ( searching.toLowerCase().equals(match.toLowerCase()) )
                    return entry;
            }
        }

        return null;
    }

    /**
     * Returns an empty array, never null, when no entry matches, so callers check its length.
     */
    public static byte[] extractByteArray(Context context, String zipFilename, String match, boolean byExtension) {

        CkZipEntry entry = getEntry(context, zipFilename, match, byExtension);
        if ( entry == null )
            return new byte[0];

        return readEntryData(entry);
    }

    /**
     * Inflates the entry fully into memory and returns the uncompressed bytes.
     */
    public static byte[] readEntryData(CkZipEntry entry) {

        CkByteData uncompressedData = new CkByteData();
        entry.Inflate(uncompressedData);
        return uncompressedData.toByteArray();
    }

    public static byte[] createZipFile(Context context, FileDataHolder[] files) throws IOException {

        CkZip zip = new CkZip();
        zip.UnlockComponent(context.getResources().getString(R.string.chilkat_license_key));

        for (FileDataHolder file : files) {
            CkByteData data = new CkByteData();
            data.appendByteArray(file.getBytes());
            zip.AppendData(file.getFilename(), data);
        }

        CkByteData outData = new CkByteData();
        zip.WriteToMemory(outData);
        return outData.toByteArray();
    }

    /**
     * files and fileNames are parallel arrays: entry i is named fileNames[i]. fileNames must be at
     * least as long as files, or an ArrayIndexOutOfBoundsException is thrown.
     */
    public static byte[] createZipFile(Context context, byte[][] files, String[] fileNames) throws IOException {

        CkZip zip = new CkZip();
        zip.UnlockComponent(context.getResources().getString(R.string.chilkat_license_key));

        for (int i = 0; i < files.length; i++) {
            byte[] file = files[i];
            String filename = fileNames[i];

            CkByteData data = new CkByteData();
            data.appendByteArray(file);
            zip.AppendData(filename, data);
        }

        CkByteData outData = new CkByteData();
        zip.WriteToMemory(outData);
        return outData.toByteArray();
    }

    /**
     * Reads each File completely into memory first, then delegates to the byte-array overload.
     */
    public static byte[] createZipFile(Context context, File[] files, String[] fileNames) throws IOException {

        byte[][] fileBytes = new byte[files.length][];

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            fileBytes[i] = FileUtils.read(file);
        }

        return createZipFile(context, fileBytes, fileNames);
    }

    /**
     * Entry names are the files' bare names without directories, so two files with the same name
     * in different folders give entries with equal names.
     */
    public static byte[] createZipFile(Context context, File[] files) throws IOException {

        String[] fileNames = new String[files.length];

        for (int i = 0; i < files.length; i++)
            fileNames[i] = files[i].getName();

        return createZipFile(context, files, fileNames);
    }

    /**
     * Unlike getEntry, passes directories to the callback too. A missing, unreadable or empty file
     * results in no calls.
     */
    public static void iterateFileEntry(Context context, String zipFilename, FileEntryRunnable fileInfoRunnable) {

        FileInputStream fis = null;

        try {
            fis = context.openFileInput(zipFilename);
        }
        catch (FileNotFoundException ignore) {
        }

        if ( fis == null )
            return;

        byte[] bytes;
        try {
            bytes = Utils.inputStreamToByteArray(fis);
        } catch (IOException e) {
            bytes = new byte[0];
        } finally {
            try {
                fis.close();
            } catch (IOException ignored) {
            }
        }

        if ( bytes.length == 0 )
            return;

        CkZip zip = new CkZip();
        zip.UnlockComponent(context.getResources().getString(R.string.chilkat_license_key));

        CkByteData data = new CkByteData();
        data.appendByteArray(bytes);
        zip.OpenFromByteData(data);

        for (int i = 0; i < zip.get_NumEntries(); i++) {

            CkZipEntry entry  = zip.GetEntryByIndex(i);
            fileInfoRunnable.run(entry);
        }
    }

    /**
     * Opens the archive by filesystem path rather than through openFileInput and uses the cache
     * dir for temporary files. A FileEntry whose name is not in the archive is appended. An
     * existing entry is deleted and re-appended when its inflated bytes do not compare equal to
     * the new bytes through CkByteData.equals. Returns true if any entry was appended; the archive
     * is written back in either case.
     */
    public static boolean addFiles(Context context, String zipFilePath, ArrayList<FileEntry> files) {

        boolean wasModified = false;

        CkZip zip = new CkZip();
        zip.UnlockComponent(context.getResources().getString(R.string.chilkat_license_key));
        zip.put_TempDir(context.getCacheDir().getAbsolutePath());

        zip.OpenZip(zipFilePath);

        for (FileEntry file : files) {

            CkByteData data = new CkByteData();
            data.appendByteArray(file.getData());

            CkZipEntry entry = zip.GetEntryByName(file.getFilename());
            if ( entry != null ) {
                // file già presente
                CkByteData other = new CkByteData();
                entry.Inflate(other);
                if ( ! other.equals(data)) {
                    zip.DeleteEntry(entry);
                    zip.AppendData(file.getFilename(), data);
                    wasModified = true;
                }
            }
            else {
                zip.AppendData(file.getFilename(), data);
                wasModified = true;
            }
        }

        zip.WriteZipAndClose();

        return wasModified;
    }


    /**
     * Deletes each entry whose name matches a FileEntry's filename and skips names not in the
     * archive. Returns true if at least one entry was deleted.
     */
    public static boolean removeFiles(Context context, String zipFilePath, ArrayList<FileEntry> files) {

        boolean wasModified = false;

        CkZip zip = new CkZip();
        zip.UnlockComponent(context.getResources().getString(R.string.chilkat_license_key));
        zip.put_TempDir(context.getCacheDir().getAbsolutePath());

        zip.OpenZip(zipFilePath);

        for (FileEntry file : files) {

            CkZipEntry entry = zip.GetEntryByName(file.getFilename());
            if ( entry != null ) {
                // file già presente
                zip.DeleteEntry(entry);
                wasModified = true;
            }
        }

        // Writes the archive back even when nothing was deleted.
        zip.WriteZipAndClose();

        return wasModified;
    }
}
