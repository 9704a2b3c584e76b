/*
 * Keeps a local SQLite database holding a single user row, cloud items and instruments, and builds
 * its schema by replaying numbered migration steps. A fresh database runs steps 2 through
 * DATABASE_VERSION in onCreate, an older one runs only the steps after its stored version in
 * onUpgrade, and onDowngrade walks back down, undoing the steps that have an inverse. Data methods
 * come in pairs: a public one that opens the database, delegates and closes it in a finally block,
 * and one that takes an open SQLiteDatabase, leaves it open and can be chained with others on the
 * same handle, as saveCloudItem and saveInstrument do to look up and then insert or update. Rows
 * become model objects through constructors or factories that read the current Cursor row, and are
 * written back from each model's ContentValues.
 */
package it.sellevan.app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelsavik.android.model.ModelList;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.database.models.User;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * As a SQLiteOpenHelper, it compares the version stored in the database file with DATABASE_VERSION
 * on the first getReadableDatabase or getWritableDatabase call, and then runs onCreate, onUpgrade
 * or onDowngrade as needed inside a transaction, so a step that throws rolls back the whole run.
 */
public class HTDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Highest migration step: doUpgrade has a case for every number from 2 up to this value except
     * 9. Adding a step means adding the next case and raising this number to match. Both onCreate
     * and onUpgrade loop only up to this value, so a case numbered above it never runs, whether on
     * a fresh install or an existing one.
     */
    private static final int DATABASE_VERSION = 34;
    /**
     * Name of the database file the helper opens. A different name means a new, empty file, which
     * onCreate rebuilds from step 2.
     */
    private static final String DATABASE_NAME = "ht_database";

    /**
     * A null cursor factory gives the default Cursor type. Nothing is opened here; the file is
     * created or migrated lazily on the first database request.
     */
    public HTDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Starts at 2 because there is no step 1. Replaying every step in order gives a new
        // install the same tables, columns and seed rows as a device that upgraded one version at
        // a time. For example, step 10 copies the code column into the answer key column, and at
        // that point only the two instrument rows from step 6 exist, so only those rows get a key
        // from it.
        for (int i = 2; i <= DATABASE_VERSION; ++i) {
            doUpgrade(db, i);
        }
    }

    /**
     * Applies exactly one migration step, the change that moves a database from newVersion - 1 to
     * newVersion. A number with no case, such as 9, falls through the switch and does nothing.
     * Each step assumes all earlier steps have run, because later steps alter tables or update
     * rows and columns that earlier steps created; running one out of order can throw a
     * SQLException, which propagates to the caller.
     */
    private void doUpgrade(SQLiteDatabase db, int newVersion) {
        // Only step 12 reads this calendar, but it is created on every call.
        Calendar calendar = Calendar.getInstance();
        switch (newVersion) {
            case 2:
                // Builds the column list from the name and type of each User.Columns entry, so the
                // table's layout follows the types those entries declare. A column added to
                // User.Columns later does not reach existing tables through this statement; it
                // needs its own ALTER TABLE step.
                String createTable = "CREATE TABLE " + User.TABLE_NAME + " (" +
                        User.Columns.CID.getName() + " " + User.Columns.CID.getType() + ", " +
                        User.Columns.USERNAME.getName() + " " + User.Columns.USERNAME.getType() + ", " +
                        User.Columns.PASSWORD.getName() + " " + User.Columns.PASSWORD.getType() + ", " +
                        User.Columns.SESSION.getName() + " " + User.Columns.SESSION.getType() + ", " +
                        User.Columns.NOME.getName() + " " + User.Columns.NOME.getType() + ", " +
                        User.Columns.COGNOME.getName() + " " + User.Columns.COGNOME.getType() + ", " +
                        User.Columns.EMAIL.getName() + " " + User.Columns.EMAIL.getType() + ", " +
                        User.Columns.INDIRIZZO.getName() + " " + User.Columns.INDIRIZZO.getType() + ", " +
                        User.Columns.CITTA.getName() + " " + User.Columns.CITTA.getType() + ", " +
                        User.Columns.CAP.getName() + " " + User.Columns.CAP.getType() + ", " +
                        User.Columns.TELEFONO.getName() + " " + User.Columns.TELEFONO.getType() + ", " +
                        User.Columns.LINKEDINSTRUMENTS.getName() + " " + User.Columns.LINKEDINSTRUMENTS.getType() + ", " +
                        User.Columns.CLOUDSPACE.getName() + " " + User.Columns.CLOUDSPACE.getType() + ", " +
                        User.Columns.CLOUDSPACEUSED.getName() + " " + User.Columns.CLOUDSPACEUSED.getType() + ", " +
                        User.Columns.LASTLOGIN.getName() + " " + User.Columns.LASTLOGIN.getType() + ");";
                // execSQL runs one statement and returns nothing. A failure throws SQLException,
                // which inside the helper's transaction undoes the steps already applied in this
                // run.
                db.execSQL(createTable);
                break;

            case 3:
                // The cloud item table starts without the status, local cid and demo flag columns.
                // Steps 4, 7 and 14 add them with ALTER TABLE, which is how a fresh install ends
                // with the same layout as an upgraded one.
                createTable = "CREATE TABLE " + CloudItem.TABLE_NAME + " (" +
                        CloudItem.Columns.CID.getName() + " " + CloudItem.Columns.CID.getType() + ", " +
                        CloudItem.Columns.CDPK.getName() + " " + CloudItem.Columns.CDPK.getType() + ", " +
                        CloudItem.Columns.LASTUPDATE.getName() + " " + CloudItem.Columns.LASTUPDATE.getType() + ", " +
                        CloudItem.Columns.CATEGORY.getName() + " " + CloudItem.Columns.CATEGORY.getType() + ", " +
                        CloudItem.Columns.HASH.getName() + " " + CloudItem.Columns.HASH.getType() + ", " +
                        CloudItem.Columns.INSTRUMENTID.getName() + " " + CloudItem.Columns.INSTRUMENTID.getType() + ", " +
                        CloudItem.Columns.FILENAME.getName() + " " + CloudItem.Columns.FILENAME.getType() + ", " +
                        CloudItem.Columns.NOTE.getName() + " " + CloudItem.Columns.NOTE.getType() + ");";
                db.execSQL(createTable);
                break;

            case 4:
                // No default is given, so ALTER TABLE ADD COLUMN leaves the new status column NULL
                // in every existing row.
                String updateTable = String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.STATUS.getName(),
                        CloudItem.Columns.STATUS.getType());
                db.execSQL(updateTable);
                break;

            case 5:
                // Positional %2$s fills both sides of the assignment with the same column name, so
                // every existing status value is rewritten in upper case. NULL stays NULL, because
                // upper of NULL is NULL. onDowngrade step 5 reverses this with lower.
                updateTable = String.format("UPDATE %1$s SET %2$s = upper(%2$s);",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.STATUS.getName());
                db.execSQL(updateTable);
                break;

            case 6:
                // The eighteen name and type arguments fill the nine column pairs in order, after
                // the table name. The answer key and showable columns are absent here; steps 8 and
                // 13 add them.
                createTable = String.format("CREATE TABLE %s (%s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s, %s %s);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        Instrument.Columns.CID.getType(),
                        Instrument.Columns.NAME.getName(),
                        Instrument.Columns.NAME.getType(),
                        Instrument.Columns.DESCRIPTION.getName(),
                        Instrument.Columns.DESCRIPTION.getType(),
                        Instrument.Columns.FAMILY.getName(),
                        Instrument.Columns.FAMILY.getType(),
                        Instrument.Columns.FIRMWARE.getName(),
                        Instrument.Columns.FIRMWARE.getType(),
                        Instrument.Columns.HTCODE.getName(),
                        Instrument.Columns.HTCODE.getType(),
                        Instrument.Columns.MANUAL.getName(),
                        Instrument.Columns.MANUAL.getType(),
                        Instrument.Columns.DATASHEET.getName(),
                        Instrument.Columns.DATASHEET.getType(),
                        Instrument.Columns.LASTUPDATE.getName(),
                        Instrument.Columns.LASTUPDATE.getType());
                db.execSQL(createTable);

                // Positional placeholders pair with the argument list. Even indices from 2 to 18
                // are column names, and the odd index after each is that column's value: %2$s and
                // %3$d give the cid column the number 4, and %18$s and %19$d give the last update
                // column 0. Text values are wrapped in single quotes in the template, while the
                // cid and the timestamp use %d and stay unquoted. No answer key is supplied,
                // because that column does not exist until step 8.
                String insert = String.format("INSERT INTO %1$s (%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s) VALUES (%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', %19$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        4,
                        Instrument.Columns.NAME.getName(),
                        "HT9022",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "Amperometric clamp",
                        Instrument.Columns.FAMILY.getName(),
                        "analyser",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.1",
                        Instrument.Columns.HTCODE.getName(),
                        "HT9022",
                        Instrument.Columns.MANUAL.getName(),
                        "http://docs.example/uploads/manual-4.pdf",
                        Instrument.Columns.DATASHEET.getName(),
                        "http://docs.example/uploads/datasheet-4.pdf",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                // This row's answer key stays unset until step 10 copies its code value into it.
                db.execSQL(insert);

                // Second seed instrument, built with the same template as the first and with cid
                // 5. The first demo recording inserted by step 12 refers to it through instrument
                // id 5.
                insert = String.format("INSERT INTO %1$s (%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s) VALUES (%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', %19$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        5,
                        Instrument.Columns.NAME.getName(),
                        "PQA820",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "PQA Power Analyser",
                        Instrument.Columns.FAMILY.getName(),
                        "analyser",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.00q-1.00H0",
                        Instrument.Columns.HTCODE.getName(),
                        "PQA820",
                        Instrument.Columns.MANUAL.getName(),
                        "http://docs.example/uploads/manual-5.pdf",
                        Instrument.Columns.DATASHEET.getName(),
                        "http://docs.example/uploads/datasheet-5.pdf",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert);
                break;

            case 7:
                // Adds the local cid column. getCloudItem matches it alongside the cid column, and
                // steps 14 and 16 use it to find the demo rows.
                updateTable = String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.LOCAL_CID.getName(),
                        CloudItem.Columns.LOCAL_CID.getType());
                db.execSQL(updateTable);
                break;

            case 8:
                // Adds the answer key column that getInstrumentByAnswerKey searches. Rows already
                // present hold NULL in it until step 10 fills them.
                updateTable = String.format("ALTER TABLE %s ADD COLUMN %s %s;",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.ANSWERKEY.getName(),
                        Instrument.Columns.ANSWERKEY.getType());
                db.execSQL(updateTable);
                break;

            case 10:
                // With no WHERE clause, every instrument row gets its answer key set to its own
                // code value. On a fresh install only cid 4 and cid 5 exist at this point, and
                // each ends with an answer key equal to its code.
                updateTable = String.format("UPDATE %1$s SET %2$s = %3$s;",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.ANSWERKEY.getName(),
                        Instrument.Columns.HTCODE.getName());
                db.execSQL(updateTable);
                break;

            case 11:
                // Unlike step 6, the answer key column exists by now, so it is written directly as
                // the tenth column pair (%20$s and %21$s), after the last update value.
                insert = String.format("INSERT INTO %1$s (%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES (%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', %19$d, '%21$s');",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        6,
                        Instrument.Columns.NAME.getName(),
                        "MACROTG3",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "Macrotest",
                        Instrument.Columns.FAMILY.getName(),
                        "verify",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.01a1.01a",
                        Instrument.Columns.HTCODE.getName(),
                        "MACROTG3",
                        Instrument.Columns.MANUAL.getName(),
                        "http://docs.example/uploads/manual-6.pdf",
                        Instrument.Columns.DATASHEET.getName(),
                        "http://docs.example/uploads/datasheet-6.pdf",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0,
                        Instrument.Columns.ANSWERKEY.getName(),
                        "MACROTG3");
                db.execSQL(insert);
                break;

            case 12:
                // Calendar.MONTH is zero-based, so each month number in this step is one less than
                // the calendar month it denotes. Every field down to milliseconds is set, so the
                // stored value depends only on these fields and on the device's default time zone,
                // which getInstance uses.
                calendar.set(Calendar.YEAR, 2016);
                calendar.set(Calendar.MONTH, 8);
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.HOUR_OF_DAY, 16);
                calendar.set(Calendar.MINUTE, 18);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Demo recordings get cid -1 and an empty cdpk, and are told apart by their local
                // cid; getCloudItem matches either column. The last update value is in epoch
                // seconds: the milliseconds from getTimeInMillis are divided by 1000 and formatted
                // with %d. Because the time zone comes from the device, devices in different zones
                // store different seconds for the same row.
                insert = String.format("INSERT INTO %1$s (%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES (%3$d, '%5$s', %7$d, '%9$s', '%11$s', %13$d, '%15$s', '%17$s', '%19$s', '%21$s');",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.CID.getName(),
                        -1,
                        CloudItem.Columns.CDPK.getName(),
                        "",
                        CloudItem.Columns.LASTUPDATE.getName(),
                        calendar.getTimeInMillis() / 1000,
                        CloudItem.Columns.CATEGORY.getName(),
                        "recording",
                        CloudItem.Columns.HASH.getName(),
                        "Demo_0109161618_14600",
                        CloudItem.Columns.INSTRUMENTID.getName(),
                        5,
                        CloudItem.Columns.FILENAME.getName(),
                        "Demo",
                        CloudItem.Columns.NOTE.getName(),
                        "",
                        CloudItem.Columns.STATUS.getName(),
                        "PUBLISHING",
                        CloudItem.Columns.LOCAL_CID.getName(),
                        "d46d2d73-040d-4494-aadc-f38481e84fdd");
                db.execSQL(insert);

                // A new Calendar is taken before each row so that no state carries over from the
                // previous one; all fields are then set explicitly again.
                calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, 2014);
                calendar.set(Calendar.MONTH, 1);
                calendar.set(Calendar.DAY_OF_MONTH, 27);
                calendar.set(Calendar.HOUR_OF_DAY, 10);
                calendar.set(Calendar.MINUTE, 27);
                calendar.set(Calendar.SECOND, 33);
                // With 999 milliseconds, integer division by 1000 drops the fraction: 1000 * s +
                // 999 becomes s, the same second that 0 milliseconds would give.
                calendar.set(Calendar.MILLISECOND, 999);
                // Same template as the first demo row; the category, hash, instrument id, file
                // name, timestamp and local cid differ.
                insert = String.format("INSERT INTO %1$s (%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES (%3$d, '%5$s', %7$d, '%9$s', '%11$s', %13$d, '%15$s', '%17$s', '%19$s', '%21$s');",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.CID.getName(),
                        -1,
                        CloudItem.Columns.CDPK.getName(),
                        "",
                        CloudItem.Columns.LASTUPDATE.getName(),
                        calendar.getTimeInMillis() / 1000,
                        CloudItem.Columns.CATEGORY.getName(),
                        "inrush",
                        CloudItem.Columns.HASH.getName(),
                        "Demo Inrush_2702141027_14600",
                        CloudItem.Columns.INSTRUMENTID.getName(),
                        4,
                        CloudItem.Columns.FILENAME.getName(),
                        "Demo Inrush",
                        CloudItem.Columns.NOTE.getName(),
                        "",
                        CloudItem.Columns.STATUS.getName(),
                        "PUBLISHING",
                        CloudItem.Columns.LOCAL_CID.getName(),
                        "47cc7bf0-09e0-483c-a024-ec5df37906c2");
                db.execSQL(insert);

                calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, 2014);
                calendar.set(Calendar.MONTH, 2);
                calendar.set(Calendar.DAY_OF_MONTH, 10);
                calendar.set(Calendar.HOUR_OF_DAY, 14);
                calendar.set(Calendar.MINUTE, 3);
                calendar.set(Calendar.SECOND, 38);
                calendar.set(Calendar.MILLISECOND, 999);
                // Third demo row, linked to instrument id 6, which step 11 inserted. Its category
                // matches the family value that instrument row received.
                insert = String.format("INSERT INTO %1$s (%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES (%3$d, '%5$s', %7$d, '%9$s', '%11$s', %13$d, '%15$s', '%17$s', '%19$s', '%21$s');",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.CID.getName(),
                        -1,
                        CloudItem.Columns.CDPK.getName(),
                        "",
                        CloudItem.Columns.LASTUPDATE.getName(),
                        calendar.getTimeInMillis() / 1000,
                        CloudItem.Columns.CATEGORY.getName(),
                        "verify",
                        CloudItem.Columns.HASH.getName(),
                        "Demo MacroTestG3_1003141403_15400",
                        CloudItem.Columns.INSTRUMENTID.getName(),
                        6,
                        CloudItem.Columns.FILENAME.getName(),
                        "Demo MacroTestG3",
                        CloudItem.Columns.NOTE.getName(),
                        "",
                        CloudItem.Columns.STATUS.getName(),
                        "PUBLISHING",
                        CloudItem.Columns.LOCAL_CID.getName(),
                        "76c83833-a9d7-4482-a5c5-bc6ed42d1fbc");
                db.execSQL(insert);

                calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, 2012);
                calendar.set(Calendar.MONTH, 2);
                calendar.set(Calendar.DAY_OF_MONTH, 26);
                calendar.set(Calendar.HOUR_OF_DAY, 12);
                calendar.set(Calendar.MINUTE, 45);
                calendar.set(Calendar.SECOND, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                // Instrument id 21 has no instrument row until step 17 inserts one.
                insert = String.format("INSERT INTO %1$s (%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES (%3$d, '%5$s', %7$d, '%9$s', '%11$s', %13$d, '%15$s', '%17$s', '%19$s', '%21$s');",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.CID.getName(),
                        -1,
                        CloudItem.Columns.CDPK.getName(),
                        "",
                        CloudItem.Columns.LASTUPDATE.getName(),
                        calendar.getTimeInMillis() / 1000,
                        CloudItem.Columns.CATEGORY.getName(),
                        "solar",
                        CloudItem.Columns.HASH.getName(),
                        "Demo IV",
                        CloudItem.Columns.INSTRUMENTID.getName(),
                        21,
                        CloudItem.Columns.FILENAME.getName(),
                        "Demo IV_2603121245_14200",
                        CloudItem.Columns.NOTE.getName(),
                        "",
                        CloudItem.Columns.STATUS.getName(),
                        "PUBLISHING",
                        CloudItem.Columns.LOCAL_CID.getName(),
                        "aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa");
                db.execSQL(insert);
                break;

            case 13:
                // DEFAULT 0 gives every existing instrument row a showable value of 0 rather than
                // NULL, so the comparisons with 0 or 1 in step 15 see them. Later inserts that
                // leave this column out also get 0, which covers every seed insert from step 17
                // on.
                updateTable = String.format("ALTER TABLE %s ADD COLUMN %s %s DEFAULT 0;",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.SHOWABLE.getName(),
                        Instrument.Columns.SHOWABLE.getType());
                db.execSQL(updateTable);
                break;

            case 14:
                // Same DEFAULT 0 pattern: every cloud item starts as non-demo, and the next
                // statement then flags the four seed rows.
                updateTable = String.format("ALTER TABLE %s ADD COLUMN %s %s DEFAULT 0;",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.IS_DEMO.getName(),
                        CloudItem.Columns.IS_DEMO.getType());
                db.execSQL(updateTable);
                // Flags as demo only the rows whose local cid is one of the four inserted by step
                // 12. Rows the app added with any other local cid keep 0.
                updateTable = String.format("UPDATE %1$s SET %2$s = 1 WHERE %3$s IN ('d46d2d73-040d-4494-aadc-f38481e84fdd', '47cc7bf0-09e0-483c-a024-ec5df37906c2', '76c83833-a9d7-4482-a5c5-bc6ed42d1fbc', 'aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa');",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.IS_DEMO.getName(),
                        CloudItem.Columns.LOCAL_CID.getName());
                db.execSQL(updateTable);
                break;

            case 15:
                // Sets showable to 1 on each instrument whose cid appears as the instrument id of
                // a cloud item that is not a demo and whose status differs from the CLOUD status
                // string. On a fresh install the only cloud items are the four demo rows, all
                // flagged 1, so the subquery is empty and no instrument changes. A NULL status
                // makes NOT IN evaluate to NULL, so such items do not count either.
                updateTable = String.format("UPDATE %1$s SET %2$s = 1 WHERE %3$s IN (SELECT %4$s FROM %5$s WHERE %6$s = 0 AND %7$s NOT IN ('%8$s'));",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.SHOWABLE.getName(),
                        Instrument.Columns.CID.getName(),
                        CloudItem.Columns.INSTRUMENTID,
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.IS_DEMO,
                        CloudItem.Columns.STATUS,
                        CloudItem.Status.CLOUD);
                db.execSQL(updateTable);
                break;

            case 16:
                // Sets the file name of each of the four demo rows, found by local cid, to the
                // same short value; onDowngrade step 16 writes distinct names back. The four
                // statements differ only in the local cid they match.
                updateTable = String.format("UPDATE %1$s SET %2$s = '%3$s' WHERE %4$s = '76c83833-a9d7-4482-a5c5-bc6ed42d1fbc';",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.FILENAME.getName(),
                        "Demo",
                        CloudItem.Columns.LOCAL_CID.getName());
                db.execSQL(updateTable);
                updateTable = String.format("UPDATE %1$s SET %2$s = '%3$s' WHERE %4$s = '47cc7bf0-09e0-483c-a024-ec5df37906c2';",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.FILENAME.getName(),
                        "Demo",
                        CloudItem.Columns.LOCAL_CID.getName());
                db.execSQL(updateTable);
                updateTable = String.format("UPDATE %1$s SET %2$s = '%3$s' WHERE %4$s = 'd46d2d73-040d-4494-aadc-f38481e84fdd';",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.FILENAME.getName(),
                        "Demo",
                        CloudItem.Columns.LOCAL_CID.getName());
                db.execSQL(updateTable);
                updateTable = String.format("UPDATE %1$s SET %2$s = '%3$s' WHERE %4$s = 'aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa';",
                        CloudItem.TABLE_NAME,
                        CloudItem.Columns.FILENAME.getName(),
                        "Demo",
                        CloudItem.Columns.LOCAL_CID.getName());
                db.execSQL(updateTable);
                break;

            case 17:
                // From this step on, each step inserts one instrument with ten column pairs. The
                // answer key sits between the code and manual columns, and the last update (%21$d)
                // is the only unquoted value. Empty description, manual and datasheet values are
                // stored as empty strings, not NULL, and showable takes its default of 0.
                String insert21Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        21,
                        Instrument.Columns.NAME.getName(),
                        "SOLARIVW",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "solar",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "SOLARIVW",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "SOLARIVW",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert21Instrument);
                break;

            case 18:
                // Instrument cids do not follow step numbers: this step inserts cid 23, and step
                // 28 inserts cid 16. A new step needs a cid that no earlier step used, because
                // getInstruments shows only the first row for a repeated cid.
                String insert23Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        23,
                        Instrument.Columns.NAME.getName(),
                        "GSC60",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "verify",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "GSC60",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "GSC60",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert23Instrument);
                break;

            case 19:
                // The name written here differs from the code and answer key strings, so
                // getInstrument by name and getInstrumentByAnswerKey need different strings to
                // find this same row.
                String insert24Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        24,
                        Instrument.Columns.NAME.getName(),
                        "IV400",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "solar",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "IV-400W",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "IV-400W",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert24Instrument);
                break;

            case 20:
                // The code and answer key are the same string, as in every seed row from step 11
                // on.
                String insert25Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        25,
                        Instrument.Columns.NAME.getName(),
                        "GSC60R",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "verify",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "GSC60R",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "GSC60R",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert25Instrument);
                break;

            case 21:
                // Here %3$d receives cid 26 and %21$d receives the last update value 0. The
                // remaining nineteen arguments are the table name and the column name and quoted
                // value pairs.
                String insert26Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        26,
                        Instrument.Columns.NAME.getName(),
                        "I-V415w",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "solar",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "I-V415W",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "I-V415W",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert26Instrument);
                break;

            case 22:
                // This row, cid 27, is in the same family as the rows from steps 17, 19 and 21, so
                // family-based grouping elsewhere treats them alike.
                String insert27Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        27,
                        Instrument.Columns.NAME.getName(),
                        "SOLAR-515w",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "solar",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "SLR515W",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "SLR515W",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert27Instrument);
                break;
            case 23:
                // Inserts cid 28, followed by cids 29 and 30 in the next two steps. Each step
                // inserts exactly one row, so a device upgraded from any version receives each of
                // these rows once.
                String insert28Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        28,
                        Instrument.Columns.NAME.getName(),
                        "MT-300",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "verify",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "MT-300",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "MT-300",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert28Instrument);
                break;

            case 24:
                String insert29Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        29,
                        Instrument.Columns.NAME.getName(),
                        "MT-200",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "verify",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "MT-200",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "MT-200",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert29Instrument);
                break;

            case 25:
                // Same template again. Only the cid, the name, the family and the code and answer
                // key pair change from step to step.
                String insert30Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        30,
                        Instrument.Columns.NAME.getName(),
                        "MT-100",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "verify",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "MT-100",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "MT-100",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert30Instrument);
                break;

            case 26:
                // cid 31 and the next step's cid 32 both get the analyser family used by the step
                // 6 seed rows.
                String insert31Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        31,
                        Instrument.Columns.NAME.getName(),
                        "WSP-822w",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "analyser",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "WSP-822W",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "WSP-822W",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert31Instrument);
                break;

            case 27:
                String insert32Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        32,
                        Instrument.Columns.NAME.getName(),
                        "WSP-821w",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "analyser",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "WSP-821W",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "WSP-821W",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert32Instrument);
                break;

            case 28:
                // Inserts cid 16, lower than the cids of earlier steps. Every lookup here matches
                // exact values, so the order of cids has no effect.
                String insert16Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        16,
                        Instrument.Columns.NAME.getName(),
                        "MET5035M",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "verify",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "MET-5035M",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "MET-5035M",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert16Instrument);
                break;

            case 29:
                // cid 17 continues the low-numbered pair started in step 28. Its code and answer
                // key equal its name.
                String insert17Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        17,
                        Instrument.Columns.NAME.getName(),
                        "AKE820",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "analyser",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "AKE820",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "AKE820",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert17Instrument);
                break;

            case 30:
                // cid 35. The code stored here is shorter than the name, so the name and answer
                // key lookups again use different strings.
                String insert35Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        35,
                        Instrument.Columns.NAME.getName(),
                        "AKIP-2303",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "analyser",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "AK2303",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "AK2303",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert35Instrument);
                break;

            case 31:
                // cid 36, solar family. Like the other seed rows, its manual and datasheet are
                // empty strings rather than NULL.
                String insert36Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        36,
                        Instrument.Columns.NAME.getName(),
                        "IV500W",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "solar",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "IV-500W",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "IV-500W",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert36Instrument);
                break;
            case 32:
                // cid 37. The name contains a space, which is harmless inside the quoted literal.
                String insert37Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        37,
                        Instrument.Columns.NAME.getName(),
                        "SOLAR IVe",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "solar",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "SOLARIVE",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "SOLARIVE",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert37Instrument);
                break;

            case 33:
                // cid 38. Its code and answer key differ from its name.
                String insert38Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        38,
                        Instrument.Columns.NAME.getName(),
                        "PVCHECKS",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "solar",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "PV-215",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "PV-215",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert38Instrument);
                break;

            case 34:
                // Last step, matching DATABASE_VERSION 34. A step 35 goes after this case,
                // together with raising that constant.
                String insert39Instrument = String.format("INSERT INTO %1$s "
                                + "(%2$s, %4$s, %6$s, %8$s, %10$s, %12$s, %14$s, %16$s, %18$s, %20$s) VALUES "
                                + "(%3$d, '%5$s', '%7$s', '%9$s', '%11$s', '%13$s', '%15$s', '%17$s', '%19$s', %21$d);",
                        Instrument.TABLE_NAME,
                        Instrument.Columns.CID.getName(),
                        39,
                        Instrument.Columns.NAME.getName(),
                        "MFT-PRO",
                        Instrument.Columns.DESCRIPTION.getName(),
                        "",
                        Instrument.Columns.FAMILY.getName(),
                        "verify",
                        Instrument.Columns.FIRMWARE.getName(),
                        "1.0",
                        Instrument.Columns.HTCODE.getName(),
                        "MFTPRO",
                        Instrument.Columns.ANSWERKEY.getName(),
                        "MFTPRO",
                        Instrument.Columns.MANUAL.getName(),
                        "",
                        Instrument.Columns.DATASHEET.getName(),
                        "",
                        Instrument.Columns.LASTUPDATE.getName(),
                        0);
                db.execSQL(insert39Instrument);
                break;
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs each step after the stored version, up to the new one, in ascending order. For
        // example, a database at version 14 upgraded to 34 runs steps 15 to 34, so step 15 sees
        // the app's real cloud items and can mark instruments showable, which does not happen on a
        // fresh install.
        for (int i = (oldVersion+1); i <= newVersion; ++i) {
            doUpgrade(db, i);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        String dropTable, updateTable;
        Calendar calendar = Calendar.getInstance();
        // Undoes steps from oldVersion down to newVersion + 1, newest first. Only steps 2, 3, 5, 6
        // and 16 have a case; stepping down through any other version leaves its columns and rows
        // in place. For example, going from 16 to 14 runs i = 16, which restores the demo file
        // names, and i = 15, which matches no case.
        for (int i = oldVersion; i > newVersion; --i) {
            switch (i) {
                case 2:
                    // DROP TABLE without IF EXISTS throws if the table is already gone. It removes
                    // the table together with all of its rows.
                    dropTable = "DROP TABLE " + User.TABLE_NAME + ";";
                    db.execSQL(dropTable);
                    break;

                case 3:
                    dropTable = "DROP TABLE " + CloudItem.TABLE_NAME + ";";
                    db.execSQL(dropTable);
                    break;

                case 5:
                    // Inverse of step 5: every status value is written back in lower case.
                    updateTable = String.format("UPDATE %1$s SET %2$s = lower(%2$s);",
                            CloudItem.TABLE_NAME,
                            CloudItem.Columns.STATUS.getName());
                    db.execSQL(updateTable);
                    break;

                case 6:
                    // Dropping the instrument table also discards the columns and seed rows that
                    // steps 8 and later added to it.
                    dropTable = "DROP TABLE " + Instrument.TABLE_NAME + ";";
                    db.execSQL(dropTable);
                    break;

                case 16:
                    // Writes a distinct file name back to each demo row, matched by local cid.
                    // Rows whose local cid is not one of these four are untouched.
                    updateTable = String.format("UPDATE %1$s SET %2$s = '%3$s' WHERE %4$s = '76c83833-a9d7-4482-a5c5-bc6ed42d1fbc';",
                            CloudItem.TABLE_NAME,
                            CloudItem.Columns.FILENAME.getName(),
                            "Demo MacroTestG3",
                            CloudItem.Columns.LOCAL_CID.getName());
                    db.execSQL(updateTable);
                    updateTable = String.format("UPDATE %1$s SET %2$s = '%3$s' WHERE %4$s = '47cc7bf0-09e0-483c-a024-ec5df37906c2';",
                            CloudItem.TABLE_NAME,
                            CloudItem.Columns.FILENAME.getName(),
                            "Demo Inrush",
                            CloudItem.Columns.LOCAL_CID.getName());
                    db.execSQL(updateTable);
                    updateTable = String.format("UPDATE %1$s SET %2$s = '%3$s' WHERE %4$s = 'd46d2d73-040d-4494-aadc-f38481e84fdd';",
                            CloudItem.TABLE_NAME,
                            CloudItem.Columns.FILENAME.getName(),
                            "Demo rec 9022",
                            CloudItem.Columns.LOCAL_CID.getName());
                    db.execSQL(updateTable);
                    updateTable = String.format("UPDATE %1$s SET %2$s = '%3$s' WHERE %4$s = 'aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa';",
                            CloudItem.TABLE_NAME,
                            CloudItem.Columns.FILENAME.getName(),
                            "Demo IV",
                            CloudItem.Columns.LOCAL_CID.getName());
                    db.execSQL(updateTable);
                    break;
            }
        }
    }


    /*USER FUNCTIONS*/
    public User getFirstUser() {
        // getReadableDatabase can itself trigger onCreate or onUpgrade on first use. The handle is
        // closed in finally even when the read throws.
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            User user = getFirstUser(db);
            return user;
        } finally {
            db.close();
        }
    }

    /**
     * Selects every row without ordering and builds a User from the first one only; returns null
     * when the table is empty. The cursor is closed here, but the database stays open for the
     * caller.
     */
    public User getFirstUser(SQLiteDatabase db) {
        User user = null;
        String select = String.format("SELECT * FROM %s", User.TABLE_NAME);
        Cursor cursor = db.rawQuery(select, null);
        if ((cursor != null) && cursor.moveToFirst()) {
            user = new User(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return user;
    }

    /**
     * Keeps at most one user: the table is emptied, the given user is inserted, and the stored row
     * is read back. The returned object therefore reflects what the database holds rather than the
     * input. If the insert throws a SQLException, the delete has already run, so the table is left
     * empty and null is returned.
     */
    public User saveUser(User user) {
        SQLiteDatabase db = this.getWritableDatabase();
        User saved = null;
        try {
            // deleting all
            db.delete(User.TABLE_NAME, null, null);
            db.insertOrThrow(User.TABLE_NAME, null, user.getContentValues());
            // Reads through the same handle. The no-argument getFirstUser closes the database it
            // gets in its own finally block, which is why the handle-taking version is used here.
            saved = getFirstUser(db);
        } catch (SQLException e) {
        } finally {
            db.close();
        }
        return saved;
    }

    public void deleteUser() {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // A null where clause deletes every row in the table.
            db.delete(User.TABLE_NAME, null, null);
        } finally {
            db.close();
        }
    }


    /*CLOUDITEM FUNCTIONS*/
    public ModelList<CloudItem> getCloudItems() {
        // Returns every cloud item in the order SQLite yields them, including demo items and items
        // in any status. The list is empty, not null, when the table has no rows.
        ModelList<CloudItem> items = new ModelList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String select = String.format("SELECT * FROM %s", CloudItem.TABLE_NAME);
        Cursor cursor = db.rawQuery(select, null);
        try {
            // A new cursor sits before the first row, so the first moveToNext lands on row one,
            // and moveToNext returns false once past the last row.
            while(cursor.moveToNext()) {
                CloudItem item = CloudItem.create(cursor);
                items.add(item);
            }
        } finally {
            // The cursor is closed before the database that produced it.
            cursor.close();
            db.close();
        }
        return items;
    }

    /**
     * The argument can be either a cid or a local cid; the two-argument version matches both
     * columns.
     */
    public CloudItem getCloudItem(String cid) {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            CloudItem item = getCloudItem(cid, db);
            return item;
        } finally {
            db.close();
        }
    }

    public CloudItem getCloudItem(String cid, SQLiteDatabase db) {
        CloudItem historyItem = null;
        // Binds the same value to both placeholders, so one call finds an item by its cid or by
        // its local cid. When several rows match, only the first returned row is used. Passing
        // null as the column list selects every column for CloudItem.create. A null cid makes
        // Android's argument binding throw IllegalArgumentException.
        Cursor cursor = db.query(
                CloudItem.TABLE_NAME,
                null,
                String.format(
                        "%s=? OR %s=?",
                        CloudItem.Columns.CID.getName(),
                        CloudItem.Columns.LOCAL_CID.getName()),
                new String[]{
                        cid,
                        cid},
                null,
                null,
                null);
        if ((cursor != null) && cursor.moveToFirst()) {
            historyItem = CloudItem.create(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return historyItem;
    }

    /**
     * Opens a writable handle, inserts the item and reads it back, then closes the handle. Returns
     * null if the insert fails.
     */
    public CloudItem addCloudItem(CloudItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            CloudItem saved = addCloudItem(item, db);
            return saved;
        } finally {
            db.close();
        }
    }

    public CloudItem addCloudItem(CloudItem item, SQLiteDatabase db) {
        CloudItem saved = null;
        try {
            // insertOrThrow throws SQLException on a constraint or other insert failure instead of
            // returning -1; the catch below turns that into a null result.
            db.insertOrThrow(CloudItem.TABLE_NAME, null, item.getContentValues());
            // Reads the row back by key through the same handle. If the key matches no cid or
            // local cid, null is returned even though the insert succeeded.
            saved = getCloudItem(item.getKey(), db);
        } catch (SQLException e) {
        }
        return saved;
    }

    public CloudItem updateCloudItem(CloudItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The handle-taking version does the update and the read-back; this wrapper only owns
            // opening and closing.
            CloudItem saved = updateCloudItem(item, db);
            return saved;
        } finally {
            db.close();
        }
    }

    public CloudItem updateCloudItem(CloudItem item, SQLiteDatabase db) {
        CloudItem saved = null;
        try {
            String whereKeyColName = item.getKeyColName();
            // Writes all of the item's ContentValues to every row whose key column, chosen by
            // getKeyColName, equals getKey. An update that matches no rows does not throw, and the
            // read-back then finds nothing unless another row holds that value in its cid or local
            // cid column.
            db.update(
                    CloudItem.TABLE_NAME,
                    item.getContentValues(),
                    String.format(
                            "%s=?",
                            whereKeyColName),
                    new String[]{
                            item.getKey()});
            // The read-back matches either cid column, while the update used only the column named
            // by getKeyColName.
            saved = getCloudItem(item.getKey(), db);
        } catch (SQLException e) {
        }
        return saved;
    }

    public CloudItem saveCloudItem(CloudItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // Lookup and write happen on one handle: a row found by key in either cid column means
            // update, otherwise insert. No transaction spans the two statements.
            CloudItem historyItem = getCloudItem(item.getKey(), db);
            if (historyItem == null) {
                return addCloudItem(item, db);
            } else {
                return updateCloudItem(item, db);
            }
        } finally {
            db.close();
        }
    }

    /*INSTRUMENT FUNCTIONS*/
    public ModelList<Instrument> getInstruments() {
        // Returns each instrument cid once, keeping the first row for each cid in the order the
        // query returns them.
        ModelList<Instrument> items = new ModelList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String select = String.format("SELECT * FROM %s", Instrument.TABLE_NAME);
        Cursor cursor = db.rawQuery(select, null);
        try {
            // contains compares by equals, so boxed cid values are matched by number, not by
            // identity.
            ArrayList<Integer> alreadyAddedInstrumentsCid = new ArrayList<>();
            while (cursor.moveToNext()) {
                // The constructor reads the cursor's current row, so it has to be called before
                // the next moveToNext.
                Instrument item = new Instrument(cursor);
                // Skip instruments stored more than once with the same cid
                if (!alreadyAddedInstrumentsCid.contains(item.getCid())) {
                    alreadyAddedInstrumentsCid.add(item.getCid());
                    items.add(item);
                }
            }
        } finally {
            cursor.close();
            db.close();
        }
        return items;
    }

    public Instrument saveInstrument(Instrument item) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            // The handle-taking version looks up, then inserts or updates; this wrapper owns the
            // handle.
            return saveInstrument(item, db);
        } finally {
            db.close();
        }
    }

    public Instrument saveInstrument(Instrument item, SQLiteDatabase db) {
        // getKey is compared with the cid column, so the key has to carry the instrument's cid.
        // Insert or update then runs through the same open handle.
        Instrument historyItem = getInstrument(item.getKey(), db);
        if (historyItem == null) {
            return addInstrument(item, db);
        } else {
            return updateInstrument(item, db);
        }
    }

    /**
     * Despite its name, this updates an instrument through updateInstrument on a new writable
     * handle, which it closes afterwards. The result is null if the update throws or if no row
     * with the item's cid exists afterwards.
     */
    public Instrument updateCloudItem(Instrument item) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Instrument saved = updateInstrument(item, db);
            return saved;
        } finally {
            db.close();
        }
    }

    public Instrument updateInstrument(Instrument item, SQLiteDatabase db) {
        Instrument saved = null;
        try {
            // Every row whose cid column equals getKey is overwritten with the item's
            // ContentValues, including rows that repeat the cid. The read-back then returns only
            // the first matching row.
            db.update(
                    Instrument.TABLE_NAME,
                    item.getContentValues(),
                    String.format(
                            "%s=?",
                            Instrument.Columns.CID.getName()),
                    new String[]{
                            item.getKey()});
            saved = getInstrument(item.getKey(), db);
        } catch (SQLException e) {
        }
        return saved;
    }

    public Instrument addInstrument(Instrument item) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            Instrument saved = addInstrument(item, db);
            return saved;
        } finally {
            db.close();
        }
    }

    /**
     * Same insert-then-read-back pattern as addCloudItem, but the read-back goes through
     * getInstrument, which matches the cid column only.
     */
    public Instrument addInstrument(Instrument item, SQLiteDatabase db) {
        Instrument saved = null;
        try {
            db.insertOrThrow(Instrument.TABLE_NAME, null, item.getContentValues());
            saved = getInstrument(item.getKey(), db);
        } catch (SQLException e) {
        }
        return saved;
    }

    public Instrument getInstrument(String cid) {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Instrument item = getInstrument(cid, db);
            return item;
        } finally {
            db.close();
        }
    }

    public Instrument getInstrument(String cid, SQLiteDatabase db) {
        Instrument item = null;
        // The cid is bound as text. How it compares with the stored value depends on the type that
        // Instrument.Columns declares for that column.
        Cursor cursor = db.query(
                Instrument.TABLE_NAME,
                null,
                String.format(
                        "%s=?",
                        Instrument.Columns.CID.getName()),
                new String[]{
                        cid},
                null,
                null,
                null);
        if ((cursor != null) && cursor.moveToFirst()) {
            item = new Instrument(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return item;
    }

    public Instrument getInstrument(String name, String firmware) {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Instrument item = getInstrument(name, firmware, db);
            return item;
        } finally {
            db.close();
        }
    }

    public Instrument getInstrument(String name, String firmware, SQLiteDatabase db) {
        Instrument item = null;
        // Matches on the name column alone and returns the first matching row, or null when none
        // matches.
        Cursor cursor = db.query(
                Instrument.TABLE_NAME,
                null,
                String.format(
                        "%s=?",
                        Instrument.Columns.NAME.getName()),
                new String[]{
                        name},
                null,
                null,
                null);
        if ((cursor != null) && cursor.moveToFirst()) {
            item = new Instrument(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return item;
    }

    public Instrument getInstrumentByAnswerKey(String answerKey) {
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Instrument item = getInstrumentByAnswerKey(answerKey, db);
            return item;
        } finally {
            db.close();
        }
    }

    public Instrument getInstrumentByAnswerKey(String answerKey, SQLiteDatabase db) {
        Instrument item = null;
        // Seed rows from step 6 have an answer key only after step 10 copies their code into it.
        // Every later seed row stores its code as its answer key.
        Cursor cursor = db.query(
                Instrument.TABLE_NAME,
                null,
                String.format(
                        "%s=?",
                        Instrument.Columns.ANSWERKEY.getName()),
                new String[]{
                        answerKey},
                null,
                null,
                null);
        if ((cursor != null) && cursor.moveToFirst()) {
            item = new Instrument(cursor);
        }
        if (cursor != null) {
            cursor.close();
        }
        return item;
    }


    /*EXTENDED FUNCTIONS*/
    public ModelList<CloudItem> getCloudItemsByInstrumentId(Integer instrumentId) {
        ModelList<CloudItem> items = new ModelList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Lists one instrument's cloud items whose status is not the CLOUD string. The values are
        // formatted into the SQL text rather than bound: for instrumentId 5, the condition reads
        // instrument id = 5 and status <> the quoted CLOUD string. Rows with a NULL status are
        // excluded too, because NULL <> anything yields NULL, not true.
        String select = String.format(
                "SELECT * FROM %s WHERE %s=%d AND %s<>'%s'",
                CloudItem.TABLE_NAME,
                CloudItem.Columns.INSTRUMENTID.getName(),
                instrumentId,
                CloudItem.Columns.STATUS.getName(),
                CloudItem.Status.CLOUD.toString());
        Cursor cursor = db.rawQuery(select, null);
        try {
            while(cursor.moveToNext()) {
                CloudItem item = CloudItem.create(cursor);
                items.add(item);
            }
        } finally {
            cursor.close();
            db.close();
        }
        return items;
    }

    /*COMMON FUNCTIONS*/
    public void deleteCloudItem(CloudItem item, SQLiteDatabase db) {
        // Deletes the rows whose key column, chosen by getKeyColName, equals getKey. The handle
        // stays open for the caller, and a key that matches no row deletes nothing without
        // throwing.
        String whereKeyColName = item.getKeyColName();
        db.delete(
                CloudItem.TABLE_NAME,
                String.format(
                        "%s=?",
                        whereKeyColName),
                new String[]{
                        item.getKey()});
    }

    public void deleteCloudItem(CloudItem item) {
        SQLiteDatabase db = this.getWritableDatabase();
            try {
                // The handle-taking version does the delete; this wrapper only opens and closes
                // the writable handle.
                deleteCloudItem(item, db);
            } finally {
                db.close();
            }
    }

    /**
     * Runs an update on any table, given as a name. whereArgs fill the ? marks in whereClause in
     * order, and a null whereClause updates every row. The affected-row count that update returns
     * is discarded, and the handle is closed afterwards.
     */
    public void rawUpdate(String table, ContentValues values, String whereClause, String[] whereArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.update(table, values, whereClause, whereArgs);
        } finally {
            db.close();
        }
    }
}
