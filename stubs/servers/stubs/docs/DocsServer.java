/*
 * Stand-in for http://docs.example, where the instruments' user manuals and data sheets lie (the
 * manual and datasheet URLs that database/HTDatabaseHelper seeds and the cloud catalogue sends;
 * InstrumentsHelper.startUserManualDownload / startDataSheetDownload GET them). It answers a GET
 * with the file at that path under a folder, stubs/servers/docs-data by default, which holds
 * plain placeholder PDFs. For the tests and the start only; it listens on 127.0.0.1 only and
 * needs nothing but the JDK.
 *
 * By itself: java stubs/servers/stubs/docs/DocsServer.java [port [folder]]
 * (port 80, which http://docs.example implies). The app finds it when the JVM maps docs.example
 * to 127.0.0.1 (-Djdk.net.hosts.file=stubs/servers/hosts); stubs.web.WebHosts serves it beside
 * the report stand-in on that one port.
 */
package stubs.docs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class DocsServer implements HttpHandler {

    public static final String FOLDER = "stubs/servers/docs-data";

    private final Path folder;

    public DocsServer(File folder) {
        this.folder = folder.toPath().toAbsolutePath().normalize();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new DocsServer(new File(args.length > 1 ? args[1] : FOLDER)));
        server.start();
        System.out.println("documents on http://127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Path file = folder.resolve(ex.getRequestURI().getPath().substring(1)).normalize();
            if (!ex.getRequestMethod().equals("GET")) {
                send(ex, 405, "text/plain; charset=utf-8", "GET only".getBytes(StandardCharsets.UTF_8));
            } else if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 200, file.toString().endsWith(".pdf") ? "application/pdf" : "application/octet-stream",
                        Files.readAllBytes(file));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
