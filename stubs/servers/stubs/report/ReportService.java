/*
 * Stand-in for the report service at http://reports.example (communication/ReportProxy), which
 * cannot be had. Written from MainActivity.downloadReport and WebViewFragment: the app POSTs a
 * report's JSON to <kind>/pdf/ and saves the answer as a PDF, and its report viewer POSTs the same
 * JSON to <kind>/ and shows the answer as a page. Kinds: solar, energy, verify, en50160-detail.
 * Both answers are built from the posted JSON alone: its top-level values (the client heading)
 * as "name: value" lines, then each top-level list of objects (for EN50160 all_results and
 * worst_results) as a table, a nested list given by its length. The PDF is made with Apache
 * PDFBox. For the tests and the start only; it listens on 127.0.0.1 only.
 *
 * By itself (after mvn test-compile):
 *   java -cp target/test-classes:<pdfbox, pdfbox-io, fontbox, commons-logging, android-all jars>
 *        stubs.report.ReportService [port]
 * (port 80, which http://reports.example implies). The app finds it when the JVM maps
 * reports.example to 127.0.0.1 (-Djdk.net.hosts.file=stubs/servers/hosts); stubs.web.WebHosts
 * serves it beside the documents stand-in on that one port.
 */
package stubs.report;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportService implements HttpHandler {

    private static final Map<String, String> TITLES = Map.of(
            "solar", "Solar I-V report",
            "energy", "Smart energy report",
            "verify", "Safety verification report",
            "en50160-detail", "EN50160 report");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ReportService());
        server.start();
        System.out.println("report service on http://127.0.0.1:" + port);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String[] path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "").split("/");
            boolean pdf = path.length == 2 && path[1].equals("pdf");
            String title = TITLES.get(path[0]);
            if (title == null || path.length > (pdf ? 2 : 1)) {
                send(ex, 404, "text/plain; charset=utf-8", "no such report".getBytes(StandardCharsets.UTF_8));
            } else if (!ex.getRequestMethod().equals("POST")) {
                send(ex, 405, "text/plain; charset=utf-8", "POST the report's JSON".getBytes(StandardCharsets.UTF_8));
            } else {
                JSONObject data;
                try {
                    data = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (JSONException e) {
                    send(ex, 400, "text/plain; charset=utf-8", "the body is not a JSON object".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                if (pdf) send(ex, 200, "application/pdf", pdf(title, data));
                else send(ex, 200, "text/html; charset=utf-8", html(title, data).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The report page: the heading values, then one table a list. */
    static String html(String title, JSONObject data) throws JSONException {
        StringBuilder out = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>")
                .append(escape(title)).append("</title></head><body>\n<h1>").append(escape(title)).append("</h1>\n<dl>\n");
        for (Map.Entry<String, String> e : heading(data).entrySet()) {
            out.append("<dt>").append(escape(e.getKey())).append("</dt><dd>").append(escape(e.getValue())).append("</dd>\n");
        }
        out.append("</dl>\n");
        for (Map.Entry<String, List<Map<String, String>>> table : tables(data).entrySet()) {
            Set<String> columns = new LinkedHashSet<>();
            for (Map<String, String> row : table.getValue()) columns.addAll(row.keySet());
            out.append("<h2>").append(escape(table.getKey())).append("</h2>\n<table border=\"1\">\n<tr>");
            for (String c : columns) out.append("<th>").append(escape(c)).append("</th>");
            out.append("</tr>\n");
            for (Map<String, String> row : table.getValue()) {
                out.append("<tr>");
                for (String c : columns) out.append("<td>").append(escape(row.getOrDefault(c, ""))).append("</td>");
                out.append("</tr>\n");
            }
            out.append("</table>\n");
        }
        return out.append("</body></html>\n").toString();
    }

    /** The same content as the page, one line a value, on as many A4 pages as it takes. */
    static byte[] pdf(String title, JSONObject data) throws IOException, JSONException {
        List<String[]> lines = new ArrayList<>(); // {font: "b" or "", text}
        lines.add(new String[] {"b", title});
        for (Map.Entry<String, String> e : heading(data).entrySet()) lines.add(new String[] {"", e.getKey() + ": " + e.getValue()});
        for (Map.Entry<String, List<Map<String, String>>> table : tables(data).entrySet()) {
            lines.add(new String[] {"b", ""});
            lines.add(new String[] {"b", table.getKey()});
            for (Map<String, String> row : table.getValue()) {
                StringBuilder text = new StringBuilder();
                for (Map.Entry<String, String> cell : row.entrySet()) {
                    text.append(text.length() > 0 ? "; " : "").append(cell.getKey()).append(": ").append(cell.getValue());
                }
                lines.add(new String[] {"", text.toString()});
            }
        }
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDType1Font regular = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            PDType1Font bold = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            float size = 9, leading = 12, margin = 40;
            PDPageContentStream text = null;
            float y = 0;
            for (String[] line : lines) {
                PDType1Font font = line[0].equals("b") ? bold : regular;
                for (String part : wrap(printable(line[1]), font, size, 595 - 2 * margin)) {
                    if (text == null || y < margin) {
                        if (text != null) {
                            text.endText();
                            text.close();
                        }
                        PDPage page = new PDPage();
                        doc.addPage(page);
                        text = new PDPageContentStream(doc, page);
                        text.beginText();
                        y = page.getMediaBox().getHeight() - margin;
                        text.newLineAtOffset(margin, y);
                    }
                    text.setFont(font, size);
                    text.showText(part);
                    text.newLineAtOffset(0, -leading);
                    y -= leading;
                }
            }
            text.endText();
            text.close();
            doc.save(out);
            return out.toByteArray();
        }
    }

    private static Map<String, String> heading(JSONObject data) throws JSONException {
        Map<String, String> values = new LinkedHashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!(data.get(key) instanceof JSONArray)) values.put(key, cell(data.get(key)));
        }
        return values;
    }

    private static Map<String, List<Map<String, String>>> tables(JSONObject data) throws JSONException {
        Map<String, List<Map<String, String>>> tables = new LinkedHashMap<>();
        for (Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONArray list = data.optJSONArray(key);
            if (list == null) continue;
            List<Map<String, String>> rows = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                Map<String, String> row = new LinkedHashMap<>();
                JSONObject item = list.optJSONObject(i);
                if (item == null) {
                    row.put("value", cell(list.get(i)));
                } else {
                    for (Iterator<String> k = item.keys(); k.hasNext(); ) {
                        String name = k.next();
                        row.put(name, cell(item.get(name)));
                    }
                }
                rows.add(row);
            }
            tables.put(key, rows);
        }
        return tables;
    }

    private static String cell(Object value) {
        return value instanceof JSONArray ? ((JSONArray) value).length() + " items" : String.valueOf(value);
    }

    /** Splits text at spaces into lines no wider than width. */
    private static List<String> wrap(String text, PDType1Font font, float size, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : text.split(" ")) {
            String tried = line.length() > 0 ? line + " " + word : word;
            if (line.length() > 0 && font.getStringWidth(tried) / 1000 * size > width) {
                lines.add(line.toString());
                line = new StringBuilder(word);
            } else {
                line = new StringBuilder(tried);
            }
        }
        lines.add(line.toString());
        return lines;
    }

    /** The standard fonts' encoding holds Latin-1 only; anything else shows as "?". */
    private static String printable(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) out.append(c >= 0x20 && c <= 0x7e || c >= 0xa0 && c <= 0xff ? c : '?');
        return out.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
