/*
 * Wraps one row of the users table, holding account, contact, quota and session columns in the
 * inherited content map. The constructor loads the row through the base class and then makes sure
 * a last-login value is present. The getters read typed values back out of that map.
 */
package it.sellevan.app.database.models;

import android.database.Cursor;

import com.pelsavik.android.model.BaseModel;
import com.pelsavik.android.model.Column;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class User extends BaseModel {

    public static String TABLE_NAME = "users";

    /**
     * Column order matters because the named constants below index into this array.
     */
    public static class Columns {
        public static Column columns[] = {
                new Column("cid", "INT"),
                new Column("username", "TEXT"),
                new Column("password", "TEXT"),
                new Column("session", "TEXT"),
                new Column("nome", "TEXT"),
                new Column("cognome", "TEXT"),
                new Column("email", "TEXT"),
                new Column("indirizzo", "TEXT"),
                new Column("citta", "TEXT"),
                new Column("cap", "TEXT"),
                new Column("telefono", "TEXT"),
                new Column("linkedinstruments", "INT"),
                new Column("cloudspace", "INT"),
                new Column("cloudspaceused", "INT"),
                new Column("last_login", "TEXT")
        };

        public static Column CID = columns[0];
        public static Column USERNAME = columns[1];
        public static Column PASSWORD = columns[2];
        public static Column SESSION = columns[3];
        public static Column NOME = columns[4];
        public static Column COGNOME = columns[5];
        public static Column EMAIL = columns[6];
        public static Column INDIRIZZO = columns[7];
        public static Column CITTA = columns[8];
        public static Column CAP = columns[9];
        public static Column TELEFONO = columns[10];
        public static Column LINKEDINSTRUMENTS = columns[11];
        public static Column CLOUDSPACE = columns[12];
        public static Column CLOUDSPACEUSED = columns[13];
        public static Column LASTLOGIN = columns[14];
    }

    @Override
    public String getKey() {
        return content.getAsInteger(Columns.CID.toString()).toString();
    }

    @Override
    public ArrayList<Column> getColumns() {
        return new ArrayList<>(Arrays.asList(Columns.columns));
    }

    public User(Cursor dbCursor) {
        super(dbCursor);

        // A missing or empty last_login is replaced by the current local time as a 14-digit
        // yyyyMMddHHmmss string. The US locale keeps the digits ASCII whatever the device
        // language. Existing values are kept unchanged.
        String lastLogin = content.getAsString(Columns.LASTLOGIN.getName());
        if ((lastLogin == null) || lastLogin.isEmpty()) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
            String ts = sdf.format(new Date());
            addContentValue(Columns.LASTLOGIN.getName(), ts);
        }
    }

    /**
     * Both quota getters unbox an Integer, so the column must be present; a missing value throws
     * NullPointerException.
     */
    public int getCloudSpace() {
        return content.getAsInteger(Columns.CLOUDSPACE.getName());
    }

    public int getCloudSpaceUsed() {
        return content.getAsInteger(Columns.CLOUDSPACEUSED.getName());
    }

    public String getId() {
        return content.getAsString(Columns.CID.getName());
    }

    /**
     * Returns the session text as stored, or null when the column is absent.
     */
    public String getSession() {
        return content.getAsString(Columns.SESSION.getName());
    }
}
