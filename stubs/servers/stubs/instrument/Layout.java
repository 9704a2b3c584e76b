/*
 * Stand-in instrument (tests and the start only): the byte layout of one list of tokens of the
 * instrument metaprotocol JSON (a data structure, a command's parameters or its answer), read
 * the way the app's HeaderParser reads it, so that the stand-in writes and reads the same bytes
 * the app parses. It stands in for the instrument firmware's own record formats.
 */
package stubs.instrument;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Layout {

    private static final class Field {
        int offset;
        int len;
        int shift = -1;
        int width;
        boolean little;
        String type;
        String formula;
        final Map<String, Integer> options = new LinkedHashMap<>();
        final List<String> children = new ArrayList<>();
    }

    private final Map<String, Field> fields = new LinkedHashMap<>();
    private final List<String> top = new ArrayList<>();
    private final int size;

    Layout(JSONArray tokens) {
        int offset = 0;
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            JSONObject token = tokens.optJSONObject(i);
            top.add(token.optString("name"));
            offset += add("", token, offset);
        }
        size = offset;
    }

    private static int lengthOf(JSONObject token) {
        String type = token.optString("datatype");
        if (type.equals("spf")) return 3;
        if (type.equals("dpf") || type.equals("float")) return 4;
        return Integer.parseInt(token.optString("len", "0"));
    }

    private static List<JSONObject> subtokens(JSONObject token, String key) {
        List<JSONObject> list = new ArrayList<>();
        Object sub = token.opt(key);
        if (sub instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) sub).length(); i++) list.add(((JSONArray) sub).optJSONObject(i));
        } else if (sub instanceof JSONObject) {
            list.add((JSONObject) sub);
        }
        return list;
    }

    private Field field(String path, JSONObject token, int offset, int len) {
        Field f = new Field();
        f.offset = offset;
        f.len = len;
        f.type = token.optString("datatype");
        f.little = token.has("little");
        f.formula = token.optString("formula", "");
        for (JSONObject option : subtokens(token, "option")) {
            if (option.has("value")) f.options.put(option.optString("name"), Integer.valueOf(option.optString("value")));
        }
        fields.put(path, f);
        return f;
    }

    /** Adds the token and its sub-tokens; returns the bytes it takes. */
    private int add(String prefix, JSONObject token, int offset) {
        String path = prefix + token.optString("name");
        int len = lengthOf(token);
        Field f = field(path, token, offset, len);
        List<JSONObject> subs = subtokens(token, "data");
        if (!subs.isEmpty() && subs.get(0).optString("datatype").equals("bit")) {
            // One field read once: with options each entry takes len bits after the ones before
            // it, otherwise entry i is bit i.
            boolean withOptions = false;
            for (JSONObject sub : subs) withOptions |= sub.has("option");
            int shift = 0;
            for (int i = 0; i < subs.size(); i++) {
                JSONObject sub = subs.get(i);
                Field b = field(path + "." + sub.optString("name"), sub, offset, len);
                b.shift = withOptions ? shift : i;
                b.width = withOptions ? lengthOf(sub) : 1;
                shift += lengthOf(sub);
                f.children.add(sub.optString("name"));
            }
        } else {
            int at = offset;
            for (JSONObject sub : subs) {
                at += add(path + ".", sub, at);
                f.children.add(sub.optString("name"));
            }
        }
        return len;
    }

    int size() {
        return size;
    }

    byte[] newRecord() {
        return new byte[size];
    }

    boolean has(String path) {
        return fields.containsKey(path);
    }

    /** Whether rec is long enough to hold the field (parameters may come shorter). */
    boolean present(byte[] rec, String path) {
        Field f = get(path);
        return f.offset + f.len <= rec.length;
    }

    List<String> children(String path) {
        return path.isEmpty() ? top : get(path).children;
    }

    String formula(String path) {
        return get(path).formula;
    }

    int offset(String path) {
        return get(path).offset;
    }

    private Field get(String path) {
        Field f = fields.get(path);
        if (f == null) throw new IllegalArgumentException("no token " + path);
        return f;
    }

    private static long readRaw(byte[] rec, Field f) {
        long v = 0;
        for (int i = 0; i < f.len && i < 8; i++) {
            int b = rec[f.offset + (f.little ? f.len - 1 - i : i)] & 0xFF;
            v = (v << 8) | b;
        }
        return v;
    }

    private static void writeRaw(byte[] rec, Field f, long v) {
        for (int i = f.len - 1; i >= 0; i--) {
            rec[f.offset + (f.little ? f.len - 1 - i : i)] = (byte) v;
            v >>>= 8;
        }
    }

    int getInt(byte[] rec, String path) {
        Field f = get(path);
        long raw = readRaw(rec, f);
        if (f.shift >= 0) raw = (raw >>> f.shift) & ((1L << f.width) - 1);
        return (int) raw;
    }

    /** The text of an ascii token, or the option name of an option token (null if none). */
    String getString(byte[] rec, String path) {
        Field f = get(path);
        if (f.options.isEmpty()) {
            return new String(rec, f.offset, f.len, StandardCharsets.UTF_8).trim();
        }
        int v = getInt(rec, path);
        for (Map.Entry<String, Integer> e : f.options.entrySet()) {
            if (e.getValue() == v) return e.getKey();
        }
        return null;
    }

    void set(byte[] rec, String path, long value) {
        Field f = get(path);
        if (f.shift >= 0) {
            long mask = ((1L << f.width) - 1) << f.shift;
            writeRaw(rec, f, (readRaw(rec, f) & ~mask) | ((value << f.shift) & mask));
        } else {
            writeRaw(rec, f, value);
        }
    }

    /** An option token takes the option's value; an ascii token the text, padded with blanks. */
    void set(byte[] rec, String path, String value) {
        Field f = get(path);
        if (!f.options.isEmpty()) {
            Integer v = f.options.get(value);
            if (v == null) throw new IllegalArgumentException(path + " has no option " + value);
            set(rec, path, v);
        } else {
            byte[] text = value.getBytes(StandardCharsets.UTF_8);
            Arrays.fill(rec, f.offset, f.offset + f.len, (byte) ' ');
            System.arraycopy(text, 0, rec, f.offset, Math.min(text.length, f.len));
        }
    }

    /** A 3-byte value (spf): 16-bit mantissa, negative as 65535 - |m|, then a power of ten. */
    void setValue(byte[] rec, String path, double value) {
        System.arraycopy(htValue(value), 0, rec, get(path).offset, 3);
    }

    /** Fills the sub-tokens of a composite token in order (e.g. 64 samples). */
    void setAll(byte[] rec, String path, int[] values) {
        List<String> names = get(path).children;
        for (int i = 0; i < names.size() && i < values.length; i++) set(rec, path + "." + names.get(i), values[i]);
    }

    static byte[] htValue(double value) {
        int exponent = -6;
        while (Math.abs(Math.round(value / Math.pow(10, exponent))) > 32767) exponent++;
        long mantissa = Math.round(value / Math.pow(10, exponent));
        if (mantissa < 0) mantissa = 65535 + mantissa;
        return new byte[] {(byte) (mantissa >> 8), (byte) mantissa, (byte) exponent};
    }
}
