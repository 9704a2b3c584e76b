package it.sellevan.app.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Binary downloads: the whole body reaches the delegate, an error status reaches it as an error. */
@RunWith(RobolectricTestRunner.class)
public class BinaryGatewayClientTest {

    private static final byte[] BODY = {0x50, 0x4B, 0x03, 0x04, 0x00, (byte) 0xFF, 0x0A, 0x0D};

    private HttpServer server;
    private byte[] received;
    private BinaryGatewayClient.ERRORS error;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/item.zip", exchange -> {
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(BODY);
            }
        });
        server.createContext("/missing.zip", exchange -> {
            byte[] page = "<html>not found</html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(404, page.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(page);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void download(String path) throws Exception {
        BinaryGatewayClient client = new BinaryGatewayClient(new BinaryGatewayClient.Delegate() {
            @Override
            public void on_BinaryGatewayClient_PostExecute(byte[] result) {
                received = result;
            }

            @Override
            public void on_BinaryGatewayClient_Error(BinaryGatewayClient.ERRORS e) {
                error = e;
            }
        });
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path + "?session=x";
        client.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url).get(10, TimeUnit.SECONDS);
        // the result is handed over on the main thread
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handsTheWholeBodyToTheDelegate() throws Exception {
        download("/item.zip");
        assertArrayEquals(BODY, received);
        assertNull(error);
    }

    @Test
    public void reportsAnErrorStatusAsAnError() throws Exception {
        download("/missing.zip");
        assertNull(received);
        assertEquals(BinaryGatewayClient.ERRORS.GENERIC_ERROR, error);
    }
}
