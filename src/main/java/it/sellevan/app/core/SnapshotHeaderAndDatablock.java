/*
 * Reads a snapshot's token list once in the constructor and keeps what is needed to decode its
 * sample block. That means the sampling date, integer calibration factors, phase and samples per
 * channel, plus the byte offsets where the voltage and current blocks start and their formulas. It
 * has its own tokenByID and tokenForPath, which search parsedHeader by name down to three dotted
 * levels.
 */
package it.sellevan.app.core;

import android.util.Log;

import com.pelsavik.android.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SnapshotHeaderAndDatablock {

    private ArrayList dataStructure;

    private ArrayList<DataToken> parsedHeader;

    private Date dateOfSampling;
    private int calibrationV;
    private int calibrationI;

    private Phase phaseSelected;

    private int pointsForEachChannel;

    // byte di partenza rispetto a V o I
    private int dataOffsetForV;
    private int dataOffsetForI;

    // formule usate per i campioni di V e I
    private String calibrationVFormula;
    private String calibrationIFormula;


    public SnapshotHeaderAndDatablock(ArrayList<DataToken> parsedHeader) {
        this.parsedHeader = parsedHeader;


        // dateofsampling
        dateOfSampling = Utils.buildDate(
            tokenForPath("dateofsampling.year").getIntValue()+2000,
            tokenForPath("dateofsampling.month").getIntValue()-1,
            tokenForPath("dateofsampling.day").getIntValue(),
            tokenForPath("dateofsampling.hour").getIntValue(),
            tokenForPath("dateofsampling.minute").getIntValue()
        );

        // Both factors must be Integer-valued tokens, else the cast throws ClassCastException.
        calibrationV = (Integer) tokenForPath("calibrationfactorvoltage1").getValue();
        calibrationI = (Integer) tokenForPath("calibrationfactorcurrent1").getValue();


        // inizializzo phaseSelected
        phaseSelected = Phase.decidePhase( tokenForPath("electricalsystemtype.systype").getString() );


        // pointsForEachChannel
        pointsForEachChannel = tokenForPath("voltages").getSubdata().size();



        // offset dati (V e I)
        Boolean voltagesFound = false;
        Boolean currentsFound = false;

        dataOffsetForV = 0;
        dataOffsetForI = 0;

        // Each offset sums the lengths of the top-level tokens before the first token of that
        // name; the flag is set before the add, so that token is excluded. Tokens a(4), b(2),
        // voltages(100), currents(100) give 6 for V and 106 for I. If a name never appears, its
        // offset is the length of all tokens.
        for(int i = 0; i < parsedHeader.size(); i++) {
            if( parsedHeader.get(i).getName().equals("voltages") ) voltagesFound = true;
            if( parsedHeader.get(i).getName().equals("currents") ) currentsFound = true;

            if(voltagesFound == false) dataOffsetForV = dataOffsetForV + parsedHeader.get(i).getLength().intValue();
            if(currentsFound == false) dataOffsetForI = dataOffsetForI + parsedHeader.get(i).getLength().intValue();
        }


        // decido le formule da usare
        calibrationVFormula = clearedFormula(tokenForPath("voltages").getFormula());
        calibrationIFormula = clearedFormula(tokenForPath("currents").getFormula());

    }


    public String clearedFormula(String form) {
        return form;
    }



    /**
     * Linear search of one level; returns the first token with that exact name, or null.
     */
    public DataToken tokenByID(String property, ArrayList<DataToken> rootNode) {
        DataToken token;
        for(int i = 0; i < rootNode.size(); i++) {
            token = rootNode.get(i);
            if(token.getName().equals(property)) return token;
        }
        return null;
    }

    /**
     * Descends one level per dotted segment, up to three; a missing intermediate token throws
     * NullPointerException when its subdata is read, and four or more segments log an error and
     * return null.
     */
    public DataToken tokenForPath(String path) {
        DataToken token;
        String[] keyPath = path.split("\\.");
        if(keyPath.length == 1) {
            token = tokenByID(keyPath[0], parsedHeader);
        } else if(keyPath.length == 2) {
            token = tokenByID(keyPath[1], tokenByID(keyPath[0], parsedHeader).getSubdata());
        } else if(keyPath.length == 3) {
            token = tokenByID(keyPath[2], tokenByID(keyPath[1], tokenByID(keyPath[0], parsedHeader).getSubdata()).getSubdata());
        } else {
            if(keyPath.length > 3) Log.e(this.getClass().getName(), "Livello non gestito");
            return null;
        }
        return token;
    }

    /**
     * Name comes from the second segment, so the path needs a dot; a token value of 0 or below
     * gives length 0.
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
     * A null formula delegates to the two-argument form.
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
     * A missing token makes tokenForPath return null and this throws NullPointerException; a
     * non-Integer value throws ClassCastException.
     */
    public int tknValue(String tokenPath) {
        return (Integer) tokenForPath(tokenPath).getValue();
    }





    // GET METHODS

    public String getCalibrationVFormula() {
        return calibrationVFormula;
    }

    public String getCalibrationIFormula() {
        return calibrationIFormula;
    }

    public ArrayList getDataStructure() {
        return dataStructure;
    }

    public int getDataOffsetForV() {
        return dataOffsetForV;
    }

    public int getDataOffsetForI() {
        return dataOffsetForI;
    }

    public int getPointsForEachChannel() {
        return pointsForEachChannel;
    }

    public int getCalibrationV() {
        return calibrationV;
    }

    public int getCalibrationI() {
        return calibrationI;
    }

    public Date getDateOfSampling() {
        return dateOfSampling;
    }

    public Phase getPhaseSelected() {
        return phaseSelected;
    }

}
