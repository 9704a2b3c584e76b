/*
 * Stand-in instrument (tests and the start only): the instrument side of the app's serial
 * protocol, with no transport. It stands in for the firmware of a measuring instrument reached
 * over WiFi or Bluetooth: request frames "01 LEN OP PARAMS CHK 0A 04" in, answers "06" + "01 LEN
 * PAYLOAD CHK 0A 04" (or "02 LENhi LENlo ..." past 251 bytes) out, one command at a time.
 * Opcodes come from the metaprotocol JSON of the instrument model ("hex" of each command);
 * "I" (0x49) is the identification the app sends first. The model answers from its own state.
 */
package stubs.instrument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProtocolEngine {

    /** Sent by the WiFi module on every new connection (not over Bluetooth). */
    public static final byte[] HELLO = "*HELLO*".getBytes(StandardCharsets.US_ASCII);

    public static final byte ACK = 0x06;
    public static final byte ERR = 0x31;
    public static final byte BUSY = 0x32;
    public static final byte NOT_AVAILABLE = 0x34;
    private static final int IDENTIFY = 0x49;

    /** An instrument model: its metaprotocol and the answers it computes. */
    public interface Model {
        JSONObject protocol();

        /** Payload of the answer to "I": name(8) serial(8) firmware(14) language. */
        byte[] identify();

        /** Payload of the answer to a command of the metaprotocol. */
        byte[] answer(String feature, JSONObject command, byte[] params);

        /** The tokens of a data structure of the metaprotocol. */
        default JSONArray dataStructure(String name) {
            JSONArray list = protocol().optJSONArray("datastructures");
            for (int i = 0; i < list.length(); i++) {
                if (list.optJSONObject(i).optString("name").equals(name)) return list.optJSONObject(i).optJSONArray("data");
            }
            throw new IllegalArgumentException("no data structure " + name);
        }

        /** A command of the metaprotocol, by name. */
        default JSONObject command(String name) {
            JSONArray features = protocol().optJSONArray("features");
            for (int i = 0; i < features.length(); i++) {
                JSONArray commands = features.optJSONObject(i).optJSONArray("commands");
                for (int j = 0; j < commands.length(); j++) {
                    if (commands.optJSONObject(j).optString("name").equals(name)) return commands.optJSONObject(j);
                }
            }
            throw new IllegalArgumentException("no command " + name);
        }
    }

    private final Model model;
    private final Map<Integer, Object[]> commands = new HashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public ProtocolEngine(Model model) {
        this.model = model;
        JSONArray features = model.protocol().optJSONArray("features");
        for (int i = 0; i < features.length(); i++) {
            JSONObject feature = features.optJSONObject(i);
            JSONArray list = feature.optJSONArray("commands");
            for (int j = 0; list != null && j < list.length(); j++) {
                JSONObject command = list.optJSONObject(j);
                int op = Integer.parseInt(command.optString("hex").substring(0, 2), 16);
                // As in the app, the first command with an opcode wins.
                commands.putIfAbsent(op, new Object[] {feature.optString("name"), command});
            }
        }
    }

    /** Takes bytes from the app; returns the answers (whole, ready to write) to every complete request. */
    public List<byte[]> feed(byte[] data, int off, int len) {
        pending.write(data, off, len);
        byte[] buf = pending.toByteArray();
        List<byte[]> answers = new ArrayList<>();
        int at = 0;
        while (at < buf.length) {
            // Anything before a start of frame (the app's 06 after an "I" answer) is dropped.
            if (buf[at] != 0x01) {
                at++;
                continue;
            }
            if (at + 1 >= buf.length) break;
            int total = (buf[at + 1] & 0xFF) + 1;
            if (total < 6) {
                at++;
                continue;
            }
            if (at + total > buf.length) break;
            if (buf[at + total - 2] != 0x0A || buf[at + total - 1] != 0x04) {
                at++;
                continue;
            }
            int sum = 0;
            for (int i = at; i < at + total - 1; i++) sum += buf[i];
            byte[] params = new byte[total - 6];
            System.arraycopy(buf, at + 3, params, 0, params.length);
            answers.add(answerFrame((sum & 0xFF) != 0 ? new byte[] {ERR} : answer(buf[at + 2] & 0xFF, params)));
            at += total;
        }
        pending.reset();
        pending.write(buf, at, buf.length - at);
        return answers;
    }

    private byte[] answer(int op, byte[] params) {
        synchronized (model) {
            if (op == IDENTIFY) return model.identify();
            Object[] command = commands.get(op);
            if (command == null) return new byte[] {ERR};
            try {
                return model.answer((String) command[0], (JSONObject) command[1], params);
            } catch (RuntimeException e) {
                // Parameters the model cannot take (a date that does not exist, ...).
                return new byte[] {ERR};
            }
        }
    }

    /** 06, then the short frame up to 251 payload bytes, else the long one; CHK as in requests. */
    static byte[] answerFrame(byte[] payload) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ACK);
        if (payload.length <= 251) {
            out.write(0x01);
            out.write(payload.length + 4);
        } else {
            out.write(0x02);
            out.write((payload.length + 5) >> 8);
            out.write(payload.length + 5);
        }
        out.write(payload, 0, payload.length);
        byte[] head = out.toByteArray();
        int sum = 0x0A;
        for (int i = 1; i < head.length; i++) sum += head[i];
        out.write(-sum & 0xFF);
        out.write(0x0A);
        out.write(0x04);
        return out.toByteArray();
    }

    /** Serves one connection until its input ends: reusable behind any pair of streams. */
    public void pump(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) >= 0) {
            for (byte[] answer : feed(buf, 0, n)) {
                out.write(answer);
                out.flush();
            }
        }
    }
}
