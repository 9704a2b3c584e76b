/*
 * Parses the binary header of one verify record against a JSON scheme and exposes the values it
 * holds. The constructor and setRawData both run init. init reads a two-byte type code from the
 * raw bytes, hands the bytes and scheme to HeaderParser, and then walks the returned tokens in
 * order. For each token it records the name with a running offset and length, and known names fill
 * the marker, label, date, order, instrument and operator fields. The type code is later turned
 * into a structure key by readDataStructureName, or into a localized table name by
 * getTableNameResource. These are two separate switches over code sets that only partly overlap.
 */
package it.sellevan.app.core;

import android.content.Context;
import android.util.Log;

import com.pelsavik.android.ByteUtils;

import it.sellevan.app.R;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Holds the parsed header of one record: the raw bytes, the scheme they were read with, and the
 * fields taken from them during init.
 */
public class VerifyHeader extends GenericHeader {
    /**
     * These are the values readDataStructureName can return. Several type codes can share one key;
     * for example, codes 40 through 45 all yield the RCD key.
     */
    public static String DATASTRUCTURE_VERIFY_CONTINUITY_KEY = "SAFETY_CONTINUITYTEST";
    public static String DATASTRUCTURE_VERIFY_INSULATION_KEY = "SAFETY_INSULATIONTEST";
    public static String DATASTRUCTURE_VERIFY_INSULATION_NEW_KEY = "SAFETY_INSULATIONTEST_NEW";
    public static String DATASTRUCTURE_VERIFY_RCD_KEY = "SAFETY_RCDTEST";
    public static String DATASTRUCTURE_VERIFY_LOOP_KEY = "SAFETY_LOOPTEST";
    public static String DATASTRUCTURE_VERIFY_RA_KEY = "SAFETY_RATEST";
    public static String DATASTRUCTURE_VERIFY_RA_TRIP_CURRENT_KEY = "SAFETY_RATRIPCURRENT";
    public static String DATASTRUCTURE_VERIFY_SPIKES_KEY = "EARTH_SPIKES";
    public static String DATASTRUCTURE_VERIFY_SPIKES_RLIMIT_KEY = "EARTH_SPIKES_RLIMIT";
    public static String DATASTRUCTURE_VERIFY_CLAMP_KEY = "EARTH_CLAMP";
    public static String DATASTRUCTURE_VERIFY_CLAMP_RLIMIT_KEY = "EARTH_CLAMP_RLIMIT";
    public static String DATASTRUCTURE_VERIFY_PHASEROTATION_KEY = "SAFETY_PHASEROTATIONTEST";
    public static String DATASTRUCTURE_VERIFY_LEAKAGECURRENT_KEY = "LEAKAGE_CURRENT_THROUGH_EXTERNAL_CLAMP";
    public static String DATASTRUCTURE_VERIFY_ENVIRONMENTTEMPERATURE_KEY = "AUXILIARY_ENVIRONMENT_TEMPERATURE";
    public static String DATASTRUCTURE_VERIFY_RCD_AUTO_KEY = "SAFETY_RCDTEST_AUTO";
    public static String DATASTRUCTURE_VERIFY_RCD_AUTO_RAMP = "SAFETY_RCDTEST_AUTO_RAMP";
    public static String DATASTRUCTURE_VERIFY_DELTAV_KEY = "SAFETY_DELTAV";
    public static String DATASTRUCTURE_VERIFY_POWERANALYSIS_KEY = "SAFETY_POWERANALYSIS";
    public static String DATASTRUCTURE_VERIFY_HARMONICS_KEY = "SAFETY_HARMONICS";
    public static String DATASTRUCTURE_VERIFY_WAVEFORMS_KEY = "SAFETY_WAVEFORMS";
    public static String DATASTRUCTURE_VERIFY_VECTORS_KEY = "SAFETY_VECTORS";
    public static String DATASTRUCTURE_VERIFY_AUTO_SEQUENCE = "SAFETY_AUTO_SEQUENCE";
    public static String DATASTRUCTURE_VERIFY_AUTO_SEQUENCE_UK = "SAFETY_AUTO_SEQUENCE_UK";


    private String instrumentName;
    private String instrumentSerial;
    private String operatorName;

    /**
     * Type code read in init from bytes 1 and 2 of the raw data. Both readDataStructureName and
     * getTableNameResource switch on it.
     */
    private short dataStructureType;
    /**
     * Kept so that setRawData can re-parse new bytes with the same scheme.
     */
    private JSONArray dataStructureScheme;

    private Date measurementDate;
    private int marker1;
    private int marker2;
    private int marker3;
    private String marker1label;
    private String marker2label;
    private String marker3label;
    private String dumpedComments;
    private int order;

    /**
     * Built at the end of init from the three single fields. Indexes 0 to 2 match marker1 to
     * marker3, and markerLabels uses the same order for stringmarker1 to stringmarker3.
     */
    private int[] markers;
    private String[] markerLabels;

    /**
     * Maps each token name to its offset and length, and is rebuilt on every init. If a name
     * appears twice, only the last token's position is kept, because put overwrites the earlier
     * entry.
     */
    private HashMap<String, OffsetAndLength> schemeNodes;
    /**
     * The bytes the header was parsed from; setRawData replaces them.
     */
    private byte[] data;

    /**
     * All parsing happens here through init, so a new header already holds every field the
     * scheme's tokens supplied. Fields whose token names never appear stay at 0 or null.
     */
    public VerifyHeader(byte[] rawData, JSONArray dataStructureScheme) {
        init(rawData, dataStructureScheme);
    }

    private void init(byte[] rawData, JSONArray dataStructureScheme) {
        this.data = rawData;
        this.dataStructureScheme = dataStructureScheme;
        // the data type is stored little-endian in bytes 1 and 2
        dataStructureType = new BigInteger(new byte[]{rawData[2], rawData[1]}).shortValue();
        HeaderParser headerParser = new HeaderParser();

        // The loop below relies on the tokens coming back in sequence, because it derives each
        // offset from the lengths of the tokens before it.
        ArrayList<DataToken> headerTks = headerParser.parse(rawData, dataStructureScheme);
        this.schemeNodes = new HashMap<String, OffsetAndLength>();

        // Offsets start at 0 and grow by each token's length. Token lengths 2, 4 and 1 produce
        // stored offsets of 0, 2 and 6.
        int currentOffset = 0;
        String key;

        for (DataToken headerTk : headerTks) {
            key = headerTk.getName();

            // The length comes from the token itself. A token of length zero still gets a node,
            // and it shares its offset with the token after it.
            int tkLenght = headerTk.getLength();
            this.schemeNodes.put(key, new OffsetAndLength(currentOffset, tkLenght));
            currentOffset = currentOffset + tkLenght;
            // Names not listed in the switch are still recorded in schemeNodes but set no field.
            // Matching is exact and case-sensitive.
            switch (key) {
                case "marker1":
                    // Numeric tokens are read with getIntValue. The string tokens below go through
                    // clearStringValue to drop zero padding.
                    marker1 = headerTk.getIntValue();
                    break;
                case "marker2":
                    marker2 = headerTk.getIntValue();
                    break;
                case "marker3":
                    marker3 = headerTk.getIntValue();
                    break;
                case "comments":
                    dumpedComments = clearStringValue(headerTk);
                    break;
                case "stringmarker1":
                    marker1label = clearStringValue(headerTk);
                    break;
                case "stringmarker2":
                    marker2label = clearStringValue(headerTk);
                    break;
                case "stringmarker3":
                    marker3label = clearStringValue(headerTk);
                    break;
                case "measurementdate":
                    // year is stored as an offset from 2000, month is 1-based
                    ArrayList<DataToken> dateTks = headerTk.getSubdata();
                    // Subtokens are read by position 0 to 4 and passed in that order, so the date
                    // token must have at least five subtokens or get throws
                    // IndexOutOfBoundsException.
                    measurementDate = com.pelsavik.android.Utils.buildDate(2000 + dateTks.get(0).getIntValue(),
                            dateTks.get(1).getIntValue() - 1,
                            dateTks.get(2).getIntValue(),
                            dateTks.get(3).getIntValue(),
                            dateTks.get(4).getIntValue());
                    break;
                case "ordernumber":
                    order = headerTk.getIntValue();
                    break;
                case "instrumentname":
                    instrumentName = clearStringValue(headerTk);
                    break;
                case "instrumentserial":
                    instrumentSerial = clearStringValue(headerTk);
                    break;
                case "operatornames":
                    operatorName = clearStringValue(headerTk);
                    break;
            }
        }

        // These arrays are created after the loop so that they hold the values just parsed. Each
        // init makes new arrays, so later changes to the single fields do not reach them.
        markers = new int[]{marker1, marker2, marker3};
        markerLabels = new String[]{marker1label, marker2label, marker3label};
    }

    /**
     * Removes zero bytes from a token's string, as found in fixed-width fields padded with NULs:
     * AB followed by two zero bytes becomes AB. The string is encoded as UTF-8 and each remaining
     * byte is appended as one char, so the result has one char per non-zero byte.
     */
    private String clearStringValue(DataToken headerTk) {
        StringBuffer buffer = new StringBuffer();
        byte[] bytearray = headerTk.getString().getBytes(Charset.forName("UTF-8"));
        for (byte c : bytearray) {
            if (c != 0)
                buffer.append((char) c);
        }
        return buffer.toString();
    }

    /**
     * Looks up the key for the type code parsed from this header's bytes. Returns null when the
     * code has no entry in the static mapping.
     */
    public String readDataStructureName() {
        return readDataStructureName(this.dataStructureType);
    }

    /**
     * Maps a type code to one of the key constants by exact match. Ranges are listed case by case,
     * so any gap returns null. For example, 65 gives the loop key and 10011 the power-analysis
     * key, but 10009 falls to default. Several codes that getTableNameResource accepts, such as 2
     * to 4, 20, 22 to 28 and 120 to 130, have no key here.
     */
    public static String readDataStructureName(short dataStructureType) {
        String dataStructureKey = null;
        switch (dataStructureType) {
            case 0:
            case 1:
                dataStructureKey = DATASTRUCTURE_VERIFY_CONTINUITY_KEY;
                break;
            case 21:
            case 29:
                dataStructureKey = DATASTRUCTURE_VERIFY_INSULATION_KEY;
                break;
            case 30:
                dataStructureKey = DATASTRUCTURE_VERIFY_INSULATION_NEW_KEY;
                break;
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
                dataStructureKey = DATASTRUCTURE_VERIFY_RCD_KEY;
                break;
            case 46:
                dataStructureKey = DATASTRUCTURE_VERIFY_RCD_AUTO_KEY;
                break;
            case 47:
                dataStructureKey = DATASTRUCTURE_VERIFY_RCD_AUTO_RAMP;
                break;
            case 60:
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
                dataStructureKey = DATASTRUCTURE_VERIFY_LOOP_KEY;
                break;
            case 80:
            case 81:
            case 82:
                dataStructureKey = DATASTRUCTURE_VERIFY_RA_KEY;
                break;
            case 83:
            case 84:
                dataStructureKey = DATASTRUCTURE_VERIFY_RA_TRIP_CURRENT_KEY;
                break;
            case 100:
            case 101:
            case 102:
                dataStructureKey = DATASTRUCTURE_VERIFY_SPIKES_KEY;
                break;
            case 103:
                dataStructureKey = DATASTRUCTURE_VERIFY_SPIKES_RLIMIT_KEY;
                break;
            case 110:
            case 111:
                dataStructureKey = DATASTRUCTURE_VERIFY_CLAMP_KEY;
                break;
            case 112:
                dataStructureKey = DATASTRUCTURE_VERIFY_CLAMP_RLIMIT_KEY;
                break;
            case 262:
            case 263:
                dataStructureKey = DATASTRUCTURE_VERIFY_PHASEROTATION_KEY;
                break;
            case 142:
                dataStructureKey = DATASTRUCTURE_VERIFY_LEAKAGECURRENT_KEY;
                break;
            case 160:
                dataStructureKey = DATASTRUCTURE_VERIFY_ENVIRONMENTTEMPERATURE_KEY;
                break;
            case 202:
            case 203:
            case 204:
            case 205:
                dataStructureKey = DATASTRUCTURE_VERIFY_AUTO_SEQUENCE;
                break;
            case 206:
                dataStructureKey = DATASTRUCTURE_VERIFY_AUTO_SEQUENCE_UK;
                break;
            case 302:
            case 303:
                dataStructureKey = DATASTRUCTURE_VERIFY_DELTAV_KEY;
                break;
            case 10000:
            case 10001:
            case 10002:
            case 10003:
            case 10004:
            case 10005:
            case 10006:
            case 10007:
            case 10008:
            case 10011:
                dataStructureKey = DATASTRUCTURE_VERIFY_POWERANALYSIS_KEY;
                break;
            case 10020:
            case 10021:
            case 10022:
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10031:
                dataStructureKey = DATASTRUCTURE_VERIFY_HARMONICS_KEY;
                break;
            case 10040:
            case 10041:
            case 10042:
            case 10043:
            case 10044:
            case 10045:
            case 10046:
            case 10047:
            case 10048:
                dataStructureKey = DATASTRUCTURE_VERIFY_WAVEFORMS_KEY;
                break;
            case 10060:
            case 10061:
            case 10062:
            case 10063:
            case 10064:
            case 10065:
            case 10066:
            case 10067:
            case 10068:
                dataStructureKey = DATASTRUCTURE_VERIFY_VECTORS_KEY;
                break;
            default:
                dataStructureKey = null;
                // An unknown code is logged in hex, not thrown, so callers receive null and must
                // check for it before using the key.
                Log.e(VerifyHeader.class.getSimpleName(), "Non so come gestire la datastructure con datatype "
                        + Utils.byteArrayToStringHex(Utils.shortToByteArray(dataStructureType)));
                break;
        }
        return dataStructureKey;
    }

    public short getDataStructureType() {
        return dataStructureType;
    }

    public int getMarker1() {
        return marker1;
    }

    public int getMarker2() {
        return marker2;
    }

    public int getMarker3() {
        return marker3;
    }

    /**
     * Boxes the parsed int, so the result is never null. It is 0 when the data had no ordernumber
     * token.
     */
    public Integer getOrder() {
        return order;
    }

    public Date getMeasurementDate() {
        return measurementDate;
    }

    public String getMarker1label() {
        return marker1label;
    }

    public String getMarker2label() {
        return marker2label;
    }

    public String getMarker3label() {
        return marker3label;
    }

    /**
     * Returns the array held by the header, not a copy, so changes made by a caller show in later
     * calls until the next init replaces it.
     */
    public int[] getMarkers() {
        return markers;
    }

    public String[] getMarkerLabels() {
        return markerLabels;
    }

    public String getInstrumentName() {
        return instrumentName;
    }

    public String getInstrumentSerial() {
        return instrumentSerial;
    }

    public String getOperatorName() {
        return operatorName;
    }

    /**
     * Passes the held bytes to ByteUtils.cloneArray instead of returning the field itself.
     */
    public byte[] getRawDataCopy() {
        return ByteUtils.cloneArray(this.data);
    }

    /**
     * Replaces the bytes and re-runs init with the scheme given at construction. The type code,
     * offsets, marker arrays and parsed fields are all recomputed from the new data. The new bytes
     * must fit that scheme and hold at least three entries.
     */
    public void setRawData(byte[] rawDataToSet) {
        this.data = rawDataToSet;
        init(this.data, this.dataStructureScheme);
    }

    /**
     * Returns where a named token sits in the last parsed data, or null if the scheme produced no
     * token of that name.
     */
    public OffsetAndLength getOffsetAndLengthDictionaryForKey(String tokenName) {
        return this.schemeNodes.get(tokenName);
    }

    /**
     * Picks a localized table name from the type code after passing it through
     * Utils.complementoDueWord. A code with no case returns an empty string, never null. Each
     * single code has its own string resource, but each 10000-range group shares one resource. For
     * example, 10003 and 10011 both use verify_table_name_10011, and 10025 uses
     * verify_table_name_10020.
     */
    public String getTableNameResource(Context context) {
        String tableName = "";
        Integer datatype = Utils.complementoDueWord(new Integer(dataStructureType));
        // Switching on an Integer unboxes it, so a null result from the conversion would throw
        // NullPointerException here.
        switch (datatype) {
            case 0:
                tableName = context.getString(R.string.verify_table_name_00000);
                break;
            case 1:
                tableName = context.getString(R.string.verify_table_name_00001);
                break;
            case 2:
                tableName = context.getString(R.string.verify_table_name_00002);
                break;
            case 3:
                tableName = context.getString(R.string.verify_table_name_00003);
                break;
            case 4:
                tableName = context.getString(R.string.verify_table_name_00004);
                break;
            case 20:
                tableName = context.getString(R.string.verify_table_name_00020);
                break;
            case 21:
                tableName = context.getString(R.string.verify_table_name_00021);
                break;
            case 22:
                tableName = context.getString(R.string.verify_table_name_00022);
                break;
            case 23:
                tableName = context.getString(R.string.verify_table_name_00023);
                break;
            case 24:
                tableName = context.getString(R.string.verify_table_name_00024);
                break;
            case 25:
                tableName = context.getString(R.string.verify_table_name_00025);
                break;
            case 26:
                tableName = context.getString(R.string.verify_table_name_00026);
                break;
            case 27:
                tableName = context.getString(R.string.verify_table_name_00027);
                break;
            case 28:
                tableName = context.getString(R.string.verify_table_name_00028);
                break;
            case 29:
                tableName = context.getString(R.string.verify_table_name_00029);
                break;
            case 30:
                tableName = context.getString(R.string.verify_table_name_00030);
                break;
            case 40:
                tableName = context.getString(R.string.verify_table_name_00040);
                break;
            case 41:
                tableName = context.getString(R.string.verify_table_name_00041);
                break;
            case 42:
                tableName = context.getString(R.string.verify_table_name_00042);
                break;
            case 43:
                tableName = context.getString(R.string.verify_table_name_00043);
                break;
            case 44:
                tableName = context.getString(R.string.verify_table_name_00044);
                break;
            case 45:
                tableName = context.getString(R.string.verify_table_name_00045);
                break;
            case 46:
                tableName = context.getString(R.string.verify_table_name_00046);
                break;
            case 47:
                tableName = context.getString(R.string.verify_table_name_00047);
                break;
            case 60:
                tableName = context.getString(R.string.verify_table_name_00060);
                break;
            case 61:
                tableName = context.getString(R.string.verify_table_name_00061);
                break;
            case 62:
                tableName = context.getString(R.string.verify_table_name_00062);
                break;
            case 63:
                tableName = context.getString(R.string.verify_table_name_00063);
                break;
            case 64:
                tableName = context.getString(R.string.verify_table_name_00064);
                break;
            case 65:
                tableName = context.getString(R.string.verify_table_name_00065);
                break;
            case 66:
                tableName = context.getString(R.string.verify_table_name_00066);
                break;
            case 67:
                tableName = context.getString(R.string.verify_table_name_00067);
                break;
            case 68:
                tableName = context.getString(R.string.verify_table_name_00068);
                break;
            case 69:
                tableName = context.getString(R.string.verify_table_name_00069);
                break;
            case 70:
                tableName = context.getString(R.string.verify_table_name_00070);
                break;
            case 71:
                tableName = context.getString(R.string.verify_table_name_00071);
                break;
            case 72:
                tableName = context.getString(R.string.verify_table_name_00072);
                break;
            case 73:
                tableName = context.getString(R.string.verify_table_name_00073);
                break;
            case 74:
                tableName = context.getString(R.string.verify_table_name_00074);
                break;
            case 75:
                tableName = context.getString(R.string.verify_table_name_00075);
                break;
            case 76:
                tableName = context.getString(R.string.verify_table_name_00076);
                break;
            case 80:
                tableName = context.getString(R.string.verify_table_name_00080);
                break;
            case 81:
                tableName = context.getString(R.string.verify_table_name_00081);
                break;
            case 82:
                tableName = context.getString(R.string.verify_table_name_00082);
                break;
            case 83:
                tableName = context.getString(R.string.verify_table_name_00083);
                break;
            case 84:
                tableName = context.getString(R.string.verify_table_name_00084);
                break;
            case 100:
                tableName = context.getString(R.string.verify_table_name_00100);
                break;
            case 101:
                tableName = context.getString(R.string.verify_table_name_00101);
                break;
            case 102:
                tableName = context.getString(R.string.verify_table_name_00102);
                break;
            case 103:
                tableName = context.getString(R.string.verify_table_name_00103);
                break;
            case 110:
                tableName = context.getString(R.string.verify_table_name_00110);
                break;
            case 111:
                tableName = context.getString(R.string.verify_table_name_00111);
                break;
            case 112:
                tableName = context.getString(R.string.verify_table_name_00112);
                break;
            case 120:
                tableName = context.getString(R.string.verify_table_name_00120);
                break;
            case 121:
                tableName = context.getString(R.string.verify_table_name_00121);
                break;
            case 122:
                tableName = context.getString(R.string.verify_table_name_00122);
                break;
            case 123:
                tableName = context.getString(R.string.verify_table_name_00123);
                break;
            case 124:
                tableName = context.getString(R.string.verify_table_name_00124);
                break;
            case 125:
                tableName = context.getString(R.string.verify_table_name_00125);
                break;
            case 126:
                tableName = context.getString(R.string.verify_table_name_00126);
                break;
            case 127:
                tableName = context.getString(R.string.verify_table_name_00127);
                break;
            case 128:
                tableName = context.getString(R.string.verify_table_name_00128);
                break;
            case 129:
                tableName = context.getString(R.string.verify_table_name_00129);
                break;
            case 130:
                tableName = context.getString(R.string.verify_table_name_00130);
                break;
            case 140:
                tableName = context.getString(R.string.verify_table_name_00140);
                break;
            case 141:
                tableName = context.getString(R.string.verify_table_name_00141);
                break;
            case 142:
                tableName = context.getString(R.string.verify_table_name_00142);
                break;
            case 143:
                tableName = context.getString(R.string.verify_table_name_00143);
                break;
            case 160:
                tableName = context.getString(R.string.verify_table_name_00160);
                break;
            case 180:
                tableName = context.getString(R.string.verify_table_name_00180);
                break;
            case 181:
                tableName = context.getString(R.string.verify_table_name_00181);
                break;
            case 200:
                tableName = context.getString(R.string.verify_table_name_00200);
                break;
            case 201:
                tableName = context.getString(R.string.verify_table_name_00201);
                break;
            case 202:
                tableName = context.getString(R.string.verify_table_name_00202);
                break;
            case 203:
                tableName = context.getString(R.string.verify_table_name_00203);
                break;
            case 204:
                tableName = context.getString(R.string.verify_table_name_00204);
                break;
            case 205:
                tableName = context.getString(R.string.verify_table_name_00205);
                break;
            case 206:
                tableName = context.getString(R.string.verify_table_name_00206);
                break;
            case 220:
                tableName = context.getString(R.string.verify_table_name_00220);
                break;
            case 221:
                tableName = context.getString(R.string.verify_table_name_00221);
                break;
            case 222:
                tableName = context.getString(R.string.verify_table_name_00222);
                break;
            case 223:
                tableName = context.getString(R.string.verify_table_name_00223);
                break;
            case 224:
                tableName = context.getString(R.string.verify_table_name_00224);
                break;
            case 240:
                tableName = context.getString(R.string.verify_table_name_00240);
                break;
            case 241:
                tableName = context.getString(R.string.verify_table_name_00241);
                break;
            case 242:
                tableName = context.getString(R.string.verify_table_name_00242);
                break;
            case 243:
                tableName = context.getString(R.string.verify_table_name_00243);
                break;
            case 260:
                tableName = context.getString(R.string.verify_table_name_00260);
                break;
            case 261:
                tableName = context.getString(R.string.verify_table_name_00261);
                break;
            case 262:
                tableName = context.getString(R.string.verify_table_name_00262);
                break;
            case 263:
                tableName = context.getString(R.string.verify_table_name_00263);
                break;
            case 280:
                tableName = context.getString(R.string.verify_table_name_00280);
                break;
            case 302:
                tableName = context.getString(R.string.verify_table_name_00302);
                break;
            case 303:
                tableName = context.getString(R.string.verify_table_name_00303);
                break;
            case 10000:
            case 10001:
            case 10002:
            case 10003:
            case 10004:
            case 10005:
            case 10006:
            case 10007:
            case 10008:
            case 10011:
                tableName = context.getString(R.string.verify_table_name_10011);
                break;
            case 10020:
            case 10021:
            case 10022:
            case 10023:
            case 10024:
            case 10025:
            case 10026:
            case 10027:
            case 10028:
            case 10031:
                tableName = context.getString(R.string.verify_table_name_10020);
                break;
            case 10040:
            case 10041:
            case 10042:
            case 10043:
            case 10044:
            case 10045:
            case 10046:
            case 10047:
            case 10048:
                tableName = context.getString(R.string.verify_table_name_10040);
                break;
            case 10060:
            case 10061:
            case 10062:
            case 10063:
            case 10064:
            case 10065:
            case 10066:
            case 10067:
            case 10068:
                tableName = context.getString(R.string.verify_table_name_10060);
                break;
            // 16000 has a table name here but no structure key in readDataStructureName, which
            // returns null for it.
            case 16000:
                tableName = context.getString(R.string.verify_table_name_16000);
                break;
        }
        return tableName;
    }

    /**
     * Fixed position of one header token. The offset is the sum of the lengths of all tokens
     * before it in parse order, and the length is the token's own length.
     */
    public static class OffsetAndLength {
        private int offset;
        private int length;

        public OffsetAndLength(int offset, int length) {
            this.offset = offset;
            this.length = length;
        }

        public int getOffset() {
            return offset;
        }

        public int getLength() {
            return length;
        }
    }
}
