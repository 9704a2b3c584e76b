/*
 * Represents a cloud item created on the device before it has a server id. It is keyed by a random
 * UUID in the local cid column rather than by cid. The nested cursor builds a single-row result in
 * the column order CloudItem expects, so an item can be built from in-memory values through the
 * inherited cursor constructor.
 */
package it.sellevan.app.database.models;

import android.database.MatrixCursor;

import java.util.Date;
import java.util.UUID;

public class LocalCloudItem extends CloudItem {

    public static String generateLocalCid() {
        return UUID.randomUUID().toString();
    }

    public static class Cursor extends MatrixCursor {

        public Cursor(String localCid, String cdpk, Date lastUpdate, CloudItem.Category category, String hash, int instrumentId, String filename, String note, CloudItem.Status status) {
            super( new String[] {
                    CloudItem.Columns.CID.getName(),
                    CloudItem.Columns.CDPK.getName(),
                    CloudItem.Columns.LASTUPDATE.getName(),
                    CloudItem.Columns.CATEGORY.getName(),
                    CloudItem.Columns.HASH.getName(),
                    CloudItem.Columns.INSTRUMENTID.getName(),
                    CloudItem.Columns.FILENAME.getName(),
                    CloudItem.Columns.NOTE.getName(),
                    CloudItem.Columns.STATUS.getName(),
                    CloudItem.Columns.LOCAL_CID.getName()
            });

            // Cid is always -1 for these rows. The time is stored as whole seconds in text, so
            // 12,345,678 ms becomes 12345.
            this.addRow(new Object[] { -1, cdpk, String.valueOf(lastUpdate.getTime() / 1000), category.toString(), hash, instrumentId, filename, note, status.toString(), localCid });
        }

    }

    protected LocalCloudItem(android.database.Cursor cursor) {
        super(cursor);
    }

    @Override
    public String getKey() {
        return content.getAsString(CloudItem.Columns.LOCAL_CID.getName());
    }

    @Override
    public String getKeyColName() {
        return CloudItem.Columns.LOCAL_CID.getName();
    }

}
