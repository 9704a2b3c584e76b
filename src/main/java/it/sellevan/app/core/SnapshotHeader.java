/*
 * Builds a snapshot header from a parsed token list. It pulls instrument identity, the tvratio
 * value, the sampling date, the electrical system type and the per-channel point count out of
 * named tokens. It also assembles a field layout for eight voltage and eight current channels.
 * Each layout entry is a map with "name", "length" and "formula" keys, built by measureWithPath
 * from the channel token's value and formula.
 */
package it.sellevan.app.core;

import android.util.Log;

import com.pelsavik.android.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SnapshotHeader extends GenericHeader {

    private int recordingIndex;

    private String constructor;
    private String instrumentName;
    private String serialNumber;
    private String firmwareVersion;
    private int memorySize;

    private Date recordingDateBegin;
    private int integrationPeriod;
    private int integrationPeriodsNumber;
    private Date recordingDateEnd;
    private String sysType;

    private String batterystatus;
    private String memorystatus;
    private String language;

    private Date dateOfSampling;

    private ArrayList<HashMap<String, Object>> dataStructure;

    private Phase phaseSelected;

    private int pointsForEachChannel;

    // fattore di trasformazione VT
    private int tvRatio;

    public SnapshotHeader(ArrayList<DataToken> parsedHeader) {
        this.parsedHeader = parsedHeader;

        constructor = tokenByID("instrumentconstructor",parsedHeader).getString();
        instrumentName = tokenByID("instrumentname", parsedHeader).getString();
        serialNumber = tokenByID("instrumentserial",parsedHeader).getString();
        firmwareVersion = tokenByID("instrumentfirmware",parsedHeader).getString();
        memorySize = tokenByID("memorysize", parsedHeader).getIntValue();

        tvRatio = tokenByID("tvratio", parsedHeader).getIntValue();

        // dateofsampling
        dateOfSampling = Utils.buildDate(
            tokenForPath("dateofsampling.year").getIntValue()+2000,
            tokenForPath("dateofsampling.month").getIntValue()-1,
            tokenForPath("dateofsampling.day").getIntValue(),
            tokenForPath("dateofsampling.hour").getIntValue(),
            tokenForPath("dateofsampling.minute").getIntValue()
        );

        // With an "electricalsystemtype_additional" token present, the systype text is split on
        // '|' and the additional value picks the entry, trimmed: "A | B | C" with value 1 gives
        // "B". An index past the list throws ArrayIndexOutOfBoundsException. Without that token
        // the text is used whole.
        if(tokenByID("electricalsystemtype_additional",parsedHeader) != null) {
            Log.println(Log.ASSERT, getClass().getSimpleName(), "Additional ELECTRICSYSTEMTYPE con valore: " + tokenByID("electricalsystemtype_additional", parsedHeader).getIntValue());
            sysType = tokenForPath("electricalsystemtype.systype").getString().split("\\|")[tokenByID("electricalsystemtype_additional", parsedHeader).getIntValue()].trim();
        } else {
            sysType = tokenForPath("electricalsystemtype.systype").getString();
        }

        // inizializzo phaseSelected
        phaseSelected = Phase.decidePhase(sysType);

        //numberofpointsforeachchannel
        if ((tokenForPath("numberofpointsforeachchannel") != null) &&
                tokenForPath("numberofpointsforeachchannel").getString() != null &&
                !tokenForPath("numberofpointsforeachchannel").getString().equalsIgnoreCase("null")) {
            // Reached only when the token exists and its text is neither null nor "null" in any
            // case; otherwise pointsForEachChannel stays 0. Non-numeric text throws
            // NumberFormatException.
            pointsForEachChannel = Integer.valueOf(tokenForPath("numberofpointsforeachchannel").getString());
        }

        // inizializzare con formule
        dataStructure = new ArrayList<HashMap<String, Object>>();
        // Each entry is named after the path's second segment ("v1", "vnpe") and gets length 2
        // when the channel token's value is above 0, else 0. The formula comes from the same
        // token.
        dataStructure.add(measureWithPath("voltagechannelsenabled.v1", 2, clearedFormula(tokenForPath("voltagechannelsenabled.v1").getFormula())));
        dataStructure.add(measureWithPath("voltagechannelsenabled.v2", 2, clearedFormula(tokenForPath("voltagechannelsenabled.v2").getFormula())));
        dataStructure.add(measureWithPath("voltagechannelsenabled.v3", 2, clearedFormula(tokenForPath("voltagechannelsenabled.v3").getFormula())));
        dataStructure.add(measureWithPath("voltagechannelsenabled.vnpe", 2, clearedFormula(tokenForPath("voltagechannelsenabled.vnpe").getFormula())));
        dataStructure.add(measureWithPath("voltagechannelsenabled.v5", 2, clearedFormula(tokenForPath("voltagechannelsenabled.v5").getFormula())));
        dataStructure.add(measureWithPath("voltagechannelsenabled.v6", 2, clearedFormula(tokenForPath("voltagechannelsenabled.v6").getFormula())));
        dataStructure.add(measureWithPath("voltagechannelsenabled.v7", 2, clearedFormula(tokenForPath("voltagechannelsenabled.v7").getFormula())));
        dataStructure.add(measureWithPath("voltagechannelsenabled.v8", 2, clearedFormula(tokenForPath("voltagechannelsenabled.v8").getFormula())));
        // Current entries follow all voltage entries, so the layout keeps the order written here.
        dataStructure.add(measureWithPath("currentchannelsenabled.i1", 2, clearedFormula(tokenForPath("currentchannelsenabled.i1").getFormula())));
        dataStructure.add(measureWithPath("currentchannelsenabled.i2", 2, clearedFormula(tokenForPath("currentchannelsenabled.i2").getFormula())));
        dataStructure.add(measureWithPath("currentchannelsenabled.i3", 2, clearedFormula(tokenForPath("currentchannelsenabled.i3").getFormula())));
        dataStructure.add(measureWithPath("currentchannelsenabled.in", 2, clearedFormula(tokenForPath("currentchannelsenabled.in").getFormula())));
        dataStructure.add(measureWithPath("currentchannelsenabled.i5", 2, clearedFormula(tokenForPath("currentchannelsenabled.i5").getFormula())));
        dataStructure.add(measureWithPath("currentchannelsenabled.i6", 2, clearedFormula(tokenForPath("currentchannelsenabled.i6").getFormula())));
        dataStructure.add(measureWithPath("currentchannelsenabled.i7", 2, clearedFormula(tokenForPath("currentchannelsenabled.i7").getFormula())));
        dataStructure.add(measureWithPath("currentchannelsenabled.i8", 2, clearedFormula(tokenForPath("currentchannelsenabled.i8").getFormula())));
    }


    /**
     * Returns the formula unchanged; a null stays null, which measureWithPath treats as no
     * formula.
     */
    public String clearedFormula(String form) {
        return form;
    }


    /**
     * The name is the second dotted segment, so a path without a dot throws
     * ArrayIndexOutOfBoundsException; "a.b.c" would be named "b". A token value of 0 or below sets
     * length 0 instead of the given length.
     */
    public HashMap<String, Object> measureWithPath(String path, int length) {
        String[] keyPath = path.split("\\.");
        HashMap<String, Object> hm = new HashMap<String, Object>();
        hm.put("name", keyPath[1]);
        hm.put("length", tknValue(path) <= 0 ? 0 : length);
        hm.put("formula", "");
        return hm;
    }

    /**
     * Same map as the two-argument form but carrying the given formula; a null formula delegates
     * there and ends up as "".
     */
    public HashMap<String, Object> measureWithPath(String path, int length, String formula) {
        HashMap<String, Object> hm;
        if(formula != null) {
            String[] keyPath = path.split("\\.");
            hm = new HashMap<String, Object>();
            hm.put("name", keyPath[1]);
            hm.put("length", tknValue(path) <= 0 ? 0 : length);
            hm.put("formula", formula);
        } else {
            hm = measureWithPath(path, length);
        }
        return hm;
    }

    /**
     * A token value that is not an Integer throws ClassCastException, and a null value throws
     * NullPointerException on unboxing.
     */
    public int tknValue(String tokenPath) {
        return (Integer) tokenForPath(tokenPath).getValue();
    }

    public Phase getPhaseSelected() {
        return phaseSelected;
    }

    public int getRecordingIndex() {
        return recordingIndex;
    }

    public String getConstructor() {
        return constructor;
    }

    public String getInstrumentName() {
        return instrumentName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getMemorySize() {
        return memorySize;
    }

    public Date getRecordingDateBegin() {
        return recordingDateBegin;
    }

    public int getIntegrationPeriod() {
        return integrationPeriod;
    }

    public int getIntegrationPeriodsNumber() {
        return integrationPeriodsNumber;
    }

    public Date getRecordingDateEnd() {
        return recordingDateEnd;
    }

    public String getBatterystatus() {
        return batterystatus;
    }

    public String getMemorystatus() {
        return memorystatus;
    }

    public String getLanguage() {
        return language;
    }

    public ArrayList<HashMap<String, Object>> getDataStructure() {
        return dataStructure;
    }

    public ArrayList<DataToken> getParsedHeader() {
        return parsedHeader;
    }

    public int getPointsForEachChannel() {
        return pointsForEachChannel;
    }

    public Date getDateOfSampling() {
        return dateOfSampling;
    }

    public String getSysType() {
        return sysType;
    }

    public int getTvRatio() {
        return tvRatio;
    }
}
