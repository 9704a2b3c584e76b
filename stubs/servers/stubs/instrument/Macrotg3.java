/*
 * Stand-in instrument (tests and the start only): a MACROTG3 installation tester (cid 6), the
 * model behind the protocol engine. It stands in for the tester's firmware and memory: safety
 * tests stored under up to three location markers (the first level groups them), each a header
 * laid out by SAFETY_HEADER and a data record laid out by the SAFETY_* structure its type names,
 * both from its metaprotocol JSON (instr-protocol-6.json); a dump-mode switch (out of dump mode
 * the marker list answers BUSY), the last measure for "FF FF", and delete last / all.
 */
package stubs.instrument;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Macrotg3 implements ProtocolEngine.Model {

    public static final String NAME = "MACROTG3";
    public static final String SERIAL = "22080417";
    /** Below 1.13, so the app offers no multimeter for it. */
    public static final String FIRMWARE = "1.05-1.05";

    private static final byte HEADER_ERROR = 0x33;
    private static final String LABEL_PREFIX = "stringmarker";

    // Measure-unit codes of the instrument (the app's table of units).
    private static final int HZ = 4, V = 12, A = 18, KW = 25, KVAR = 33, KVA = 41, DEG = 69, OHM = 77, MOHM = 79, S = 101, PCT = 114;

    // Outcome byte of a value: status in bits 5-7, decimals in bits 0-2.
    private static final int OK = 0x00, KO = 0x60, PARAM = 0xA0, EMPTY = 0xA0;

    /** Structures of the test types stored here (the app maps every type code to one). */
    private static final Map<Integer, String> STRUCTURES = Map.of(
            0, "SAFETY_CONTINUITYTEST",
            21, "SAFETY_INSULATIONTEST",
            10002, "SAFETY_POWERANALYSIS",
            10020, "SAFETY_HARMONICS",
            10060, "SAFETY_VECTORS");

    private static final class Test {
        int id;
        int type;
        int[] markers;
        String[] labels;
        int[] date;
        final Map<String, double[]> values = new LinkedHashMap<>();
        final Map<String, String> options = new HashMap<>();

        /** value, unit, outcome; decimals taken from the outcome's low bits. */
        Test v(String field, double value, int unit, int outcome) {
            values.put(field, new double[] {value, unit, outcome});
            return this;
        }
    }

    private final JSONObject protocol;
    private final Layout header;
    private final Map<String, Layout> structures = new HashMap<>();
    private final Map<String, Integer> lengths = new HashMap<>();
    private final Map<String, Layout[]> commandLayouts = new HashMap<>();
    private final List<Test> tests = new ArrayList<>();
    private boolean dumpMode = true;
    private int identifications;

    public Macrotg3(JSONObject protocol) {
        this.protocol = protocol;
        header = new Layout(dataStructure("SAFETY_HEADER"));
        for (String name : STRUCTURES.values()) {
            JSONArray tokens = dataStructure(name);
            structures.put(name, new Layout(tokens));
            for (int i = 0; i < tokens.length(); i++) {
                lengths.put(name + "/" + tokens.optJSONObject(i).optString("name"), Integer.valueOf(tokens.optJSONObject(i).optString("len")));
            }
        }

        String[] kitchen = {"Main board", "Ground floor", "Kitchen"};
        String[] bath = {"Main board", "Ground floor", "Bathroom"};
        String[] first = {"Main board", "First floor", ""};
        String[] cabin = {"Substation", "Transformer", ""};
        add(continuity(kitchen, new int[] {1, 1, 1}, 9, 10, 0.13));
        add(test(21, new int[] {1, 1, 2}, bath, 9, 25)
                .v("rlimit", 1.0, MOHM, PARAM | 2).v("nominalvoltagev0", 500, V, PARAM)
                .v("testvoltagevtest+", 523, V, OK).v("insulationresistanceri", 0.45, MOHM, KO | 2)
                .v("effectivetotaltesttime", 2, S, OK).v("v_p-n", 0, V, OK));
        Test power = test(10002, new int[] {1, 2, 0}, first, 10, 5)
                .v("phaseclampfs", 200, A, PARAM).v("frequency", 50.0, HZ, OK | 1)
                .v("v1n", 230.1, V, OK | 1).v("v2n", 229.8, V, OK | 1).v("v3n", 231.0, V, OK | 1)
                .v("v12", 398.9, V, OK | 1).v("v23", 399.6, V, OK | 1).v("v31", 399.2, V, OK | 1)
                .v("i1", 12.4, A, OK | 1).v("i2", 11.8, A, OK | 1).v("i3", 13.1, A, OK | 1).v("in", 1.2, A, OK | 1)
                .v("pt", 8.1, KW, OK | 2).v("qt", 2.3, KVAR, OK | 2).v("st", 8.4, KVA, OK | 2).v("pft", 0.96, 0, OK | 2)
                .v("cosphit", 0.97, 0, OK | 2).v("phaseseq", 1, 0, OK);
        power.options.put("phasenumber", "PH123N");
        add(power);
        Test harmonics = test(10020, new int[] {1, 2, 0}, first, 10, 20)
                .v("phaseclampfs", 1000, A, PARAM).v("frequency", 50.0, HZ, OK | 1)
                .v("thdv", 3.2, PCT, OK | 1).v("thdi", 12.5, PCT, OK | 1);
        for (int h = 0; h < 50; h++) {
            harmonics.v(String.format("v1h%02d", h), h == 1 ? 100 : h % 2 == 1 ? 3.0 / h : 0, PCT, OK | 1);
            harmonics.v(String.format("i1h%02d", h), h == 1 ? 100 : h % 2 == 1 ? 25.0 / h : 0, PCT, OK | 1);
        }
        harmonics.options.put("phasenumber", "PH1");
        add(harmonics);
        Test vectors = test(10060, new int[] {1, 2, 0}, first, 10, 30)
                .v("phaseclampfs", 1000, A, PARAM)
                .v("amplitude_v1", 230.4, V, OK | 1).v("angle_v1", 0, DEG, OK)
                .v("amplitude_i1", 10.2, A, OK | 1).v("angle_i1", 330, DEG, OK).v("angle_v1i1", 30, DEG, OK);
        vectors.options.put("phasenumber", "PH1");
        add(vectors);
        add(continuity(cabin, new int[] {2, 1, 0}, 11, 45, 0.08));
    }

    private static Test continuity(String[] labels, int[] markers, int hour, int minute, double r) {
        return test(0, markers, labels, hour, minute)
                .v("rlimit", 2.0, OHM, PARAM | 2)
                .v("r+measured", r - 0.01, OHM, OK | 2).v("testcurrent+measured", 0.212, A, OK | 3)
                .v("r-measured", r, OHM, OK | 2).v("testcurrent-measured", 0.211, A, OK | 3)
                .v("rmeasured", r, OHM, OK | 2).v("rcalmeasured", 0.05, OHM, OK | 2);
    }

    private static Test test(int type, int[] markers, String[] labels, int hour, int minute) {
        Test t = new Test();
        t.type = type;
        t.markers = markers;
        t.labels = labels;
        t.date = new int[] {24, 5, 14, hour, minute};
        return t;
    }

    private void add(Test t) {
        t.id = tests.isEmpty() ? 1 : tests.get(tests.size() - 1).id + 1;
        tests.add(t);
    }

    /** Out of dump mode the instrument refuses to list its tests (BUSY). */
    public synchronized void setDumpMode(boolean on) {
        dumpMode = on;
    }

    @Override
    public JSONObject protocol() {
        return protocol;
    }

    private Layout[] layouts(JSONObject command) {
        return commandLayouts.computeIfAbsent(command.optString("name"), n -> {
            JSONObject payload = command.optJSONObject("answer").optJSONObject("payload");
            return new Layout[] {new Layout(command.optJSONArray("parameters")), new Layout(payload.optJSONArray("data"))};
        });
    }

    /** How many times the app has asked "I" (on connecting, and as SmartCheck's keep-alive). */
    public synchronized int identifications() {
        return identifications;
    }

    @Override
    public synchronized byte[] identify() {
        identifications++;
        return String.format("%-8s%-8s%-14s%s", NAME, SERIAL, FIRMWARE, "EN").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public synchronized byte[] answer(String feature, JSONObject command, byte[] params) {
        Layout in = layouts(command)[0];
        Layout out = layouts(command)[1];
        switch (command.optString("name")) {
            case "getListOfMarkerForFirstLevel": {
                if (!dumpMode) return new byte[] {ProtocolEngine.BUSY};
                ByteArrayOutputStream a = new ByteArrayOutputStream();
                for (int marker : firstLevel()) a.write(marker);
                return a.toByteArray();
            }
            case "getStringOfFirstMarkerLevel": {
                Test t = firstOf(in.getInt(params, "marker"));
                if (t == null) return error();
                byte[] a = out.newRecord();
                out.set(a, "marker", t.markers[0]);
                text(out, a, "stringmarker", t.labels[0]);
                return a;
            }
            case "downloadListOfTestNumberAssociatedToFirstLevelMarker": {
                int marker = in.getInt(params, "marker");
                ByteArrayOutputStream a = new ByteArrayOutputStream();
                for (Test t : tests) {
                    if (t.markers[0] == marker) {
                        a.write(t.id >> 8);
                        a.write(t.id);
                    }
                }
                return a.toByteArray();
            }
            case "downloadHeaderOfTestNumber": {
                // "FF FF" (two bytes only) asks for the last measure.
                boolean last = params.length == 2 && (params[0] & params[1]) == -1;
                Test t = last ? (tests.isEmpty() ? null : tests.get(tests.size() - 1)) : byId(params);
                return t == null ? new byte[] {HEADER_ERROR} : header(t);
            }
            case "downloaddataoftestnumber": {
                Test t = byId(params);
                return t == null ? error() : data(t);
            }
            case "downloadListOfStringsAssociatedToLevelMarker":
                return labels(out);
            case "deleteRemoteRecording":
                if (!in.present(params, "which")) return error();
                if ("last".equals(in.getString(params, "which"))) {
                    if (!tests.isEmpty()) tests.remove(tests.size() - 1);
                } else {
                    tests.clear();
                }
                return out.newRecord();
            default:
                return error();
        }
    }

    private static byte[] error() {
        return new byte[] {ProtocolEngine.ERR};
    }

    private TreeSet<Integer> firstLevel() {
        TreeSet<Integer> markers = new TreeSet<>();
        for (Test t : tests) markers.add(t.markers[0]);
        return markers;
    }

    private Test firstOf(int marker) {
        for (Test t : tests) if (t.markers[0] == marker) return t;
        return null;
    }

    private Test byId(byte[] params) {
        if (params.length < 2) return null;
        int id = ((params[0] & 0xFF) << 8) | (params[1] & 0xFF);
        for (Test t : tests) if (t.id == id) return t;
        return null;
    }

    /** Text NUL-padded to the field, as the instrument stores it. */
    private static void text(Layout layout, byte[] rec, String path, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        int offset = layout.offset(path);
        for (int i = 0; i < bytes.length && rec.length > offset + i; i++) rec[offset + i] = bytes[i];
    }

    private byte[] header(Test t) {
        byte[] h = header.newRecord();
        header.set(h, "datatype", t.type);
        header.set(h, "measureid", t.id);
        header.set(h, "ordernumber", t.id);
        String[] parts = {"year", "month", "day", "hour", "minute"};
        for (int i = 0; i < parts.length; i++) header.set(h, "measurementdate." + parts[i], t.date[i]);
        for (int i = 0; i < 3; i++) {
            header.set(h, "marker" + (i + 1), t.markers[i]);
            text(header, h, LABEL_PREFIX + (i + 1), t.labels[i]);
        }
        text(header, h, "instrumentname", NAME);
        text(header, h, "instrumentserial", SERIAL);
        text(header, h, "operatornames", "Stand-in operator");
        return h;
    }

    /** Every token of the type's structure: set values, the rest zero with an empty outcome. */
    private byte[] data(Test t) {
        String name = STRUCTURES.get(t.type);
        Layout layout = structures.get(name);
        byte[] d = layout.newRecord();
        for (String key : layout.children("")) {
            String field = key.substring(0, key.indexOf(':'));
            String kind = key.substring(key.indexOf(':') + 1);
            double[] v = t.values.get(field);
            switch (kind) {
                case "measureunit":
                    if (v != null) layout.set(d, key, (long) v[1]);
                    break;
                case "additional":
                    layout.set(d, key, v != null ? (long) v[2] : t.options.containsKey(field) ? PARAM : EMPTY);
                    break;
                case "value":
                    if (t.options.containsKey(field)) {
                        layout.set(d, key, t.options.get(field));
                    } else if (v != null && lengths.get(name + "/" + key) == 4) {
                        // A float: 4 bytes, big-endian IEEE.
                        System.arraycopy(ByteBuffer.allocate(4).putFloat((float) v[0]).array(), 0, d, layout.offset(key), 4);
                    } else if (v != null) {
                        layout.set(d, key, Math.round(v[0]));
                    }
                    break;
                default:
                    break;
            }
        }
        return d;
    }

    /** Labels of the three marker levels: count at [2], half length at [4], then the strings. */
    private byte[] labels(Layout out) {
        List<String> strings = new ArrayList<>();
        for (int level = 0; level < 3; level++) {
            for (Test t : tests) {
                if (!t.labels[level].isEmpty() && !strings.contains(t.labels[level])) strings.add(t.labels[level]);
            }
        }
        int length = 24;
        byte[] head = out.newRecord();
        out.set(head, "numberofstrings", strings.size());
        out.set(head, "halfstringlength", length / 2);
        byte[] a = new byte[head.length + strings.size() * length + 1];
        System.arraycopy(head, 0, a, 0, head.length);
        for (int i = 0; i < strings.size(); i++) {
            byte[] s = strings.get(i).getBytes(StandardCharsets.UTF_8);
            System.arraycopy(s, 0, a, head.length + i * length, Math.min(s.length, length));
        }
        return a;
    }
}
