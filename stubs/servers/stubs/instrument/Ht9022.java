/*
 * Stand-in instrument (tests and the start only): an HT9022 clamp meter (cid 4), the model behind
 * the protocol engine, reached over Bluetooth (BluetoothRadio). It stands in for the clamp's
 * firmware and memory: a selector that is either on real-time measures (online) or on memory
 * download, stored recordings and inrush captures made from SignalModel, and the live snapshot
 * (record 0) of one cycle of voltage and current. What the selector does not allow is answered
 * BUSY. Every record is laid out by the tokens of its metaprotocol JSON (instr-protocol-4.json).
 */
package stubs.instrument;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Answers the protocol engine's commands as a clamp meter would, from records built in memory: the
 * constructor stores two inrush captures and one recording dated yesterday on the local clock, and
 * record 0 is a one-cycle snapshot sampled from SignalModel. answer() returns ERR when any
 * declared parameter is missing, then dispatches on the command name. Stored indexes count from 1
 * in memory order, separately for recordings and, above 200, for inrush captures. Headers and data
 * blocks of record 0 need ONLINE mode and those of stored records need DOWNLOAD mode, else BUSY;
 * data goes out in 1024-byte blocks behind an index prefix.
 */
public final class Ht9022 implements ProtocolEngine.Model {

    public static final String NAME = "HT9022";
    public static final String SERIAL = "22090417";
    public static final String FIRMWARE = "1.10-1.02";
    public static final String PROTOCOL_FILE = "src/main/assets/installation_files/instr-protocol-4.json";

    /** Where the clamp's selector stands. */
    public enum Mode { ONLINE, DOWNLOAD }

    private static final int BLOCK = 1024;
    private static final int POINTS = 128;
    private static final int VOLTAGE_SCALE = 20;
    private static final int CURRENT_SCALE = 1;
    private static final int INRUSH_BASE = 200;
    private static final int INRUSH_SAMPLES = 100;
    private static final long HALF_CYCLE_MS = 10;
    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;

    private static final class Stored {
        boolean inrush;
        byte[] header;
        byte[] data;
        byte[] info;
    }

    private final JSONObject protocol;
    private final Layout recordingHeader;
    private final Layout snapshotHeader;
    private final Layout inrushHeader;
    private final Map<String, Layout[]> commandLayouts = new HashMap<>();
    private final long clockOffsetMs = TimeZone.getDefault().getOffset(System.currentTimeMillis());
    private final List<Stored> memory = new ArrayList<>();
    private Mode mode = Mode.ONLINE;
    private byte[] snapshotHed;
    private byte[] snapshotDat;

    public Ht9022(JSONObject protocol) {
        this.protocol = protocol;
        recordingHeader = new Layout(dataStructure("RECORDINGHEADER"));
        snapshotHeader = new Layout(dataStructure("SNAPSHOTHEADER"));
        inrushHeader = new Layout(dataStructure("INRUSHHEADER"));
        long yesterday = Math.floorDiv(nowMs(), DAY) * DAY - DAY;
        memory.add(inrush(yesterday + 7 * HOUR + 58 * 60000L + 12000, new long[] {0, 4200, 9800}, 45.0, 20));
        memory.add(recording("Pump room", yesterday + 8 * HOUR, yesterday + 9 * HOUR, 60));
        memory.add(inrush(yesterday + 11 * HOUR + 3 * 60000L + 40000, new long[] {0, 2500}, 38.0, 15));
    }

    /** The user turns the selector. */
    public synchronized void setMode(Mode mode) {
        this.mode = mode;
    }

    @Override
    public JSONObject protocol() {
        return protocol;
    }

    /** Parameters and answer layouts of a command. */
    private Layout[] layouts(JSONObject command) {
        return commandLayouts.computeIfAbsent(command.optString("name"), n -> {
            JSONObject payload = command.optJSONObject("answer").optJSONObject("payload");
            return new Layout[] {new Layout(command.optJSONArray("parameters")), new Layout(payload.optJSONArray("data"))};
        });
    }

    private long nowMs() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    private static LocalDateTime time(long ms) {
        return LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000), 0, ZoneOffset.UTC);
    }

    private static void setDate(Layout layout, byte[] rec, String path, long ms) {
        LocalDateTime t = time(ms);
        layout.set(rec, path + ".year", t.getYear() - 2000);
        layout.set(rec, path + ".month", t.getMonthValue());
        layout.set(rec, path + ".day", t.getDayOfMonth());
        layout.set(rec, path + ".hour", t.getHour());
        layout.set(rec, path + ".minute", t.getMinute());
    }

    private void identity(Layout layout, byte[] h) {
        layout.set(h, "instrumentconstructor", "STAND-IN");
        layout.set(h, "instrumentname", NAME);
        layout.set(h, "instrumentserial", SERIAL);
        layout.set(h, "instrumentfirmware", FIRMWARE);
        layout.set(h, "memorysize", 4);
        layout.set(h, "electricalsystemtype.systype", "1ph");
        layout.set(h, "electricalsystemtype.clamp", "standard");
        layout.set(h, "systemfrequency", 50);
        layout.set(h, "tvratio", 1);
    }

    private byte[] info(long startMs, int periods, int seconds, String label, String type) {
        Layout out = layouts(command("getRecordingInfo"))[1];
        byte[] a = out.newRecord();
        setDate(out, a, "startofrecording", startMs);
        out.set(a, "numberofintegrationperiods", periods);
        out.set(a, "integrationperiodseconds", seconds);
        out.set(a, "recordinglabel", label);
        out.set(a, "datatype", type);
        return a;
    }

    /**
     * A recording of V1, frequency and I1 (avg, max, min per period), then the period averages of
     * the THD, DC and harmonics 1 to 49 of V1 and of I1; start and stop manual (year 0 on a 9022).
     */
    private Stored recording(String label, long startMs, long endMs, int seconds) {
        Layout l = recordingHeader;
        byte[] h = l.newRecord();
        identity(l, h);
        l.set(h, "lastcalibration.year", 24);
        l.set(h, "lastcalibration.month", 3);
        l.set(h, "lastcalibration.day", 15);
        setDate(l, h, "startofrecording", startMs);
        l.set(h, "currentfullscale", 1000);
        l.set(h, "integrationperiods", seconds);
        l.set(h, "recordinglabel", label);
        l.set(h, "channels.selezpar0.V1", 1);
        l.set(h, "channels.selezpar0.freq", 1);
        l.set(h, "channels.selezpar1.I1", 1);
        List<String> harmonics = SignalModel.enableHarmonics(l, h);
        l.set(h, "vreference", 230);
        l.set(h, "neutralclamptype", "standard");
        int periods = (int) ((endMs - startMs) / (seconds * 1000L));
        l.set(h, "numberofiprecorded", periods);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int p = 0; p < periods; p++) {
            double from = (startMs + p * seconds * 1000L) / 1000.0;
            for (String channel : new String[] {"V1", "freq", "I1"}) {
                double sum = 0;
                double max = -Double.MAX_VALUE;
                double min = Double.MAX_VALUE;
                for (int s = 0; s < seconds; s++) {
                    double v = SignalModel.channel(channel, from + s);
                    sum += v;
                    max = Math.max(max, v);
                    min = Math.min(min, v);
                }
                data.writeBytes(Layout.htValue(sum / seconds));
                data.writeBytes(Layout.htValue(max));
                data.writeBytes(Layout.htValue(min));
            }
            SignalModel.harmonicAverages(data, harmonics, 1, startMs + p * seconds * 1000L, seconds, 1);
        }
        Stored r = new Stored();
        r.header = h;
        r.data = data.toByteArray();
        r.info = info(startMs, periods, seconds, label, "recording");
        return r;
    }

    /**
     * An inrush capture: one event per offset (ms from the start), each the half-cycle RMS of a
     * motor start decaying from peak amperes to the running current, stored squared as the
     * clamp stores it: phase(1) offset(4) peak²(3) then 100 samples². The threshold is in amperes.
     */
    private Stored inrush(long startMs, long[] offsets, double peak, int threshold) {
        Layout l = inrushHeader;
        byte[] h = l.newRecord();
        setDate(l, h, "startofrecording", startMs);
        l.set(h, "effectivestartofrecording", time(startMs).getSecond());
        l.set(h, "systemfrequency", "50");
        l.set(h, "flag_inrushcurrent", "on");
        l.set(h, "inrushhighlimit", threshold * 1000);
        l.set(h, "inrushintervaltime", "1");
        l.set(h, "numberofinrushoccurred", offsets.length);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (long offset : offsets) {
            double running = SignalModel.irms(0, (startMs + offset) / 1000.0);
            data.write(1);
            data.write((int) (offset >> 24));
            data.write((int) (offset >> 16));
            data.write((int) (offset >> 8));
            data.write((int) offset);
            data.writeBytes(Layout.htValue(peak * peak));
            for (int k = 0; k < INRUSH_SAMPLES; k++) {
                double i = running + (peak - running) * Math.exp(-k * HALF_CYCLE_MS / 150.0);
                data.writeBytes(Layout.htValue(i * i));
            }
        }
        Stored r = new Stored();
        r.inrush = true;
        r.header = h;
        r.data = data.toByteArray();
        r.info = info(startMs, 0, 0, "", "inrush");
        return r;
    }

    /** Record 0: one cycle of voltage and current now, channels v1 and i1. */
    private void sample() {
        long now = nowMs();
        Layout l = snapshotHeader;
        byte[] h = l.newRecord();
        identity(l, h);
        setDate(l, h, "dateofsampling", now);
        l.set(h, "numberofpointsforeachchannel", String.valueOf(POINTS));
        l.set(h, "voltagechannelsenabled.v1", 1);
        l.set(h, "currentchannelsenabled.i1", 1);
        l.set(h, "voltagescale", VOLTAGE_SCALE);
        l.set(h, "currentscale", CURRENT_SCALE);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (boolean current : new boolean[] {false, true}) {
            double unit = (current ? CURRENT_SCALE : VOLTAGE_SCALE) * 0.001;
            for (double v : SignalModel.cycle(current, 0, now / 1000.0, POINTS)) {
                long w = Math.round(v / unit);
                data.write((int) (w >> 8));
                data.write((int) w);
            }
        }
        snapshotHed = h;
        snapshotDat = data.toByteArray();
    }

    private Stored stored(int index) {
        boolean inrush = index > INRUSH_BASE;
        int n = inrush ? index - INRUSH_BASE : index;
        for (Stored s : memory) {
            if (s.inrush == inrush && --n == 0) return s;
        }
        return null;
    }

    private int count(boolean inrush) {
        int n = 0;
        for (Stored s : memory) {
            if (s.inrush == inrush) n++;
        }
        return n;
    }

    @Override
    public byte[] identify() {
        return String.format("%-8s%-8s%-14s%s", NAME, SERIAL, FIRMWARE, "EN").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public synchronized byte[] answer(String feature, JSONObject command, byte[] params) {
        Layout in = layouts(command)[0];
        Layout out = layouts(command)[1];
        for (String name : in.children("")) {
            if (!in.present(params, name)) return error();
        }
        switch (command.optString("name")) {
            case "getNumberOfRecordings": {
                byte[] a = out.newRecord();
                out.set(a, "numberofrecordings", count("inrush".equals(in.getString(params, "datatype"))));
                return a;
            }
            case "getRecordingInfo": {
                Stored s = stored(in.getInt(params, "recordindex"));
                return s == null ? error() : s.info.clone();
            }
            case "getNumDataBlocks": {
                int index = in.getInt(params, "recordindex");
                if (!allowed(index)) return busy();
                byte[] bytes = data(index, in.getString(params, "datatype"), true);
                if (bytes == null) return error();
                byte[] a = out.newRecord();
                out.set(a, "numberofblocks", (bytes.length + BLOCK - 1) / BLOCK);
                out.set(a, "blocksize", BLOCK);
                return a;
            }
            case "getRecordingHeader": {
                int index = in.getInt(params, "recordindex");
                if (!allowed(index)) return busy();
                if (index == 0) {
                    if (snapshotHed == null) sample();
                    return snapshotHed.clone();
                }
                Stored s = stored(index);
                return s == null ? error() : s.header.clone();
            }
            case "getDataBlock": {
                int index = in.getInt(params, "recordindex");
                int block = in.getInt(params, "blockindex");
                if (!allowed(index)) return busy();
                byte[] all = data(index, in.getString(params, "datatype"), false);
                if (all == null || block < 1 || (block - 1) * BLOCK >= all.length) return error();
                byte[] prefix = out.newRecord();
                out.set(prefix, "recordindex", index);
                out.set(prefix, "blockindex", block);
                byte[] bytes = Arrays.copyOfRange(all, (block - 1) * BLOCK, Math.min(all.length, block * BLOCK));
                byte[] a = Arrays.copyOf(prefix, prefix.length + bytes.length);
                System.arraycopy(bytes, 0, a, prefix.length, bytes.length);
                return a;
            }
            case "deleteRemoteRecording":
                if ("last".equals(in.getString(params, "which"))) {
                    if (!memory.isEmpty()) memory.remove(memory.size() - 1);
                } else {
                    memory.clear();
                }
                return new byte[out.size()];
            default:
                return error();
        }
    }

    /** Record 0 (real time) needs the selector on online, stored records on download. */
    private boolean allowed(int index) {
        return mode == (index == 0 ? Mode.ONLINE : Mode.DOWNLOAD);
    }

    /**
     * The bytes of a record's data (record 0: the live snapshot, taken anew when its block count
     * is asked); null if there is none.
     */
    private byte[] data(int index, String type, boolean fresh) {
        if (index == 0) {
            if (!"snapshot".equals(type)) return null;
            if (fresh || snapshotDat == null) sample();
            return snapshotDat;
        }
        Stored s = stored(index);
        if (s == null || !(s.inrush ? "inrush" : "recording").equals(type)) return null;
        return s.data;
    }

    private static byte[] error() {
        return new byte[] {ProtocolEngine.ERR};
    }

    private static byte[] busy() {
        return new byte[] {ProtocolEngine.BUSY};
    }
}
