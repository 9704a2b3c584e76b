/*
 * Wraps one row of the instruments table: column values live in the inherited content map and are
 * read through typed getters. Serial number, address, parsed firmware version and the protocol
 * object are held only in memory on the instance. Local file names for the protocol, images,
 * manual and datasheet are all built from the cid key. The protocol is loaded lazily from a JSON
 * file in app-private storage and then cached. The answer key drives a set of switch-based checks
 * that decide model family, model code and which features are offered.
 */
package it.sellevan.app.database.models;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.pelsavik.android.model.BaseModel;
import com.pelsavik.android.model.Column;

import it.sellevan.app.core.MetaProtocol;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Instrument extends BaseModel {

    public static String TABLE_NAME = "instruments";

    /**
     * Kept on the instance only: none of these four fields appears in the column list, so they
     * start at their declared defaults for each row read from the cursor.
     */
    private String serialNumber = "";
    public String address;
    private float currentFirmwareVersion;
    /**
     * Cache filled by buildMetaProtocol; it stays null until a protocol file has been read and
     * parsed successfully.
     */
    private MetaProtocol metaProtocol;

    public static class Columns {
        /**
         * Order matters: the named constants below pick entries by index, so inserting or
         * reordering a column means updating every index.
         */
        public static Column columns[] = {
                new Column("cid", "INT"),
                new Column("name", "TEXT"),
                new Column("description", "TEXT"),
                new Column("family", "TEXT"),
                new Column("firmware", "TEXT"),
                new Column("htcode", "TEXT"),
                new Column("manual", "TEXT"),
                new Column("datasheet", "TEXT"),
                new Column("lastupdate", "INT"),
                new Column("answerkey", "TEXT"),
                new Column("showable", "INT")
        };

        public static Column CID = columns[0];
        public static Column NAME = columns[1];
        public static Column DESCRIPTION = columns[2];
        public static Column FAMILY = columns[3];
        public static Column FIRMWARE = columns[4];
        public static Column HTCODE = columns[5];
        public static Column MANUAL = columns[6];
        public static Column DATASHEET = columns[7];
        public static Column LASTUPDATE = columns[8];
        public static Column ANSWERKEY = columns[9];
        public static Column SHOWABLE = columns[10];
    }

    public Instrument(Cursor dbCursor) {
        super(dbCursor);
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    @Override
    public String getKey() {
        return content.getAsString(Columns.CID.getName());
    }

    public boolean isShowable() {
        // A missing value and 0 both read as not showable; any positive stored number reads as
        // showable.
        Integer showable = content.getAsInteger(Columns.SHOWABLE.getName());
        return showable != null && showable > 0;
    }

    public void setShowable(boolean showable) {
        content.put(Columns.SHOWABLE.getName(), showable ? 1 : 0);
    }

    @Override
    public ArrayList<Column> getColumns() {
        // Copies into a new list so callers can add or remove entries without touching the shared
        // static array.
        return new ArrayList<>(Arrays.asList(Columns.columns));
    }

    /**
     * Each file name embeds the cid key, so cid 42 gives instr-thumb-42.png; a missing cid puts
     * the text null in the name.
     */
    public String getThumbFilename() {
        return String.format("instr-thumb-%s.png", getKey());
    }

    public String getBigFilename() {
        return String.format("instr-big-%s.jpg", getKey());
    }

    public String getProtocolFilename() {
        return String.format("instr-protocol-%s.json", getKey());
    }

    /**
     * The column holds seconds and Date wants milliseconds, so 1500 becomes 1,500,000 ms. The
     * column must be present, since unboxing a null Long throws.
     */
    public Date getLastModified() {
        return new Date(content.getAsLong(Columns.LASTUPDATE.getName()) * 1000);
    }

    /**
     * Only the protocol and the two images are listed; the manual and datasheet names are not
     * included.
     */
    public String[] getFileNames() {
        return new String[] { getProtocolFilename(), getThumbFilename(), getBigFilename() };
    }

    public String getName() {
        return content.getAsString(Columns.NAME.getName());
    }

    public String getFirmware() {
        return content.getAsString(Columns.FIRMWARE.getName());
    }

    public String getUserManualFilename() {
        return String.format("instr-manual-%s.pdf", getKey());
    }

    public String getUserManualUrl() {
        return content.getAsString(Columns.MANUAL.getName());
    }

    public String getDataSheetUrl() {
        return content.getAsString(Columns.DATASHEET.getName());
    }

    public String getDataSheetFilename() {
        return String.format("instr-datasheet-%s.pdf", getKey());
    }

    public Integer getCid() {
        return content.getAsInteger(Columns.CID.getName());
    }

    public String getHTCode() {
        return content.getAsString(Columns.HTCODE.getName());
    }

    public String getFamily() {
        return content.getAsString(Columns.FAMILY.getName());
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public float getCurrentFirmwareVersion() {
        return currentFirmwareVersion;
    }

    public void setCurrentFirmwareVersion(float currentFirmwareVersion) {
        this.currentFirmwareVersion = currentFirmwareVersion;
    }

    /**
     * Turns a firmware string into a float of at most major.minor. Letters, hyphens and spaces
     * become dots, everything from the second dot on is dropped, and the rest is parsed. For
     * example, 1.13 rev2 becomes 1.13....2, is cut at the dot after 13 to 1.13, and is stored as
     * 1.13f. A null string leaves the current value untouched.
     */
    public void setCurrentFirmwareVersion(String firmwareStr) {
        if (firmwareStr != null) {
            String firmware = firmwareStr.replaceAll("[A-Za-z\\- ]", ".");
            int firstDot = firmware.indexOf('.');
            int secondDot = firmware.indexOf('.', firstDot + 1);
            // With one dot or none, such as 2-05 turned into 2.05, the whole string is kept.
            if (secondDot >= 0) {
                firmware = firmware.substring(0, secondDot);
            }

            // Fallback stored when parsing fails, such as for an empty string, so a value is
            // always set once the input is non-null.
            float f = new Float(1.0f); // v1.0;
            try {
                f = Float.parseFloat(firmware);
            } catch (Exception e) {
                Log.e(getClass().getSimpleName(), String.format("Error on parsing firmware %s [%s]", firmwareStr, firmware));
            }
            setCurrentFirmwareVersion(f);
        }
    }

    public void setMetaProtocol(MetaProtocol metaProtocol) {
        this.metaProtocol = metaProtocol;
    }

    public MetaProtocol getMetaProtocol() {
        return metaProtocol;
    }

    public String getAnswerKey() {
        return content.getAsString(Columns.ANSWERKEY.getName());
    }

    /**
     * Reads the protocol file from app-private storage line by line, joining lines without
     * separators, and then parses the result. A missing file, a read error or invalid JSON is
     * logged and yields null.
     */
    private JSONObject getJsonProtocol(Context context) {
        String protocolPath = getProtocolFilename();
        String jsonText = new String("");
        JSONObject json = null;
        try {
            FileInputStream fis =  context.openFileInput(protocolPath);

            if ( fis != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String receiveString;

                while ( (receiveString = bufferedReader.readLine() ) != null ) {
                    stringBuilder.append(receiveString);
                }

                fis.close();
                jsonText = stringBuilder.toString();
            }

            json = new JSONObject(jsonText);
        } catch (FileNotFoundException e) {
            Log.e(getClass().getName(), String.format("File \"%s\" non trovato!", protocolPath));
        } catch (IOException e) {
            Log.e(getClass().getName(), String.format("Errore nella lettura del file \"%s\"", protocolPath), e);
        } catch (JSONException e) {
            Log.e(getClass().getName(), "Errore nella lettura del protocollo", e);
        }
        return json;
    }

    /**
     * Returns null and leaves any earlier cached protocol in place when the file cannot be read or
     * parsed. Otherwise it replaces the cache with the new protocol and returns it.
     */
    public MetaProtocol buildMetaProtocol(Context context) {
        JSONObject protocol = getJsonProtocol(context);
        if (protocol == null) {
            return null;
        }

        MetaProtocol mp = new MetaProtocol(protocol);
        setMetaProtocol(mp);
        return getMetaProtocol();
    }

    /**
     * Uses the cached protocol, or builds it on first use. When the file is unavailable the result
     * is an empty list, and because the cache stays null the build is tried again on the next
     * call.
     */
    public ArrayList<String> getFeatures(Context context) {
        ArrayList<String> features = new ArrayList<>();

        MetaProtocol protocol = getMetaProtocol();
        if (protocol == null) {
            protocol = buildMetaProtocol(context);
        }

        if (protocol != null) {
            features.addAll(protocol.getFeatures());
        }

        return features;
    }

    public String getUniqueCode() {
        return getModelCode();
    }

    /**
     * Every answer-key switch needs a non-null answer key, because switching on a null String
     * throws NullPointerException. This list matches the keys for which getModelCode returns
     * 15400, so the two must be edited together.
     */
    public boolean hasFirmware15400() {
        switch (getAnswerKey()) {
            case "CMB425E":
            case "COMBIG2":
            case "COMBIG3":
            case "COMBITCH":
            case "MACROTCH":
            case "MACROTG1":
            case "MACROTG3":
            case "MACROTG2":
            case "MET5035M":
            case "COMBIG2P":
            case "MT-300":
            case "MT-200":
            case "MT-100":
            case "MET-5035M":
            case "MFTPRO":
                return true;
        }
        return false;
    }

    /**
     * GSC60 and GSC60R appear here and also in isMacrotest, so both checks are true for them and
     * they get the features of both groups.
     */
    public boolean isPQA() {
        switch (getAnswerKey()) {
            case "PQA820":
            case "PQA819":
            case "PQAIR1":
            case "AKE820":
            case "GSC60":
            case "GSC60R":
            case "WSP-822W":
            case "WSP-821W":
                return true;
        }
        return false;
    }

    /**
     * The 15400 group plus both GSC keys; hasFeatureSmartCheck and hasFeatureInMemorySafetyTests
     * depend on this list.
     */
    public boolean isMacrotest() {
        switch (getAnswerKey()) {
            case "MACROTG3":
            case "MACROTG2":
            case "MACROTG1":
            case "COMBIG3":
            case "COMBIG2":
            case "COMBIG2P":
            case "MACROTCH":
            case "COMBITCH":
            case "MET5035M":
            case "CMB425E":
            case "GSC60":
            case "GSC60R":
            case "MT-300":
            case "MT-200":
            case "MT-100":
            case "MET-5035M":
            case "MFTPRO":
                return true;
        }
        return false;
    }

    /**
     * Matches exactly the keys that getModelCode maps to 14600.
     */
    public boolean is9022() {
        switch (getAnswerKey()) {
            case "HT9022":
            case "AK2303":
                return true;
        }
        return false;
    }

    /**
     * The firmware threshold applies only to the 15400 group, while PQA and 9022 keys qualify at
     * any version. So 1.12f fails for MFTPRO but passes for PQA820.
     */
    public boolean hasFeatureMultimeter(float fwVersion) {
        return isPQA() || is9022() || (hasFirmware15400() && (fwVersion >= 1.13f));
    }

    public boolean hasFeatureInMemoryData() {
        return this.isPQA() || this.is9022();
    }

    public boolean hasFeatureStatus() {return this.isPQA(); }

    public boolean hasFeatureSettings() {return this.isPQA(); }

    public boolean hasFeatureSmartCheck(){ return this.isMacrotest(); }

    /**
     * Drives hasFeatureIVCurve, hasFeatureIVCK and hasFeatureIVDB, and matches the keys that
     * getModelCode maps to 14200.
     */
    public boolean isSolar() {
        switch (getAnswerKey()) {
            case "SOLARIVW":
            case "IV-400W":
            case "I-V415W":
            case "PV-215":
            case "SLR515W":
            case "IV-500W":
            case "SOLARIVE":
                return true;
        }
        return false;
    }

    public boolean hasFeatureIVCurve() {
        return this.isSolar();
    }

    public boolean hasFeatureIVCK() { return this.isSolar(); }

    public boolean hasFeatureIVDB() { return this.isSolar(); }

    /**
     * Keys not listed fall back to 15700, the same code as the PQA group. GSC60R is the only key
     * given 15410, although isPQA groups it with the others.
     */
    public String getModelCode() {
        switch (getAnswerKey()) {
            case "MACROTG3":
            case "MACROTG2":
            case "MACROTG1":
            case "COMBIG3":
            case "COMBIG2":
            case "COMBIG2P":
            case "MACROTCH":
            case "COMBITCH":
            case "MET5035M":
            case "CMB425E":
            case "MT-300":
            case "MT-200":
            case "MT-100":
            case "MET-5035M":
            case "MFTPRO":
                return "15400";

            // 157xx
            case "PQA820":
            case "PQA819":
            case "PQAIR1":
            case "AKE820":
            case "GSC60":
            case "WSP-822W":
            case "WSP-821W":
                return "15700";

            case "GSC60R":
                return "15410";

            case "HT9022":
            case "AK2303":
                return "14600";

            // 142xx
            case "SOLARIVW":
            case "IV-400W":
            case "I-V415W":
            case "PV-215":
            case "SLR515W":
            case "IV-500W":
            case "SOLARIVE":
                return "14200";
            default:
                return "15700";
        }
    }

    public boolean isGSC() {
        switch (getAnswerKey()) {
            case "GSC60":
            case "GSC60R":
                return true;
        }
        return false;
    }

    public boolean hasFeatureInMemorySafetyTests() {
        return this.isMacrotest();
    }

    /**
     * The language key lists are independent of the family lists, so a key can appear in both,
     * such as MT-300 here and in the 15400 group.
     */
    public boolean hasChineseAnswerKey() {
        switch (getAnswerKey()) {
            case "I-V415W":
            case "PV-215":
            case "SLR515W":
            case "MT-300":
            case "MT-200":
            case "MT-100":
            case "WSP-822W":
            case "WSP-821W":
                return true;
        }
        return false;
    }

    public boolean hasRussianAnswerKey() {
        switch (getAnswerKey()) {
            case "MET-5035M":
            case "GSC60R":
            case "AK2303":
            case "AKE820":
                return true;
        }
        return false;
    }
}
