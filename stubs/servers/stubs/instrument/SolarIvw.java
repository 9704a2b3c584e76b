/*
 * Stand-in instrument (tests and the start only): a SOLARIVW photovoltaic I-V tracer (cid 21),
 * the model behind the protocol engine. It stands in for the tracer's firmware and memory: plants
 * (marker 1) with strings (marker 2) holding I-V curve measures of 128 points and quick IVCK
 * checks of open-circuit voltage and short-circuit current, each with the PV module it was taken
 * with, and the database of PV modules that numOfModulesInDB / downloadModuleNum / uploadModuleNum
 * / eraseAllModulesInDB read and change. Curves come from a simple explicit single-diode
 * approximation of the module, at the irradiance and temperature of each measure. Every record is
 * laid out by the tokens of its metaprotocol JSON (instr-protocol-21.json).
 */
package stubs.instrument;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Answers the tracer's commands from data it builds for itself, unlike a real instrument, whose
 * memory holds what was measured in the field. It holds four I-V curves and four IVCK checks,
 * worked out in the constructor from fixed irradiances, temperatures and health factors by a
 * formula, and three PV modules made from fixed figures. Uploading or erasing modules changes only
 * this object's in-memory list, so each new instance starts again from these same three modules.
 */
public final class SolarIvw implements ProtocolEngine.Model {

    public static final String NAME = "SOLARIVW";
    public static final String SERIAL = "21070415";
    public static final String FIRMWARE = "2.03";
    public static final String PROTOCOL_FILE = "src/main/assets/installation_files/instr-protocol-21.json";

    /** Entries the module database holds. */
    static final int DATABASE_SIZE = 30;
    private static final int POINTS = 128;
    private static final double KAPPA_V = 0.01;
    private static final double KAPPA_I = 0.001;
    private static final int RESULT_OK = 0;
    private static final int RESULT_KO = 3;
    private static final int CK_OK = 0;
    private static final int CK_NO = 3;

    private static final String[] PANEL_FIELDS = {"nominalvoc", "nominalvmpp", "nominalisc", "nominalimpp", "nominalpmax",
            "alpha", "beta", "gamma", "noct", "tolerance_plus", "tolerance_minus", "kappa", "technology", "yearlyloss"};

    /** One stored measure: its header (IV_CURVEHEADER) and data (IV_POINTS or IV_CKDATA). */
    private static final class Measure {
        final int id;
        final int plant;
        final byte[] header;
        final byte[] data;

        Measure(int id, int plant, byte[] header, byte[] data) {
            this.id = id;
            this.plant = plant;
            this.header = header;
            this.data = data;
        }
    }

    private final JSONObject protocol;
    private final Layout header;
    private final Layout points;
    private final Layout module;
    private final Layout check;
    private final Map<String, Layout> parameterLayouts = new HashMap<>();

    private final List<byte[]> modules = new ArrayList<>();
    private final List<Measure> curves = new ArrayList<>();
    private final List<Measure> checks = new ArrayList<>();

    public SolarIvw(JSONObject protocol) {
        this.protocol = protocol;
        header = new Layout(dataStructure("IV_CURVEHEADER"));
        points = new Layout(dataStructure("IV_POINTS"));
        module = new Layout(dataStructure("IV_MODULEDESC"));
        check = new Layout(dataStructure("IV_CKDATA"));

        modules.add(module("SV-250P60", 37.6, 30.2, 8.81, 8.28, 250, 0.053, -0.33, -0.43, 45, 5, 0, 1.2, "std", 0.7, 0.35));
        modules.add(module("MN-300M60", 39.8, 32.4, 9.72, 9.26, 300, 0.045, -0.29, -0.39, 44, 3, 0, 1.0, "std", 0.5, 0.30));
        modules.add(module("HJ-330H96", 69.7, 58.0, 6.07, 5.70, 330, 0.030, -0.25, -0.29, 44, 10, 0, 0.8, "hit", 0.4, 0.45));

        // Plant 1: two strings of 10 x SV-250P60; plant 2: one string of 8 x MN-300M60, also
        // checked with IVCK; plant 3: IVCK checks only.
        LocalDateTime day = LocalDateTime.of(2026, 6, 18, 10, 12);
        curves.add(curve(1, 1, 1, 1, modules.get(0), 10, 912, 47.5, 0.99, day));
        curves.add(curve(2, 1, 1, 2, modules.get(0), 10, 918, 48.0, 0.98, day.plusMinutes(3)));
        curves.add(curve(3, 1, 2, 1, modules.get(0), 10, 925, 48.6, 0.86, day.plusMinutes(9)));
        curves.add(curve(4, 2, 1, 1, modules.get(1), 8, 874, 44.1, 1.00, day.plusMinutes(41)));
        checks.add(check(1, 2, 1, 1, modules.get(1), 8, 881, 44.5, 1.00, day.plusMinutes(47)));
        checks.add(check(2, 2, 1, 2, modules.get(1), 8, 884, 44.8, 0.99, day.plusMinutes(48)));
        checks.add(check(3, 3, 1, 1, modules.get(2), 6, 902, 46.2, 1.00, day.plusMinutes(75)));
        checks.add(check(4, 3, 2, 1, modules.get(2), 6, 905, 46.5, 0.90, day.plusMinutes(77)));
    }

    @Override
    public JSONObject protocol() {
        return protocol;
    }

    // Values: a raw field times the number in its formula (1 without one); alpha, beta and gamma signed.

    private static double factor(Layout layout, String name) {
        String formula = layout.formula(name);
        return formula.isEmpty() ? 1 : Double.parseDouble(formula);
    }

    private static void setScaled(Layout layout, byte[] rec, String name, double value) {
        layout.set(rec, name, Math.round(value / factor(layout, name)));
    }

    private static double value(Layout layout, byte[] rec, String name) {
        int raw = layout.getInt(rec, name);
        if (name.equals("alpha") || name.equals("beta") || name.equals("gamma")) raw = (short) raw;
        return raw * factor(layout, name);
    }

    /** Text in a new record's ascii field, the rest of it left NUL as the app writes labels. */
    private static void text(Layout layout, byte[] rec, String name, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(bytes, 0, rec, layout.offset(name), bytes.length);
    }

    private byte[] module(String label, double voc, double vmpp, double isc, double impp, double pmax, double alpha,
            double beta, double gamma, double noct, double tolPlus, double tolMinus, double kappa, String technology,
            double yearlyLoss, double rs) {
        byte[] m = module.newRecord();
        text(module, m, "labelpvmodule", label);
        double[] values = {voc, vmpp, isc, impp, pmax, alpha, beta, gamma, noct, tolPlus, tolMinus, kappa};
        for (int i = 0; i < values.length; i++) setScaled(module, m, PANEL_FIELDS[i], values[i]);
        module.set(m, "technology", technology);
        setScaled(module, m, "yearlyloss", yearlyLoss);
        setScaled(module, m, "rs", rs);
        return m;
    }

    /** A measure's header: markers, date, the module it was taken with and the scale of its points. */
    private byte[] header(int order, int plant, int string, int number, byte[] panel, int panels, double irradiance,
            LocalDateTime date) {
        byte[] h = header.newRecord();
        header.set(h, "ordernumber", order);
        header.set(h, "marker1", plant);
        header.set(h, "marker2", string);
        header.set(h, "marker3", number);
        text(header, h, "labelivcurve", String.format("P%d S%d M%d", plant, string, number));
        header.set(h, "measurementdate.year", date.getYear() - 2000);
        header.set(h, "measurementdate.month", date.getMonthValue());
        header.set(h, "measurementdate.day", date.getDayOfMonth());
        header.set(h, "measurementdate.hour", date.getHour());
        header.set(h, "measurementdate.minute", date.getMinute());
        header.set(h, "measdate", date.getSecond());
        text(header, h, "labelpvmodule", module.getString(panel, "labelpvmodule"));
        for (String name : PANEL_FIELDS) header.set(h, name, module.getInt(panel, name));
        header.set(h, "contactresistance", Math.round(value(module, panel, "rs") * 1000));
        header.set(h, "rs", module.getInt(panel, "rs"));
        header.set(h, "numberofpvinstring", panels);
        setScaled(header, h, "kappacellreference", 32.5);
        setScaled(header, h, "alphacellht304", 0.06);
        header.set(h, "celltype", 1);
        setScaled(header, h, "kappavoltage", KAPPA_V);
        setScaled(header, h, "kappacurrent", KAPPA_I);
        header.set(h, "pulse", 1);
        setScaled(header, h, "ageofservice", 3);
        setScaled(header, h, "efficiency", value(module, panel, "nominalpmax") / 16.5);
        setScaled(header, h, "irradiance", irradiance);
        header.set(h, "tempmeasmode", "AUTO");
        return h;
    }

    /** Operating Isc, Voc, Impp, Vmpp of one module at irradiance g and module temperature t, currents scaled by health. */
    private double[] operating(byte[] panel, double g, double t, double health) {
        double alpha = value(module, panel, "alpha") / 100;
        double beta = value(module, panel, "beta") / 100;
        double isc = value(module, panel, "nominalisc") * g / 1000 * (1 + alpha * (t - 25)) * health;
        double voc = value(module, panel, "nominalvoc") * (1 + beta * (t - 25)) + 1.9 * Math.log(g / 1000);
        double impp = value(module, panel, "nominalimpp") * isc / value(module, panel, "nominalisc");
        double vmpp = value(module, panel, "nominalvmpp") * voc / value(module, panel, "nominalvoc");
        return new double[] {isc, voc, impp, vmpp};
    }

    /** Back to standard test conditions (1000 W/m2, 25 degrees C): Isc, Voc, Impp, Vmpp. */
    private double[] stc(byte[] panel, double[] op, double g, double t) {
        double alpha = value(module, panel, "alpha") / 100;
        double beta = value(module, panel, "beta") / 100;
        double isc = op[0] * 1000 / g / (1 + alpha * (t - 25));
        double voc = (op[1] - 1.9 * Math.log(g / 1000)) / (1 + beta * (t - 25));
        return new double[] {isc, voc, op[2] * isc / op[0], op[3] * voc / op[1]};
    }

    private Measure curve(int index, int plant, int string, int number, byte[] panel, int panels, double g, double t,
            double health, LocalDateTime date) {
        byte[] h = header(index, plant, string, number, panel, panels, g, date);
        double[] op = operating(panel, g, t, health);
        // I(V) = Isc (1 - c1 (exp(V / (c2 Voc)) - 1)), through (0, Isc), (Vmpp, Impp), (Voc, ~0).
        double c2 = (op[3] / op[1] - 1) / Math.log(1 - op[2] / op[0]);
        double c1 = (1 - op[2] / op[0]) * Math.exp(-op[3] / (c2 * op[1]));
        byte[] p = points.newRecord();
        double pmax = -1;
        double vAtPmax = 0;
        double iAtPmax = 0;
        for (int k = 0; k < POINTS; k++) {
            // The instrument sweeps from open circuit to short circuit.
            double v = op[1] * (POINTS - 1 - k) / (POINTS - 1);
            double i = Math.max(0, op[0] * (1 - c1 * (Math.exp(v / (c2 * op[1])) - 1)));
            points.set(p, "v" + k, Math.round(v * panels / KAPPA_V));
            points.set(p, "i" + k, Math.round(i / KAPPA_I));
            if (v * i > pmax) {
                pmax = v * i;
                vAtPmax = v;
                iAtPmax = i;
            }
        }
        double[] s = stc(panel, new double[] {op[0], op[1], iAtPmax, vAtPmax}, g, t);
        points.setValue(p, "irradiancemeasured", g);
        points.setValue(p, "moduletemperature", t);
        points.setValue(p, "junctiontempt1", t + 1.5);
        points.setValue(p, "vocmeasured", op[1] * panels);
        points.setValue(p, "vmppmeasured", vAtPmax * panels);
        points.setValue(p, "imppmeasured", iAtPmax);
        points.setValue(p, "iscmeasured", op[0]);
        points.setValue(p, "rs", value(module, panel, "rs"));
        double low = value(module, panel, "nominalpmax") * (1 - value(module, panel, "tolerance_minus") / 100
                - value(module, panel, "yearlyloss") * value(header, h, "ageofservice") / 100) * 0.95;
        points.set(p, "result", s[2] * s[3] >= low ? RESULT_OK : RESULT_KO);
        points.setValue(p, "isc_panelmed", s[0]);
        points.setValue(p, "voc_panelmed", s[1]);
        points.setValue(p, "vmpp_panelmed", s[3]);
        points.setValue(p, "impp_panelmed", s[2]);
        return new Measure(index, plant, h, p);
    }

    private Measure check(int id, int plant, int string, int number, byte[] panel, int panels, double g, double t,
            double health, LocalDateTime date) {
        byte[] h = header(id, plant, string, number, panel, panels, g, date);
        double[] op = operating(panel, g, t, health);
        double[] s = stc(panel, op, g, t);
        double[] mean = operating(panel, g, t, 1);
        byte[] c = check.newRecord();
        check.setValue(c, "irradiance", g);
        check.setValue(c, "temperature", t);
        check.setValue(c, "vocmean_oc", mean[1] * panels);
        check.setValue(c, "isccmean_oc", mean[0]);
        check.setValue(c, "vocmeasured_oc", op[1] * panels);
        check.setValue(c, "iscmeasured_oc", op[0]);
        check.setValue(c, "vocmeasured_sc", s[1] * panels);
        check.setValue(c, "iscmeasured_sc", s[0]);
        int tolVoc = 4;
        int tolIsc = 5;
        check.set(c, "tolerance_voc", tolVoc);
        check.set(c, "tolerance_isc", tolIsc);
        check.set(c, "nummeasures", 3);
        int vocOc = within(op[1], mean[1], tolVoc);
        int iscOc = within(op[0], mean[0], tolIsc);
        int vocSc = within(s[1], value(module, panel, "nominalvoc"), tolVoc);
        int iscSc = within(s[0], value(module, panel, "nominalisc"), tolIsc);
        check.set(c, "result_voc_oc", vocOc);
        check.set(c, "result_isc_oc", iscOc);
        check.set(c, "result_voc_sc", vocSc);
        check.set(c, "result_isc_sc", iscSc);
        check.set(c, "result_total", vocOc == CK_OK && iscOc == CK_OK && vocSc == CK_OK && iscSc == CK_OK ? CK_OK : CK_NO);
        return new Measure(id, plant, h, c);
    }

    private static int within(double value, double reference, int percent) {
        return Math.abs(value - reference) <= reference * percent / 100 ? CK_OK : CK_NO;
    }

    @Override
    public byte[] identify() {
        return String.format("%-8s%-8s%-14s%s", NAME, SERIAL, FIRMWARE, "EN").getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public synchronized byte[] answer(String feature, JSONObject command, byte[] params) {
        Layout in = parameterLayouts.computeIfAbsent(command.optString("name"), n -> new Layout(command.optJSONArray("parameters")));
        for (String name : in.children("")) {
            if (!in.present(params, name)) return error();
        }
        switch (command.optString("name")) {
            case "getListOfPlants": {
                byte[] plants = new byte[0];
                for (Measure m : all()) {
                    if (indexOf(plants, m.plant) < 0) plants = append(plants, m.plant);
                }
                Arrays.sort(plants);
                return plants;
            }
            case "getListOfMeasuresForPlant": {
                // The indices of the plant's curves, ended by 0 (a plant without curves: 0 alone).
                byte[] list = new byte[0];
                for (Measure m : curves) {
                    if (m.plant == in.getInt(params, "plant")) list = append(list, m.id);
                }
                return append(list, 0);
            }
            case "downloadIVHeaderAtIndex": {
                Measure m = find(curves, in.getInt(params, "measureindex"));
                return m == null ? error() : m.header.clone();
            }
            case "downloadIVData": {
                // Five parts: 128 bytes of voltages or currents each, then the measured values.
                Measure m = find(curves, in.getInt(params, "measureindex"));
                int part = in.getInt(params, "part") - 0x30;
                if (m == null || part < 0 || part > 4) return error();
                int from = part * 128;
                return Arrays.copyOfRange(m.data, from, part == 4 ? m.data.length : from + 128);
            }
            case "getIVCKTestInPlanNumber": {
                int n = 0;
                for (Measure m : checks) {
                    if (m.plant == in.getInt(params, "plant")) n++;
                }
                return new byte[] {(byte) (n >> 8), (byte) n};
            }
            case "getIVCKBlockForPlant": {
                // Block k lists the ids of the plant's checks 125(k-1)+1 .. 125k, two bytes each.
                List<Measure> list = new ArrayList<>();
                for (Measure m : checks) {
                    if (m.plant == in.getInt(params, "plant")) list.add(m);
                }
                int block = in.getInt(params, "block");
                if (block < 1 || block > 8) return error();
                byte[] ids = new byte[0];
                for (int i = (block - 1) * 125; i < Math.min(list.size(), block * 125); i++) {
                    ids = append(append(ids, list.get(i).id >> 8), list.get(i).id);
                }
                return ids;
            }
            case "getIVCKHeader":
            case "getIVCKData": {
                Measure m = find(checks, in.getInt(params, "idhigh") | in.getInt(params, "idlow"));
                if (m == null) return error();
                return command.optString("name").equals("getIVCKHeader") ? m.header.clone() : m.data.clone();
            }
            case "numOfModulesInDB":
                return in.getInt(params, "database") != 1 ? error() : new byte[] {(byte) modules.size()};
            case "downloadModuleNum": {
                int n = in.getInt(params, "modulenumber");
                if (in.getInt(params, "database") != 1 || n < 1 || n > modules.size()) return error();
                return append(new byte[] {1}, modules.get(n - 1));
            }
            case "uploadModuleNum": {
                if (in.getInt(params, "database") != 1 || params.length != 2 + module.size()) return error();
                if (modules.size() >= DATABASE_SIZE) return error();
                modules.add(Arrays.copyOfRange(params, 2, params.length));
                return new byte[] {0};
            }
            case "eraseAllModulesInDB":
                if (in.getInt(params, "database") != 1) return error();
                modules.clear();
                return new byte[] {0};
            default:
                return error();
        }
    }

    private List<Measure> all() {
        List<Measure> list = new ArrayList<>(curves);
        list.addAll(checks);
        return list;
    }

    private static Measure find(List<Measure> list, int id) {
        for (Measure m : list) {
            if (m.id == id) return m;
        }
        return null;
    }

    private static int indexOf(byte[] bytes, int value) {
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0xFF) == value) return i;
        }
        return -1;
    }

    private static byte[] append(byte[] bytes, int value) {
        byte[] a = Arrays.copyOf(bytes, bytes.length + 1);
        a[bytes.length] = (byte) value;
        return a;
    }

    private static byte[] append(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static byte[] error() {
        return new byte[] {ProtocolEngine.ERR};
    }
}
