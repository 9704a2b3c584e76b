/*
 * Stand-in for the outside web hosts the app calls by name on port 80: http://reports.example
 * (stubs.report.ReportService) and http://docs.example (stubs.docs.DocsServer). Both names map
 * to 127.0.0.1 for the JVM (-Djdk.net.hosts.file=stubs/servers/hosts), so one server on
 * 127.0.0.1:80 takes both and hands each request to the stand-in of the host its Host header
 * names. For the tests and the start only.
 *
 * By itself (after mvn test-compile):
 *   java -cp target/test-classes:<pdfbox, pdfbox-io, fontbox, commons-logging, android-all jars>
 *        stubs.web.WebHosts [port [documents folder]]
 */
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import stubs.docs.DocsServer;
import stubs.report.ReportService;

public class WebHosts implements HttpHandler {

    private final Map<String, HttpHandler> hosts;
    private HttpServer server;

    public WebHosts(File docsFolder) {
        hosts = Map.of("reports.example", new ReportService(), "docs.example", new DocsServer(docsFolder));
    }

    /** Listens on 127.0.0.1:port, waiting up to a minute while another run on this machine holds it. */
    public WebHosts start(int port) throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; server == null; ) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
        server.createContext("/", this);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new WebHosts(new File(args.length > 1 ? args[1] : DocsServer.FOLDER)).start(port);
        System.out.println("reports.example and docs.example on http://127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler handler = hosts.get(host);
        if (handler != null) {
            handler.handle(ex);
        } else {
            byte[] body = ("no stand-in for host " + host).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        }
    }
}
