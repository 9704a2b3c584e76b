/*
 * Maps one row of the cloud_items table to a model that also owns a private ZIP "app file" with
 * the item's measurement files. Each row's values are read and written through the inherited
 * content store under the column names in Columns. Readers pull single entries out of the ZIP by
 * extension; adding or removing entries, or changing the note, bumps the last-update time and sets
 * status to PUBLISHING. The public addFiles, removeFiles and the CMT/IVI/IVF writers also save the
 * row through CloudItemsHelper, while _addFiles only changes the ZIP and the in-memory values.
 */
package it.sellevan.app.database.models;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.util.Log;

import com.chilkatsoft.CkZipEntry;
import com.pelsavik.android.model.BaseModel;
import com.pelsavik.android.model.Column;

import it.sellevan.app.R;
import it.sellevan.app.core.FileEntry;
import it.sellevan.app.database.HTDatabaseHelper;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class CloudItem extends BaseModel
{
    public static String TABLE_NAME = "cloud_items";

    public enum Category
    {
        recording,
        snapshot,
        inrush,
        verify,
        solar,
        ivck,
        unknown
    }

    public enum Status
    {
        CLOUD,
        SYNCHRONIZED,
        OBSOLETE,
        UPDATING,
        PUBLISHING
    }

    public static CloudItem create(Cursor dbCursor)
    {
        if (dbCursor.isClosed()) {
            dbCursor.moveToNext();
        }

        int cid = dbCursor.getInt(dbCursor.getColumnIndex(Columns.CID.getName()));
        // A negative cid marks a row that exists only on the device, so it is built as a
        // LocalCloudItem; zero or positive cids become plain CloudItems.
        return (cid < 0) ? new LocalCloudItem(dbCursor) : new CloudItem(dbCursor);
    }

    protected CloudItem(Cursor dbCursor)
    {
        super(dbCursor);
        // Default to CLOUD when no status is stored
        String status = content.getAsString(Columns.STATUS.toString());
        if (status == null || status.isEmpty()) {
            setStatus(Status.CLOUD);
        }
    }

    public static class Columns
    {
        /**
         * The named constants below index this array, so inserting or reordering columns here
         * shifts every constant.
         */
        public static Column[] columns = new Column[] {
            new Column("cid", "INT"),
            new Column("cdpk", "TEXT"),
            new Column("lastupdate", "INT"),
            new Column("category", "TEXT"),
            new Column("hash", "TEXT"),
            new Column("instrumentid", "INT"),
            new Column("filename", "TEXT"),
            new Column("note", "TEXT"),
            new Column("status", "TEXT"),
            new Column("localcid", "TEXT"),
            new Column("is_demo", "INT")
        };

        public static Column CID = columns[0];
        public static Column CDPK = columns[1];
        public static Column LASTUPDATE = columns[2];
        public static Column CATEGORY = columns[3];
        public static Column HASH = columns[4];
        public static Column INSTRUMENTID = columns[5];
        public static Column FILENAME = columns[6];
        public static Column NOTE = columns[7];
        public static Column STATUS = columns[8];
        public static Column LOCAL_CID = columns[9];
        public static Column IS_DEMO = columns[10];
    }

    @Override
    public String getKey()
    {
        // The key is the cid as text, e.g. cid 42 gives "42"; a row without a cid cannot produce a
        // key.
        return content.getAsInteger(Columns.CID.getName()).toString();
    }

    public boolean isDemo()
    {
        Integer isDemo = content.getAsInteger(Columns.IS_DEMO.getName());
        // A missing flag counts as not demo, and any positive value counts as demo.
        return isDemo != null && isDemo > 0;
    }

    @Override
    public ArrayList<Column> getColumns()
    {
        // Returns a new list each call, so callers can change it without touching the shared
        // column array.
        return new ArrayList<Column>(Arrays.asList(Columns.columns));
    }

    public String getInstrumentId()
    {
        return content.getAsString(Columns.INSTRUMENTID.getName());
    }

    public String getFilename()
    {
        return content.getAsString(Columns.FILENAME.getName());
    }

    /**
     * The column holds whole seconds, e.g. a stored 90 becomes 90000 ms.
     */
    public Date getLastModified()
    {
        // The dates are stored in unix timestamp, so convert them to millis
        return new Date(content.getAsLong(Columns.LASTUPDATE.getName()) * 1000);
    }

    /**
     * Integer division drops the milliseconds, e.g. 1999 ms is stored as 1, so a date read back
     * loses sub-second precision.
     */
    public void setLastModified(Date date)
    {
        // Let the date assume second-based timestamp
        content.put(Columns.LASTUPDATE.getName(), date.getTime() / 1000);
    }

    public String getLastModifiedStr(String format)
    {
        Date date = getLastModified();
        // The Italian locale fixes month and day names for text patterns, whatever the device
        // locale.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ITALY);
        return sdf.format(date);
    }

    public Status getStatus()
    {
        String rawStatus = content.getAsString(Columns.STATUS.getName());
        // valueOf needs the exact enum name; any other stored text makes it throw
        // IllegalArgumentException, and a null makes it throw NullPointerException.
        return Status.valueOf(rawStatus);
    }

    public void setStatus(Status status)
    {
        content.put(Columns.STATUS.getName(), status.name());
    }

    public String getNote()
    {
        return content.getAsString(Columns.NOTE.getName());
    }

    public void setNote(String note)
    {
        // Only a real change marks the item for upload; the new note must be non-null, and nothing
        // is persisted here, so the caller must save the item.
        if (!note.equals(getNote())) {
            content.put(Columns.NOTE.getName(), note);
            setLastModified(new Date());
            setStatus(Status.PUBLISHING);
        }
    }

    public String getAppFilename()
    {
        // Combines key and stored filename, e.g. cid 42 with filename "a.zip" gives
        // "cloud_item_42_a.zip", so each item has its own ZIP.
        return String.format("cloud_item_%s_%s", getKey(), getFilename());
    }

    public int getCid()
    {
        return content.getAsInteger(Columns.CID.getName());
    }

    public void setCid(int cid)
    {
        content.put(Columns.CID.getName(), cid);
    }

    public File getAppFile(Context context)
    {
        String filename = getAppFilename();
        // Resolves the name inside the app's private files directory, the same place
        // openFileOutput writes to in saveAppFile.
        File cloudItemFile = context.getFileStreamPath(filename);
        return cloudItemFile;
    }

    public void saveAppFile(Context context, byte[] result) throws IOException
    {
        File appFile = getAppFile(context);
        // MODE_PRIVATE replaces any earlier content of the file rather than appending.
        FileOutputStream outputStream = context.openFileOutput(appFile.getName(), Context.MODE_PRIVATE);
        try {
            outputStream.write(result);
        } finally {
            outputStream.close();
        }
        // Gives the file the item's last-update time so the two can be compared later; only then
        // is the item marked SYNCHRONIZED, and the row itself is not saved here.
        appFile.setLastModified(getLastModified().getTime());
        setStatus(Status.SYNCHRONIZED);
    }

    public Category getCategory()
    {
        String category = content.getAsString(Columns.CATEGORY.getName());
        // Compares against each enum name in turn; any other stored text falls through to unknown.
        return category.equals(Category.recording.toString()) ? Category.recording :
            category.equals(Category.snapshot.toString()) ? Category.snapshot :
                category.equals(Category.inrush.toString()) ? Category.inrush :
                    category.equals(Category.verify.toString()) ? Category.verify :
                        category.equals(Category.solar.toString()) ? Category.solar :
                            category.equals(Category.ivck.toString()) ? Category.ivck :
                                Category.unknown;
    }

    private byte[] unzipAppFile(Context context, String match, boolean byExtension)
    {
        // Every reader below goes through this, opening the ZIP named by getAppFilename and
        // returning the bytes of the entry that matches.
        return ZipUtils.extractByteArray(context, getAppFilename(), match, byExtension);
    }

    /**
     * The longer-named readers below each delegate to one of these short-named extension readers.
     */
    public byte[] readHedFile(Context context)
    {
        return unzipAppFile(context, "hed", true);
    }

    public byte[] readHeaderFile(Context context)
    {
        return readHedFile(context);
    }

    public byte[] readPerFile(Context context)
    {
        return unzipAppFile(context, "per", true);
    }

    public byte[] readRecordingFile(Context context)
    {
        return readPerFile(context);
    }

    public byte[] readAnoFile(Context context)
    {
        return unzipAppFile(context, "ano", true);
    }

    public byte[] readAnomaliesFile(Context context)
    {
        return readAnoFile(context);
    }

    public byte[] readSpkFile(Context context)
    {
        return unzipAppFile(context, "spk", true);
    }

    public byte[] readSpikesFile(Context context)
    {
        return readSpkFile(context);
    }

    public byte[] readNoteFile(Context context)
    {
        // Unlike the other readers, this one passes a full entry name with the flag false instead
        // of an extension.
        return unzipAppFile(context, "note.txt", false);
    }

    public byte[] readIrcFile(Context context)
    {
        return unzipAppFile(context, "irc", true);
    }

    public byte[] readInrushFile(Context context)
    {
        return readIrcFile(context);
    }

    public byte[] readDatFile(Context context)
    {
        return unzipAppFile(context, "dat", true);
    }

    public byte[] readSnapshotFile(Context context)
    {
        return readDatFile(context);
    }

    public byte[] readBinFile(Context context)
    {
        return unzipAppFile(context, "bin", true);
    }

    public byte[] readTsnFile(Context context)
    {
        return unzipAppFile(context, "tsn", true);
    }

    public byte[] readBhfFile(Context context)
    {
        return unzipAppFile(context, "bhf", true);
    }

    public byte[] readHarmonicsFile(Context context)
    {
        return readBhfFile(context);
    }

    public byte[] readCmtFile(Context context)
    {
        return unzipAppFile(context, "cmt", true);
    }

    public HashMap<String, String> getEnhancedMap(Resources res)
    {
        HashMap<String, String> map = getMap();
        // Edits go to a copy, so map keeps the raw category and status values that the comparisons
        // below test.
        HashMap<String, String> parsed = new HashMap<String, String>(map);
        // Let the formatted key overwrite our key
        parsed.put("key", getKey());
        String lastupdate_str = getLastModifiedStr("dd/MM/yyyy HH:mm");
        parsed.put("lastupdate_str", lastupdate_str);

        // Parsed category
        String category = map.get("category");
        // Values that match none of the branches, including unknown, keep their raw text.
        if (category.equals("recording")) {
            parsed.put("category", res.getString(R.string.recording));
        } else if (category.equals("snapshot")) {
            parsed.put("category", res.getString(R.string.snapshot));
        } else if (category.equals("inrush")) {
            parsed.put("category", res.getString(R.string.inrush));
        } else if (category.equals("verify")) {
            parsed.put("category", res.getString(R.string.verify));
        } else if (category.equals("solar")) {
            parsed.put("category", res.getString(R.string.solar));
        } else if (category.equals("ivck")) {
            parsed.put("category", res.getString(R.string.ivck));
        }

        // Parsed status
        String status = map.get("status");
        // Compares against the enum names, the form setStatus stores.
        if(status.equals(Status.CLOUD.name())) {
            parsed.put("status", res.getString(R.string.cloud_items_status_cloud));
        } else if(status.equals(Status.SYNCHRONIZED.name())) {
            parsed.put("status", res.getString(R.string.cloud_items_status_synchronized));
        } else if(status.equals(Status.OBSOLETE.name())) {
            parsed.put("status", res.getString(R.string.cloud_items_status_obsolete));
        } else if(status.equals(Status.UPDATING.name())) {
            parsed.put("status", res.getString(R.string.cloud_items_status_updating));
        } else if(status.equals(Status.PUBLISHING.name())) {
            parsed.put("status", res.getString(R.string.cloud_items_status_publishing));
        }

        return parsed;
    }

    public String getKeyColName()
    {
        return Columns.CID.getName();
    }

    /**
     * Generates a local hash tag given the following tuple
     * @param filename Local Cloud item localCid
     * @param date The last modified date to be associated with the hash
     * @param instrumentUniqueCode The unique code of the instrument this cloud item
     *                             is associated with
     * @return A hash tag expressed as a String
     */
    public static String buildHashTag(String filename, Date date, String instrumentUniqueCode)
    {
        // Joins filename, day, month, two-digit year, hour and minute with no separators, and the
        // instrument code, with underscores between the three parts; seconds are left out, so two
        // tags built within the same minute match.
        return String.format("%1$s_%2$td%2$tm%2$ty%2$tH%2$tM_%3$s", filename, date, instrumentUniqueCode);
    }

    /**
     * Generates a hash using the filename, the modified date and the instrument unique code
     * @return A local hash tag
     */
    public String getHashTag(Context action)
    {
        // Reads the instrument from the database on every call, using the stored instrument id.
        Instrument instrument = getInstrument(action);
        return buildHashTag(getFilename(), getLastModified(), instrument.getUniqueCode());
    }

    public String getLocalCid()
    {
        return content.getAsString(Columns.LOCAL_CID.getName());
    }

    public Instrument getInstrument(Context context)
    {
        // A new helper is opened on each call.
        HTDatabaseHelper dbHelper = new HTDatabaseHelper(context);
        return dbHelper.getInstrument(getInstrumentId());
    }

    public String getCdpk()
    {
        return content.getAsString(Columns.CDPK.getName());
    }

    public void setLocalCid(String localCid)
    {
        content.put(Columns.LOCAL_CID.getName(), localCid);
    }

    public void iterateAllFiles(Context context, ZipUtils.FileEntryRunnable iterator)
    {
        // Visits each entry of this item's ZIP with the given callback.
        ZipUtils.iterateFileEntry(context, getAppFilename(), iterator);
    }

    protected boolean _addFiles(Context context, ArrayList<FileEntry> files)
    {
        File appFile = getAppFile(context);
        // Timestamp and status change only when the ZIP really changed; this method does not save
        // the row, which is why CachedVerifyCloudItem can reuse it without persisting.
        boolean wasModified = ZipUtils.addFiles(context, appFile.getAbsolutePath(), files);
        if (wasModified) {
            setLastModified(new Date());
            setStatus(CloudItem.Status.PUBLISHING);
        }
        return wasModified;
    }

    /**
     * Adds a list of files into the app file
     * @param context the context which holds the application file
     * @param files the files to add
     * @return true if the app file was modified, false otherwise
     */
    public boolean addFiles(Context context, ArrayList<FileEntry> files)
    {
        // Same ZIP change as _addFiles, then the row is saved so the new timestamp and PUBLISHING
        // status are persisted.
        boolean wasModified = _addFiles(context, files);
        if (wasModified) {
            // Save the updated CloudItem
            CloudItemsHelper helper = new CloudItemsHelper();
            helper.saveCloudItem(context, this);
        }
        return wasModified;
    }

    public boolean removeFiles(Context context, ArrayList<FileEntry> files)
    {
        File appFile = getAppFile(context);
        // Mirrors addFiles: only a real removal bumps the time, marks PUBLISHING and saves the
        // row.
        boolean wasModified = ZipUtils.removeFiles(context, appFile.getAbsolutePath(), files);
        if (wasModified) {
            setLastModified(new Date());
            setStatus(CloudItem.Status.PUBLISHING);
            // Save the updated CloudItem
            CloudItemsHelper helper = new CloudItemsHelper();
            helper.saveCloudItem(context, this);
        }
        return wasModified;
    }

    // region File Extensions

    public String getFileExtension()
    {
        String s;
        // verify and ivck share "zbs", solar uses "ziv", and unknown gets "zip".
        switch (getCategory())
        {
            case recording:
                s = "zbr";
                break;
            case snapshot:
                s = "zbp";
                break;
            case inrush:
                s = "zbi";
                break;
            case verify:
                s = "zbs";
                break;
            case solar:
                s = "ziv";
                break;
            case ivck:
                s = "zbs";
                break;
            default:
                s = "zip";
        }
        return s;
    }

    // endregion

    // region CRUD operations on sub-containing files

    /**
     * Removes the current CMT file, if any, and adds the new CMT file.
     * @param context The application context, typically the current Activity
     * @param newNote The text contained in the CMT file
     * @return whether the app file was modified or not
     */
    public boolean writeCmtFile(Context context, String newNote)
    {
        HashMap<String, CkZipEntry> othEntries = new HashMap<String, CkZipEntry>();
        // Looks up an entry with the cmt extension; getEntry may also fill othEntries, and the
        // branch below reads a "first" key from it.
        CkZipEntry cmtEntry = ZipUtils.getEntry(context, getAppFilename(), "cmt", true, othEntries);
        boolean wasModified = false;
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        String cmtFilename;

        if (cmtEntry != null) {
            // The existing name is reused so the new note replaces the old entry; the removal
            // already saves the row and sets wasModified.
            cmtFilename = cmtEntry.fileName();
            files.add(new FileEntry(cmtFilename, new byte[0]));
            wasModified = this.removeFiles(context, files);
            files.clear();
        } else {
            // Name the new file after the first entry found in the ZIP, if any
            if (othEntries.containsKey("first")) {
                CkZipEntry first = othEntries.get("first");
                // Only the part before the first dot is kept, e.g. "1234.v2.hed" gives "1234.cmt".
                cmtFilename = first.fileName().split("\\.")[0] + ".cmt";
            } else {
                // With no entries to copy a name from, the item's hash tag becomes the base name.
                cmtFilename = getHashTag(context) + ".cmt";
            }
        }

        try {
            // getBytes uses the platform default charset.
            files.add(new FileEntry(cmtFilename, newNote.getBytes()));
            boolean fileAdded = this.addFiles(context, files);
            if (wasModified || fileAdded) {
                // The result is true if either the removal or the addition changed the ZIP.
                wasModified |= true;
            }
        } catch (Exception ex) {
            // An exception is only logged, so a completed removal still returns true even if the
            // new entry was not added.
            Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
        }

        return wasModified;
    }

    /**
     * Removes the current IVI file, if any, and adds a new IVI file.
     * @param context The application context, typically the current Activity
     * @param newData The content of the new IVI file
     * @return whether the app file was modified or not
     */
    public boolean overwriteIviFile(Context context, byte[] newData) {
        HashMap<String, CkZipEntry> othEntries = new HashMap<String, CkZipEntry>();
        // Same steps as writeCmtFile, but with the ivi extension and the caller's raw bytes as
        // content.
        CkZipEntry iviEntry = ZipUtils.getEntry(context, getAppFilename(), "ivi", true, othEntries);
        boolean wasModified = false;
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        String iviFilename;

        if (iviEntry != null) {
            iviFilename = iviEntry.fileName();
            files.add(new FileEntry(iviFilename, new byte[0]));
            wasModified = this.removeFiles(context, files);
            files.clear();
        } else {
            // Name the new file after the first entry found in the ZIP, if any
            if (othEntries.containsKey("first")) {
                CkZipEntry first = othEntries.get("first");
                // E.g. a first entry "1234.hed" gives "1234.ivi".
                iviFilename = first.fileName().split("\\.")[0] + ".ivi";
            } else {
                iviFilename = getHashTag(context) + ".ivi";
            }
        }

        try {
            files.add(new FileEntry(iviFilename, newData));
            boolean fileAdded = this.addFiles(context, files);
            if (wasModified || fileAdded) {
                wasModified |= true;
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
        }

        return wasModified;
    }

    /**
     * Removes the current IVF file, if any, and adds a new IVF file.
     * @param context The application context, typically the current Activity
     * @param newData The content of the new IVF file
     * @return whether the app file was modified or not
     */
    public boolean overwriteIvfFile(Context context, byte[] newData) {
        HashMap<String, CkZipEntry> othEntries = new HashMap<String, CkZipEntry>();
        // Same steps as overwriteIviFile, with the ivf extension.
        CkZipEntry ivfEntry = ZipUtils.getEntry(context, getAppFilename(), "ivf", true, othEntries);
        boolean wasModified = false;
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();
        String ivfFilename;

        if (ivfEntry != null) {
            ivfFilename = ivfEntry.fileName();
            files.add(new FileEntry(ivfFilename, new byte[0]));
            wasModified = this.removeFiles(context, files);
            files.clear();
        } else {
            // Name the new file after the first entry found in the ZIP, if any
            if (othEntries.containsKey("first")) {
                CkZipEntry first = othEntries.get("first");
                ivfFilename = first.fileName().split("\\.")[0] + ".ivf";
            } else {
                ivfFilename = getHashTag(context) + ".ivf";
            }
        }

        try {
            files.add(new FileEntry(ivfFilename, newData));
            boolean fileAdded = this.addFiles(context, files);
            if (wasModified || fileAdded) {
                // True if either the removal or the addition changed the ZIP.
                wasModified |= true;
            }
        } catch (Exception ex) {
            Log.e(getClass().getSimpleName(), ex.getMessage(), ex);
        }

        return wasModified;
    }

    // endregion
}
