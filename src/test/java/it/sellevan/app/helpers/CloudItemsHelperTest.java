package it.sellevan.app.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.pelsavik.android.JsonObjectCursor;
import com.sun.net.httpserver.HttpServer;

import it.sellevan.app.database.HTDatabaseHelper;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.User;
import it.sellevan.app.utils.UrlManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Reconciliation of the server listing (op=showcloud) with the local cloud_items rows. */
@RunWith(RobolectricTestRunner.class)
public class CloudItemsHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static JSONObject item(int cid, long lastupdate, String note) throws Exception {
        return new JSONObject().put("cid", cid).put("cdpk", "pk-" + cid).put("lastupdate", lastupdate)
                .put("category", "recording").put("hash", "h").put("instrumentid", 5).put("filename", "f" + cid).put("note", note);
    }

    @Test
    public void keepsAddsAndMarksRowsByKey() throws Exception {
        CloudItemsHelper helper = new CloudItemsHelper();
        HTDatabaseHelper db = new HTDatabaseHelper(context);
        helper.saveCloudItem(context, CloudItem.create(new JsonObjectCursor(item(10, 1000, "same"))));
        helper.saveCloudItem(context, CloudItem.create(new JsonObjectCursor(item(11, 1000, "old"))));
        helper.saveCloudItem(context, CloudItem.create(new JsonObjectCursor(item(12, 1000, "l").put("status", "SYNCHRONIZED"))));
        helper.saveCloudItem(context, CloudItem.create(new JsonObjectCursor(item(13, 3000, "l").put("status", "SYNCHRONIZED"))));
        helper.saveCloudItem(context, CloudItem.create(new JsonObjectCursor(item(14, 1000, "gone"))));
        helper.saveCloudItem(context, CloudItem.create(new JsonObjectCursor(item(15, 1000, "mine").put("status", "SYNCHRONIZED"))));

        String listing = new JSONObject().put("esito", 1).put("payload", new JSONObject().put("categories",
                new org.json.JSONArray().put(new JSONObject().put("items", new org.json.JSONArray()
                        .put(item(10, 1000, "same")).put(item(11, 2000, "new")).put(item(12, 2000, "s"))
                        .put(item(13, 2000, "s")).put(item(16, 2000, "added")))))).toString();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/gateway", exchange -> {
            byte[] body = listing.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Bundle urls = new Bundle();
            urls.putString("base", "127.0.0.1:" + server.getAddress().getPort());
            urls.putString("jsongateway_url", "/gateway");
            final boolean[] loaded = {false};
            helper.registerListener((CloudItemsHelper.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{CloudItemsHelper.Listener.class}, (proxy, method, args) -> {
                        loaded[0] |= method.getName().equals("on_CloudItemsHelper_CloudLoadingSuccess");
                        return null;
                    }));
            User user = new User(new JsonObjectCursor(new JSONObject("{\"cid\":7,\"session\":\"s\"}")));
            helper.startCloudLoading(context, new UrlManager("en", urls), user);
            for (long end = System.currentTimeMillis() + 20000; !loaded[0] && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue(loaded[0]);
        } finally {
            server.stop(0);
        }

        // CLOUD rows mirror the server: kept when equal, replaced when the dates differ
        assertEquals("same", db.getCloudItem("10").getNote());
        assertEquals("new", db.getCloudItem("11").getNote());
        // rows with local state are only marked: server newer, then local newer
        assertEquals(CloudItem.Status.OBSOLETE, db.getCloudItem("12").getStatus());
        assertEquals("l", db.getCloudItem("12").getNote());
        assertEquals(CloudItem.Status.UPDATING, db.getCloudItem("13").getStatus());
        // missing from the listing: a CLOUD row is deleted, a row with local state becomes local under its cdpk
        assertNull(db.getCloudItem("14"));
        CloudItem local = db.getCloudItem("pk-15");
        assertEquals(-1, local.getCid());
        assertEquals(CloudItem.Status.PUBLISHING, local.getStatus());
        // a server item with no row is added
        assertEquals(CloudItem.Status.CLOUD, db.getCloudItem("16").getStatus());
        assertEquals(4 + 6, db.getCloudItems().size());
    }
}
