/*
 * Stand-in instrument (tests and the start only): a PQA820 power-quality analyser (cid 5), the
 * model behind the protocol engine. It stands in for the analyser's firmware and memory: a clock
 * that setTime sets, a programmed recording header that setProgramRecording stores, a recorder
 * that start/stop (or the programmed start/stop times) drive, stored recordings with anomalies
 * and harmonics made from SignalModel and removed by delete, and live waveforms for the real-time
 * blocks.
 * Every record is laid out by the tokens of its metaprotocol JSON (instr-protocol-5.json).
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public final class Pqa820 implements ProtocolEngine.Model {

    public static final String NAME = "PQA820";
    public static final String SERIAL = "23110582";
    public static final String FIRMWARE = "1.00q-1.00H0";

    private static final int BLOCK = 1024;
    private static final long MEMORY = 16L << 20;
    private static final int CALIBRATION_V = 1000;
    private static final int CALIBRATION_I = 100;
    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;

    private static final class Recording {
        byte[] header;
        byte[] data;
        byte[] anomalies;
        long startMs;
        int periods;
        int seconds;
        int numberOfAnomalies;
        String label;
    }

    private final JSONObject protocol;
    private final Layout header;
    private final Layout status;
    private final Layout snapshot;
    private final Layout anomaly;
    private final Map<String, Layout[]> commandLayouts = new HashMap<>();

    private long clockOffsetMs;
    private byte[] programmed;
    private boolean enabled;
    private boolean progress;
    private boolean completed;
    private boolean forceStopped;
    private long armedMs;
    private long effectiveStartMs = -1;
    private byte[] running;
    private final List<Recording> recordings = new ArrayList<>();

    public Pqa820(JSONObject protocol) {
        this.protocol = protocol;
        header = new Layout(dataStructure(command("getProgrammedHeader").optJSONObject("answer")
                .optJSONObject("payload").optString("mappedDataStructure")));
        status = layouts(command("getInstrumentStatus"))[1];
        snapshot = new Layout(dataStructure("SNAPSHOTHEADER+DATABLOCK"));
        anomaly = new Layout(dataStructure("ANOMALIESHEADER+DATABLOCK"));
        long now = System.currentTimeMillis();
        clockOffsetMs = TimeZone.getDefault().getOffset(now);
        programmed = defaultHeader();

        long yesterday = Math.floorDiv(nowMs(), DAY) * DAY - DAY;
        byte[] a = programmed.clone();
        header.set(a, "recordinglabel", "Feeder A");
        recordings.add(record(a, yesterday + 9 * HOUR, yesterday + 10 * HOUR));
        byte[] b = programmed.clone();
        header.set(b, "recordinglabel", "Feeder B");
        header.set(b, "integrationperiods", 900);
        header.set(b, "flag_anomaliesrecordingenabled", 0);
        recordings.add(record(b, yesterday + 14 * HOUR, yesterday + 18 * HOUR));
        byte[] c = programmed.clone();
        header.set(c, "recordinglabel", "Feeder C");
        header.set(c, "electricalsystemtype.systype", "1phpe");
        header.set(c, "integrationperiods", 600);
        recordings.add(record(c, yesterday + 20 * HOUR, yesterday + 22 * HOUR));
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

    // The clock: instrument time in ms, read as a UTC date-time.

    private long nowMs() {
        return System.currentTimeMillis() + clockOffsetMs;
    }

    private static void setDate(Layout layout, byte[] rec, String path, long ms) {
        LocalDateTime t = LocalDateTime.ofEpochSecond(Math.floorDiv(ms, 1000), 0, ZoneOffset.UTC);
        layout.set(rec, path + ".year", t.getYear() - 2000);
        layout.set(rec, path + ".month", t.getMonthValue());
        layout.set(rec, path + ".day", t.getDayOfMonth());
        layout.set(rec, path + ".hour", t.getHour());
        layout.set(rec, path + ".minute", t.getMinute());
    }

    private static void setManual(Layout layout, byte[] rec, String path) {
        layout.set(rec, path + ".year", 100);
        for (String f : new String[] {"month", "day", "hour", "minute"}) layout.set(rec, path + "." + f, 0);
    }

    /** The programmed time, or -1 for manual (year 100). */
    private static long dateMs(Layout layout, byte[] rec, String path) {
        int year = layout.getInt(rec, path + ".year");
        if (year == 100) return -1;
        return LocalDateTime.of(2000 + year, layout.getInt(rec, path + ".month"), layout.getInt(rec, path + ".day"),
                layout.getInt(rec, path + ".hour"), layout.getInt(rec, path + ".minute")).toEpochSecond(ZoneOffset.UTC) * 1000;
    }

    private byte[] defaultHeader() {
        byte[] h = header.newRecord();
        header.set(h, "instrumentconstructor", "STAND-IN");
        header.set(h, "instrumentname", NAME);
        header.set(h, "instrumentserial", SERIAL);
        header.set(h, "instrumentfirmware", FIRMWARE);
        header.set(h, "memorysize", MEMORY >> 20);
        header.set(h, "lastcalibration.year", 24);
        header.set(h, "lastcalibration.month", 3);
        header.set(h, "lastcalibration.day", 15);
        header.set(h, "electricalsystemtype.systype", "1ph");
        header.set(h, "electricalsystemtype.clamp", "standard");
        header.set(h, "systemfrequency", 50);
        header.set(h, "tvratio", 1);
        header.set(h, "currentfullscale", 1000);
        setManual(header, h, "programmedstart");
        setManual(header, h, "programmedstop");
        header.set(h, "integrationperiods", 60);
        header.set(h, "flag_anomaliesrecordingenabled", 1);
        header.set(h, "recordinglabel", "");
        header.set(h, "channels.selezpar0.V1", 1);
        header.set(h, "channels.selezpar0.freq", 1);
        header.set(h, "channels.selezpar1.I1", 1);
        SignalModel.enableHarmonics(header, h);
        header.set(h, "vreference", 230);
        header.set(h, "lowlimitpercent", 10);
        header.set(h, "highlimitpercent", 10);
        header.set(h, "neutralclamptype", "standard");
        header.set(h, "neutralfs", 100);
        header.set(h, "periodsautonomy", MEMORY / bytesPerPeriod(h));
        return h;
    }

    /** Enabled recorder channels of a header, in the order of the channel bits. */
    private List<String> channels(byte[] h) {
        List<String> names = new ArrayList<>();
        for (String group : header.children("channels")) {
            for (String name : header.children("channels." + group)) {
                if (header.getInt(h, "channels." + group + "." + name) != 0) names.add(name);
            }
        }
        return names;
    }

    /** Bytes of one period: avg/max/min of each channel, one average of a harmonic channel per phase. */
    private long bytesPerPeriod(byte[] h) {
        long bytes = 0;
        for (String channel : channels(h)) bytes += SignalModel.harmonic(channel) ? 3L * phases(h) : 9;
        return Math.max(1, bytes);
    }

    private int phases(byte[] h) {
        String systype = header.getString(h, "electricalsystemtype.systype");
        return systype == null || systype.contains("1ph") || systype.equals("3ph") ? 1 : 3;
    }

    /** A recording made with header h from start to end: avg/max/min per channel and period, anomalies from the events. */
    private Recording record(byte[] h, long startMs, long endMs) {
        Recording r = new Recording();
        r.seconds = header.getInt(h, "integrationperiods");
        long periodMs = r.seconds * 1000L;
        r.periods = (int) Math.max(1, (endMs - startMs + periodMs - 1) / periodMs);
        r.startMs = startMs;
        r.label = header.getString(h, "recordinglabel");
        List<String> channels = channels(h);
        List<String> harmonics = channels.stream().filter(SignalModel::harmonic).toList();
        channels.removeAll(harmonics);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int step = Math.max(1, r.seconds / 60);
        for (int p = 0; p < r.periods; p++) {
            long from = startMs + p * periodMs;
            List<SignalModel.Event> events = SignalModel.events(from, from + periodMs);
            for (String channel : channels) {
                double sum = 0;
                double max = -Double.MAX_VALUE;
                double min = Double.MAX_VALUE;
                int n = 0;
                for (long s = 0; s < r.seconds; s += step, n++) {
                    double v = SignalModel.channel(channel, from / 1000.0 + s);
                    sum += v;
                    max = Math.max(max, v);
                    min = Math.min(min, v);
                }
                if (channel.startsWith("V")) {
                    for (SignalModel.Event e : events) {
                        double v = SignalModel.channel(channel, e.startMs / 1000.0) * e.level;
                        max = Math.max(max, v);
                        min = Math.min(min, v);
                    }
                }
                data.writeBytes(Layout.htValue(sum / n));
                data.writeBytes(Layout.htValue(max));
                data.writeBytes(Layout.htValue(min));
            }
            SignalModel.harmonicAverages(data, harmonics, phases(h), from, r.seconds, step);
        }
        r.data = data.toByteArray();

        ByteArrayOutputStream anomalies = new ByteArrayOutputStream();
        if (header.getInt(h, "flag_anomaliesrecordingenabled") > 0) {
            double vref = header.getInt(h, "vreference");
            double low = vref * (1 - header.getInt(h, "lowlimitpercent") / 100.0);
            double high = vref * (1 + header.getInt(h, "highlimitpercent") / 100.0);
            for (SignalModel.Event e : SignalModel.events(startMs, endMs)) {
                for (int phase = 0; phase < phases(h); phase++) {
                    double v = SignalModel.vrms(phase, e.startMs / 1000.0) * e.level;
                    boolean brk = e.level < 0.05;
                    if (v <= high && v >= low && !brk) continue;
                    byte[] a = anomaly.newRecord();
                    anomaly.set(a, "phaseandcoding.ph" + (phase + 1), 1);
                    anomaly.set(a, "phaseandcoding.up", v > high ? 1 : 0);
                    anomaly.set(a, "phaseandcoding.down", v < low && !brk ? 1 : 0);
                    anomaly.set(a, "phaseandcoding.powerbreak", brk ? 1 : 0);
                    anomaly.set(a, "offset", e.startMs - startMs);
                    anomaly.set(a, "duration", e.durationMs);
                    anomaly.setValue(a, "vrms2", v * v);
                    anomalies.writeBytes(a);
                    r.numberOfAnomalies++;
                }
            }
        }
        r.anomalies = anomalies.toByteArray();

        r.header = h.clone();
        setDate(header, r.header, "startofrecording", startMs);
        header.set(r.header, "numberofiprecorded", r.periods);
        header.set(r.header, "numberofanomalies", r.numberOfAnomalies);
        return r;
    }

    /** Moves the recorder on: a programmed start that has come, a programmed stop that has passed. */
    private void tick() {
        long now = nowMs();
        if (enabled && !progress) {
            long start = dateMs(header, programmed, "programmedstart");
            if (start <= now) {
                progress = true;
                effectiveStartMs = Math.max(start, armedMs);
                running = programmed.clone();
            }
        }
        if (progress) {
            long stop = dateMs(header, running, "programmedstop");
            if (stop >= 0 && stop <= now) {
                recordings.add(record(running, effectiveStartMs, stop));
                enabled = false;
                progress = false;
                completed = true;
            }
        }
    }

    private long usedMemory() {
        long used = 0;
        for (Recording r : recordings) used += r.header.length + r.data.length + r.anomalies.length;
        return used;
    }

    @Override
    public byte[] identify() {
        return String.format("%-8s%-8s%-14s%s", NAME, SERIAL, FIRMWARE, "EN").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public synchronized byte[] answer(String feature, JSONObject command, byte[] params) {
        tick();
        Layout in = layouts(command)[0];
        Layout out = layouts(command)[1];
        for (String name : in.children("")) {
            if (!in.present(params, name)) return error();
        }
        switch (command.optString("name")) {
            case "setTime": {
                long ms = LocalDateTime.of(2000 + in.getInt(params, "year"), in.getInt(params, "month"), in.getInt(params, "day"),
                        in.getInt(params, "hour"), in.getInt(params, "minute"), in.getInt(params, "second"))
                        .toEpochSecond(ZoneOffset.UTC) * 1000;
                clockOffsetMs = ms - System.currentTimeMillis();
                return ok(out);
            }
            case "getInstrumentStatus":
                return status();
            case "manageRemoteRecording":
                return manage(in.getString(params, "action"), out);
            case "setProgramRecording":
                if (enabled || progress) return new byte[] {ProtocolEngine.BUSY};
                if (params.length != header.size()) return error();
                programmed = params.clone();
                return ok(out);
            case "deleteRemoteRecording":
                if ("last".equals(in.getString(params, "which"))) {
                    if (!recordings.isEmpty()) recordings.remove(recordings.size() - 1);
                } else {
                    recordings.clear();
                }
                return ok(out);
            case "getNumberOfRecordings": {
                byte[] a = out.newRecord();
                out.set(a, "numberofrecordings", recordings.size());
                return a;
            }
            case "getRecordingInfo":
                return info(in.getInt(params, "recordindex"), out);
            case "getNumDataBlocks": {
                byte[] bytes = stored(in.getInt(params, "recordindex"), in.getString(params, "datatype"));
                if (bytes == null) return error();
                byte[] a = out.newRecord();
                out.set(a, "numberofblocks", (bytes.length + BLOCK - 1) / BLOCK);
                out.set(a, "blocksize", BLOCK);
                return a;
            }
            case "getRecordingHeader": {
                Recording r = recording(in.getInt(params, "recordindex"));
                return r == null ? error() : r.header.clone();
            }
            case "getDataBlock":
                return dataBlock(in, out, params);
            case "getProgrammedHeader":
                return programmed.clone();
            default:
                return error();
        }
    }

    private static byte[] error() {
        return new byte[] {ProtocolEngine.ERR};
    }

    private static byte[] ok(Layout out) {
        return out.size() > 0 ? out.newRecord() : new byte[1];
    }

    private byte[] manage(String action, Layout out) {
        if ("start".equals(action)) {
            if (enabled || progress) return error();
            enabled = true;
            completed = false;
            forceStopped = false;
            armedMs = nowMs();
            tick();
            return ok(out);
        }
        if ("stop".equals(action)) {
            if (!enabled && !progress) return error();
            if (progress) recordings.add(record(running, effectiveStartMs, nowMs()));
            enabled = false;
            progress = false;
            forceStopped = true;
            return ok(out);
        }
        return error();
    }

    private byte[] status() {
        long now = nowMs();
        byte[] h = progress ? running : programmed;
        Recording last = recordings.isEmpty() ? null : recordings.get(recordings.size() - 1);
        int seconds = header.getInt(h, "integrationperiods");
        long free = MEMORY - usedMemory();
        byte[] s = status.newRecord();
        status.set(s, "recordingflag.enabled", enabled && !progress ? 1 : 0);
        status.set(s, "recordingflag.progress", progress ? 1 : 0);
        status.set(s, "recordingflag.completed", completed ? 1 : 0);
        status.set(s, "recordingflag.forcestopped", forceStopped ? 1 : 0);
        status.set(s, "batteryflag.batterystatus", 0);
        status.set(s, "numberofintegrationperiods", progress ? (now - effectiveStartMs) / (seconds * 1000L) : last == null ? 0 : last.periods);
        status.set(s, "integrationperiodseconds", seconds);
        status.set(s, "integrationperiodsautonomy", free / bytesPerPeriod(h));
        status.set(s, "memorysize", free >> 20);
        status.set(s, "order", 0);
        status.set(s, "flag_anomaliesrecordingenabled", header.getInt(h, "flag_anomaliesrecordingenabled"));
        int anomalies = last == null ? 0 : last.numberOfAnomalies;
        if (progress) anomalies = record(running, effectiveStartMs, now).numberOfAnomalies;
        status.set(s, "numberofanomalies", anomalies);
        status.set(s, "flag_vspikesrecordingenabled", 0);
        status.set(s, "numberofspikes", 0);
        status.set(s, "flag_inrushrecordingenabled", 0);
        status.set(s, "numberofinrush", 0);
        for (String path : new String[] {"programmedstart", "programmedstop"}) {
            long ms = dateMs(header, programmed, path);
            if (ms < 0) setManual(status, s, path);
            else setDate(status, s, path, ms);
        }
        long effective = progress ? effectiveStartMs : last == null ? -1 : last.startMs;
        if (effective >= 0) setDate(status, s, "effectivestartofrecording", effective);
        setDate(status, s, "actualdatetime", now);
        return s;
    }

    private Recording recording(int index) {
        return index >= 1 && index <= recordings.size() ? recordings.get(index - 1) : null;
    }

    private byte[] info(int index, Layout out) {
        Recording r = recording(index);
        if (r == null) return error();
        byte[] a = out.newRecord();
        setDate(out, a, "startofrecording", r.startMs);
        out.set(a, "numberofintegrationperiods", r.periods);
        out.set(a, "integrationperiodseconds", r.seconds);
        out.set(a, "recordinglabel", r.label);
        out.set(a, "datatype", "recording");
        return a;
    }

    private byte[] stored(int index, String type) {
        Recording r = recording(index);
        if (r == null) return null;
        if ("recording".equals(type)) return r.data;
        if ("anomalies".equals(type)) return r.anomalies;
        return null;
    }

    private byte[] dataBlock(Layout in, Layout out, byte[] params) {
        String type = in.getString(params, "datatype");
        int index = in.getInt(params, "recordindex");
        int block = in.getInt(params, "blockindex");
        byte[] bytes;
        if (type != null && type.startsWith("realtimephase")) {
            bytes = realTime(type.charAt(type.length() - 1) - '1');
            if (bytes == null) return new byte[] {ProtocolEngine.NOT_AVAILABLE};
        } else {
            byte[] all = stored(index, type);
            if (all == null || block < 1 || (block - 1) * BLOCK >= all.length) return error();
            bytes = Arrays.copyOfRange(all, (block - 1) * BLOCK, Math.min(all.length, block * BLOCK));
        }
        byte[] prefix = out.newRecord();
        out.set(prefix, "recordindex", index);
        out.set(prefix, "blockindex", block);
        byte[] a = Arrays.copyOf(prefix, prefix.length + bytes.length);
        System.arraycopy(bytes, 0, a, prefix.length, bytes.length);
        return a;
    }

    /** One cycle of phase's voltage and current now, as a SNAPSHOTHEADER+DATABLOCK record; null past the last phase. */
    private byte[] realTime(int phase) {
        if (phase >= phases(programmed)) return null;
        long now = nowMs();
        byte[] s = snapshot.newRecord();
        snapshot.set(s, "electricalsystemtype.systype", header.getString(programmed, "electricalsystemtype.systype"));
        snapshot.set(s, "electricalsystemtype.clamp", header.getString(programmed, "electricalsystemtype.clamp"));
        setDate(snapshot, s, "dateofsampling", now);
        snapshot.set(s, "calibrationfactorvoltage1", CALIBRATION_V);
        snapshot.set(s, "calibrationfactorcurrent1", CALIBRATION_I);
        for (String path : new String[] {"voltages", "currents"}) {
            int points = snapshot.children(path).size();
            double[] cycle = SignalModel.cycle(path.equals("currents"), phase, now / 1000.0, points);
            double scale = scale(s, path);
            int[] samples = new int[points];
            for (int k = 0; k < points; k++) samples[k] = (int) Math.max(-32768, Math.min(32767, Math.round(cycle[k] / scale)));
            snapshot.setAll(s, path, samples);
        }
        return s;
    }

    /** Units per sample: "[token]*factor" in the layout's formula, the token's value times factor; 1 without one. */
    private double scale(byte[] s, String path) {
        Matcher m = Pattern.compile("\\[(\\w+)\\]\\*([0-9.eE+-]+)").matcher(snapshot.formula(path));
        if (!m.matches()) return 1;
        return snapshot.getInt(s, m.group(1)) * Double.parseDouble(m.group(2));
    }
}
