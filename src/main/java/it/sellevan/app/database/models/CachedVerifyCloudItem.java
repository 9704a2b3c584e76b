/*
 * Builds local verify-measurement cloud items that are not yet on the server, and names the files
 * that belong to one measurement. create() takes a verify header and an instrument, derives a
 * local id and hash tag, and returns an item marked PUBLISHING that remembers the measurement
 * order. saveAppFile() then zips the header and data bytes under that order number into the item's
 * app file. The static helpers name image, note, audio and movie attachments from the header
 * order. The addFiles override edits the ZIP without persisting the item.
 */
package it.sellevan.app.database.models;

import android.content.Context;

import com.pelsavik.android.DateUtils;

import it.sellevan.app.core.FileEntry;
import it.sellevan.app.core.IVHeader;
import it.sellevan.app.core.VerifyHeader;
import it.sellevan.app.utils.ZipUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

public class CachedVerifyCloudItem extends LocalCloudItem
{
    /**
     * Measurement order copied from the header in create(); items built through the cursor
     * constructor keep the default 0, so saveAppFile would then write 0.hed and 0.dat.
     */
    private int measureId;

    protected CachedVerifyCloudItem(android.database.Cursor dbCursor)
    {
        super(dbCursor);
    }

    public static CachedVerifyCloudItem create(VerifyHeader header, Instrument instrument)
    {
        // The local id is the order, a dash, then the measurement time as twelve digits with no
        // separators, e.g. order 12 gives "12-" followed by yyMMddHHmmss.
        String localCid = String.format("%d-%s", header.getOrder(), DateUtils.formatDate(header.getMeasurementDate(), "yyMMddHHmmss"));
        Date now = new Date();
        String hash = buildHashTag(localCid, now, instrument.getUniqueCode());
        Cursor cursor = new Cursor(localCid, null, now, Category.verify, hash, instrument.getCid(), localCid, "", Status.PUBLISHING);
        // The cursor is moved to its single row before it is handed to the constructor chain that
        // reads the item's values from it.
        cursor.moveToFirst();
        CachedVerifyCloudItem cloudItem = new CachedVerifyCloudItem(cursor);
        // Set after construction because the cursor row has no place for the order.
        cloudItem.measureId = header.getOrder();
        return cloudItem;
    }

    public void saveAppFile(Context context, byte[] headBytes, byte[] datBytes) throws IOException
    {
        // Both entries are named by order, e.g. order 12 gives "12.hed" and "12.dat", and are
        // written through the base saveAppFile, which also marks the item SYNCHRONIZED.
        String[] filenames = new String[]{String.format("%d.hed", measureId), String.format("%d.dat", measureId)};
        byte[] zipBytes = ZipUtils.createZipFile(context, new byte[][]{headBytes, datBytes}, filenames);
        saveAppFile(context, zipBytes);
    }

    public static String getImageFilename(VerifyHeader header, String suffix)
    {
        // Order, then suffix, then extension, e.g. order 12 with suffix "_a" gives "12_a.jpg"; the
        // sibling helpers differ only in extension.
        return String.format("%d%s.jpg", header.getOrder(), suffix);
    }

    public static String getNoteFilename(VerifyHeader header, String suffix)
    {
        return String.format("%d%s.txt", header.getOrder(), suffix);
    }

    public static String getAudioFilename(VerifyHeader header, String suffix)
    {
        return String.format("%d%s.mp3", header.getOrder(), suffix);
    }

    public static String getMovieFilename(VerifyHeader header, String suffix)
    {
        return String.format("%d%s.m4v", header.getOrder(), suffix);
    }

    //region IV Header Wrappers
    public static String getImageFilename(IVHeader header, String suffix)
    {
        // Same naming as the VerifyHeader overloads, so both header kinds give matching names.
        return String.format("%d%s.jpg", header.getOrder(), suffix);
    }

    public static String getNoteFilename(IVHeader header, String suffix)
    {
        return String.format("%d%s.txt", header.getOrder(), suffix);
    }

    public static String getAudioFilename(IVHeader header, String suffix)
    {
        return String.format("%d%s.mp3", header.getOrder(), suffix);
    }

    public static String getMovieFilename(IVHeader header, String suffix)
    {
        return String.format("%d%s.m4v", header.getOrder(), suffix);
    }
    //endregion

    @Override
    public boolean addFiles(Context context, ArrayList<FileEntry> files)
    {
        // Add the files to the .zip file without saving the item
        return _addFiles(context, files);
    }
}
