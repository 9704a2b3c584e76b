/*
 * Stand-in instrument (tests and the start only): the electrical system the stand-in "measures".
 * It stands in for the mains a real analyser is clamped to: RMS voltage, current and frequency
 * as slow functions of time, the same waveform at any instant, and voltage events (dips, swells,
 * interruptions) at fixed times of the day that recordings turn into anomalies. Its voltage and
 * current carry 3rd and 5th harmonics, which an analyser finds in a cycle of the waveform, and
 * which the stand-in recorders (Pqa820, Ht9022) average over each period.
 */
package stubs.instrument;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public final class SignalModel {

    static final double NOMINAL_V = 230.0;
    static final double POWER_FACTOR = 0.92;
    /** 3rd and 5th harmonics of the voltage and of the current, as fractions of their fundamental. */
    public static final double V_H3 = 0.03;
    public static final double V_H5 = 0.02;
    public static final double I_H3 = 0.10;
    public static final double I_H5 = 0.06;
    /** The highest harmonic an analyser records, and the points of the cycle it analyses. */
    static final int ORDERS = 49;
    private static final int POINTS = 128;
    private static final double[] COS = new double[POINTS];
    private static final double[] SIN = new double[POINTS];

    static {
        for (int j = 0; j < POINTS; j++) {
            COS[j] = Math.cos(2 * Math.PI * j / POINTS);
            SIN[j] = Math.sin(2 * Math.PI * j / POINTS);
        }
    }

    /** A voltage event on every phase: start (epoch ms), duration (ms), level (times the normal RMS). */
    static final class Event {
        final long startMs;
        final long durationMs;
        final double level;

        Event(long startMs, long durationMs, double level) {
            this.startMs = startMs;
            this.durationMs = durationMs;
            this.level = level;
        }
    }

    /** Period (s), moment in the period (s), duration (ms), level: dips, swells, interruptions. */
    private static final double[][] EVENTS = {{1200, 300, 180, 0.70}, {2700, 1000, 120, 1.15}, {10800, 7000, 60, 0.02}};

    private SignalModel() {
    }

    static List<Event> events(long fromMs, long toMs) {
        List<Event> list = new ArrayList<>();
        for (long s = Math.floorDiv(fromMs, 1000); s * 1000 < toMs; s++) {
            for (double[] e : EVENTS) {
                if (Math.floorMod(s, (long) e[0]) == (long) e[1]) list.add(new Event(s * 1000, (long) e[2], e[3]));
            }
        }
        return list;
    }

    /** RMS of a phase's fundamental voltage at t (epoch s). */
    public static double vrms(int phase, double t) {
        return NOMINAL_V * (1 + 0.02 * Math.sin(2 * Math.PI * t / 3600 + phase * 2 * Math.PI / 3));
    }

    /** RMS of a phase's fundamental current at t (epoch s). */
    public static double irms(int phase, double t) {
        return 8 + 4 * Math.sin(2 * Math.PI * t / 1800 + phase);
    }

    static double frequency(double t) {
        return 50 + 0.03 * Math.sin(2 * Math.PI * t / 600);
    }

    /** Value of a recorder channel (V1, V12, I2, freq, In, P3, Pt ...) at t (epoch s); 0 if not modelled. */
    static double channel(String name, double t) {
        if (name.equals("freq")) return frequency(t);
        if (name.equals("In")) return 0.4;
        if (name.equals("Pt")) return channel("P1", t) + channel("P2", t) + channel("P3", t);
        if (name.length() == 2 && Character.isDigit(name.charAt(1))) {
            int phase = name.charAt(1) - '1';
            switch (name.charAt(0)) {
                case 'V': return vrms(phase, t);
                case 'I': return irms(phase, t);
                case 'P': return vrms(phase, t) * irms(phase, t) * POWER_FACTOR;
                default: return 0;
            }
        }
        if (name.length() == 3 && name.charAt(0) == 'V') {
            return Math.sqrt(3) * (vrms(name.charAt(1) - '1', t) + vrms(name.charAt(2) - '1', t)) / 2;
        }
        return 0;
    }

    /** One cycle of the voltage (or current) of a phase at t, in n points: fundamental plus 3rd and 5th harmonics. */
    static double[] cycle(boolean current, int phase, double t, int n) {
        double rms = current ? irms(phase, t) : vrms(phase, t);
        double lag = current ? Math.acos(POWER_FACTOR) : 0;
        double h3 = current ? I_H3 : V_H3;
        double h5 = current ? I_H5 : V_H5;
        double[] samples = new double[n];
        for (int k = 0; k < n; k++) {
            double a = 2 * Math.PI * k / n - phase * 2 * Math.PI / 3 - lag;
            samples[k] = Math.sqrt(2) * rms * (Math.sin(a) + h3 * Math.sin(3 * a) + h5 * Math.sin(5 * a));
        }
        return samples;
    }

    /**
     * What an analyser reads in one cycle of a phase's voltage (or current) at t, by a discrete
     * Fourier transform of POINTS samples, in the order it records them: the THD (% of the
     * fundamental, harmonics 2 to ORDERS), the DC component, then the RMS of harmonics 1 to ORDERS.
     */
    static double[] harmonics(boolean current, int phase, double t) {
        double[] x = cycle(current, phase, t, POINTS);
        double[] h = new double[ORDERS + 2];
        double squares = 0;
        for (int k = 0; k <= ORDERS; k++) {
            double re = 0;
            double im = 0;
            for (int j = 0; j < POINTS; j++) {
                re += x[j] * COS[k * j % POINTS];
                im -= x[j] * SIN[k * j % POINTS];
            }
            h[k + 1] = k == 0 ? re / POINTS : Math.sqrt(2) * Math.hypot(re, im) / POINTS;
            if (k >= 2) squares += h[k + 1] * h[k + 1];
        }
        h[0] = 100 * Math.sqrt(squares) / h[2];
        return h;
    }

    /** Whether a channel is a harmonic one (THD, DC or an order of the voltage or current), recorded per phase. */
    static boolean harmonic(String channel) {
        return channel.matches("(thd|dc|har\\d\\d)[VI]");
    }

    /** Turns on, in a recording header h, each harmonic channel its layout declares; their names in bit order. */
    static List<String> enableHarmonics(Layout layout, byte[] h) {
        List<String> names = new ArrayList<>();
        for (String group : layout.children("channels")) {
            for (String name : layout.children("channels." + group)) {
                if (harmonic(name)) {
                    layout.set(h, "channels." + group + "." + name, 1);
                    names.add(name);
                }
            }
        }
        return names;
    }

    /**
     * The averages over a period of the harmonic channels given, from a cycle of the signal every
     * step seconds: those of the voltage phase by phase, then those of the current.
     */
    static void harmonicAverages(ByteArrayOutputStream data, List<String> channels, int phases, long fromMs, int seconds, int step) {
        for (String quantity : new String[] {"V", "I"}) {
            if (channels.stream().noneMatch(c -> c.endsWith(quantity))) continue;
            for (int phase = 0; phase < phases; phase++) {
                double[] sum = new double[ORDERS + 2];
                int n = 0;
                for (long s = 0; s < seconds; s += step, n++) {
                    double[] h = harmonics(quantity.equals("I"), phase, fromMs / 1000.0 + s);
                    for (int k = 0; k < sum.length; k++) sum[k] += h[k];
                }
                for (String channel : channels) {
                    // THD, DC, then orders 1 to 49, as harmonics gives them
                    int k = channel.startsWith("thd") ? 0 : channel.startsWith("dc") ? 1 : 1 + Integer.parseInt(channel.substring(3, 5));
                    if (channel.endsWith(quantity)) data.writeBytes(Layout.htValue(sum[k] / n));
                }
            }
        }
    }
}
