/*
 * Stand-in instrument (tests and the start only): the WiFi module of a PQA820 analyser, a TCP
 * server on 127.0.0.1 that sends "*HELLO*" on every connection and then lets the protocol engine
 * answer the app's frames. The app reaches it by setting WiFiConnector.WIFI_ADDRESS to
 * "127.0.0.1" and WiFiConnector.WIFI_PORT to getPort(). One instrument state is shared by all
 * connections, as the app reconnects after the search.
 *
 * By itself: java -cp <test class path> stubs.instrument.InstrumentServer [port [protocol.json]]
 * (port 2000 and src/main/assets/installation_files/instr-protocol-5.json by default);
 * with -Dinstrument.model=MACROTG3 a MACROTG3 tester (instr-protocol-6.json) instead, with
 * -Dinstrument.model=SOLARIVW a SOLARIVW I-V tracer (instr-protocol-21.json).
 */
package stubs.instrument;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class InstrumentServer {

    public static final String PROTOCOL_FILE = "src/main/assets/installation_files/instr-protocol-5.json";
    public static final String MACROTG3_PROTOCOL_FILE = "src/main/assets/installation_files/instr-protocol-6.json";

    private final ProtocolEngine.Model model;
    private final ServerSocket server;
    private final List<Socket> connections = new CopyOnWriteArrayList<>();
    private Thread acceptor;

    public InstrumentServer(int port, ProtocolEngine.Model model) throws IOException {
        this.model = model;
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** A PQA820 on 127.0.0.1:port (0 picks a free port), with the metaprotocol the app ships. */
    public static InstrumentServer pqa820(int port, Path protocolFile) throws IOException {
        try {
            JSONObject protocol = new JSONObject(new String(Files.readAllBytes(protocolFile), StandardCharsets.UTF_8));
            return new InstrumentServer(port, new Pqa820(protocol));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A MACROTG3 on 127.0.0.1:port (0 picks a free port), with the metaprotocol the app ships. */
    public static InstrumentServer macrotg3(int port, Path protocolFile) throws IOException {
        try {
            JSONObject protocol = new JSONObject(new String(Files.readAllBytes(protocolFile), StandardCharsets.UTF_8));
            return new InstrumentServer(port, new Macrotg3(protocol));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A SOLARIVW I-V tracer on 127.0.0.1:port (0 picks a free port), with the metaprotocol the app ships. */
    public static InstrumentServer solarIvw(int port, Path protocolFile) throws IOException {
        try {
            JSONObject protocol = new JSONObject(new String(Files.readAllBytes(protocolFile), StandardCharsets.UTF_8));
            return new InstrumentServer(port, new SolarIvw(protocol));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public InstrumentServer start() {
        acceptor = new Thread(this::accept, "stand-in instrument");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
        for (Socket socket : connections) socket.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket socket = server.accept();
                connections.add(socket);
                Thread t = new Thread(() -> serve(socket), "stand-in instrument connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            out.write(ProtocolEngine.HELLO);
            out.flush();
            new ProtocolEngine(model).pump(in, out);
        } catch (IOException e) {
            // the app closed the connection
        } finally {
            connections.remove(socket);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2000;
        // The setting -Dinstrument.model=MACROTG3 makes it a MACROTG3 (instr-protocol-6.json).
        boolean macrotg3 = Macrotg3.NAME.equals(System.getProperty("instrument.model"));
        // -Dinstrument.model=SOLARIVW makes it a SOLARIVW I-V tracer (instr-protocol-21.json).
        boolean solar = SolarIvw.NAME.equals(System.getProperty("instrument.model"));
        Path file = Paths.get(args.length > 1 ? args[1] : macrotg3 ? MACROTG3_PROTOCOL_FILE : solar ? SolarIvw.PROTOCOL_FILE : PROTOCOL_FILE);
        InstrumentServer server = macrotg3 ? macrotg3(port, file).start() : solar ? solarIvw(port, file).start() : pqa820(port, file).start();
        System.out.println("stand-in " + (macrotg3 ? Macrotg3.NAME : solar ? SolarIvw.NAME : "PQA820") + " on 127.0.0.1:" + server.getPort());
        server.acceptor.join();
    }
}
