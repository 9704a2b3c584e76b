/*
 * Opens HTDatabaseHelper on the Robolectric application context to check a fresh install: exactly
 * three app tables, the seeded instrument keys and four demo cloud items. It also checks that a
 * user and a cloud item built from JSON, shaped as the server sends them, are saved through the
 * helpers and read back equal. Equality is checked both with equals and by requiring every input
 * map entry to survive in the saved row's map.
 */
package it.sellevan.app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelsavik.android.JsonObjectCursor;

import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.database.models.LocalCloudItem;
import it.sellevan.app.database.models.User;
import it.sellevan.app.helpers.CloudItemsHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

/** A fresh install's database, and rows saved through the helpers. */
@RunWith(RobolectricTestRunner.class)
public class HTDatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void freshDatabaseHasItsTablesSeededInstrumentsAndDemoItems() {
        HTDatabaseHelper helper = new HTDatabaseHelper(context);

        TreeSet<String> tables = new TreeSet<>();
        SQLiteDatabase db = helper.getReadableDatabase();
        // Android adds android_metadata to each database it opens, so that table is left out.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name<>'android_metadata'", null);
        while (cursor.moveToNext()) {
            tables.add(cursor.getString(0));
        }
        cursor.close();
        db.close();
        assertEquals(new TreeSet<>(Arrays.asList("cloud_items", "instruments", "users")), tables);

        TreeSet<Integer> cids = new TreeSet<>();
        for (Instrument instrument : helper.getInstruments()) {
            // Instrument keys are strings, parsed to integers so that the set sorts and compares
            // them by number, 21 keys in all.
            cids.add(Integer.valueOf(instrument.getKey()));
        }
        assertEquals(new TreeSet<>(Arrays.asList(4, 5, 6, 16, 17, 21, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 35, 36, 37, 38, 39)), cids);
        // step 10 copied the code into the answer key
        assertEquals("5", helper.getInstrumentByAnswerKey("PQA820").getKey());

        ArrayList<String> demoKeys = new ArrayList<>();
        for (CloudItem item : helper.getCloudItems()) {
            assertTrue(item instanceof LocalCloudItem);
            assertTrue(item.isDemo());
            assertEquals(CloudItem.Status.PUBLISHING, item.getStatus());
            demoKeys.add(item.getKey());
        }
        assertEquals(new TreeSet<>(Arrays.asList("d46d2d73-040d-4494-aadc-f38481e84fdd", "47cc7bf0-09e0-483c-a024-ec5df37906c2",
                "76c83833-a9d7-4482-a5c5-bc6ed42d1fbc", "aaaaaaaa-aaaa-aaaa-aaaa-aaaaaaaaaaaa")), new TreeSet<>(demoKeys));
        // The size check alongside the set proves there are no duplicate demo items.
        assertEquals(4, demoKeys.size());
    }

    @Test
    public void userAndCloudItemSavedThroughTheHelpersReadBackEqual() throws Exception {
        HTDatabaseHelper helper = new HTDatabaseHelper(context);

        // as the login reply carries it: extra keys are not columns, last_login is absent
        User user = new User(new JsonObjectCursor(new JSONObject(
                "{\"cid\":7,\"username\":\"ada\",\"session\":\"s3ss\",\"nome\":\"Ada\",\"cloudspace\":1000,"
                        + "\"cloudspaceused\":250,\"linkedinstruments\":2,\"unknown_key\":\"x\"}")));
        // The map returned on saving may hold more entries than the input, for columns the reply
        // lacks, but it must hold every entry of the input.
        User saved = helper.saveUser(user);
        assertEquals(user, saved);
        // columns the reply lacks read back as null
        assertTrue(saved.getMap().entrySet().containsAll(user.getMap().entrySet()));
        // getFirstUser reads the stored row back, including the used cloud space of 250.
        assertEquals(250, helper.getFirstUser().getCloudSpaceUsed());

        // as a server listing carries it: no status (so CLOUD), no local columns
        CloudItem item = CloudItem.create(new JsonObjectCursor(new JSONObject(
                "{\"cid\":42,\"cdpk\":\"pk-42\",\"lastupdate\":1500000000,\"category\":\"verify\",\"hash\":\"h\","
                        + "\"instrumentid\":6,\"filename\":\"site.zbs\",\"note\":\"n\"}")));
        new CloudItemsHelper().saveCloudItem(context, item);
        // The item is saved through CloudItemsHelper and read back by the database helper, using
        // the string form of its cid as the key.
        CloudItem read = helper.getCloudItem("42");
        assertEquals(item, read);
        assertTrue(read.getMap().entrySet().containsAll(item.getMap().entrySet()));
        // With no status in the listing, the stored item reads back as CLOUD, and its
        // last-modified value comes through unchanged.
        assertEquals(CloudItem.Status.CLOUD, read.getStatus());
        assertEquals(item.getLastModified(), read.getLastModified());
    }
}
