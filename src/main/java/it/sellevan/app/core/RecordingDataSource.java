/*
 * Decodes a recording's binary payload into per-field value series, driven by the header's
 * integration-period count and field layout, and derives energies, harmonic lists and
 * time-filtered series from them. The constructor does the whole decode up front. For each period
 * it walks the layout in order, and a BinaryScanner keeps the byte window so that fields are read
 * back to back. Four parallel lists, indexed like valueKeys, hold up to four readings per field
 * name, but the public queries read only the first list.
 */
package it.sellevan.app.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.xmlvm.iphone.NSData;

public class RecordingDataSource {
    private RecordingHeader header;

    private NSData recordingData;

    /**
     * Field names in first-seen order; an index here addresses the same slot in all four value
     * lists.
     */
    private ArrayList<String> valueKeys;
    private ArrayList<ArrayList<Double>> firstValues;
    private ArrayList<ArrayList<Double>> secondValues;
    private ArrayList<ArrayList<Double>> thirdValues;
    private ArrayList<ArrayList<Double>> fourthValues;

    public RecordingDataSource(RecordingHeader recordingHeader, NSData data) {
        initWithHeader(recordingHeader, data);
    }

    /**
     * Keeps a 3-byte window [pos, current] over the payload, starting at bytes 0 to 2; callers
     * copy pos through current inclusive to get one value.
     */
    private class BinaryScanner {

        private int pos;
        private int current;

        public BinaryScanner() {
            pos = 0;
            current = pos + 3 - 1;
        }

        public int getPos() {
            return pos;
        }

        public int getCurrent() {
            return current;
        }

        /**
         * Slides the window forward by exactly 3 bytes: from [0,2], pos becomes 2 then 3 and
         * current becomes 5, giving [3,5].
         */
        public void steps3() {
            pos = current;
            current = pos + 3 - 1;
            current++;
            pos++;
        }

        public void steps9() {
            steps3();
            steps3();
            steps3();
        }
    }

    public RecordingHeader getHeader() {
        return header;
    }

    private void initWithHeader(RecordingHeader recordingHeader, NSData data) {
        header = recordingHeader;
        recordingData = data;

        byte[] recordingBytes = recordingData.getBytes();

        valueKeys = new ArrayList<String>();

        firstValues = new ArrayList<ArrayList<Double>>();
        secondValues = new ArrayList<ArrayList<Double>>();
        thirdValues = new ArrayList<ArrayList<Double>>();
        fourthValues = new ArrayList<ArrayList<Double>>();

        int i;
        int integrationPeriodsNumber = header.getIntegrationPeriodsNumber();
        ArrayList<HashMap<String, Object>> dataStructure = header.getDataStructure();

        BinaryScanner scanner = new BinaryScanner();

        // Sum of one period's field lengths, used only for the log line below; lengths that are
        // neither String nor Integer count as 0, and a non-numeric String throws
        // NumberFormatException.
        int totalBytes = 0;

        for (HashMap<String, Object> element : dataStructure) {
            int length = 0;

            if ( element.get("length") instanceof String ) {
                length = Integer.valueOf( (String)element.get("length") );
            } else if ( element.get("length") instanceof Integer ) {
                length = (Integer) element.get("length");
            }

            totalBytes += length;

        }

        Log.e(getClass().getSimpleName(), "DIMENSIONE PACCHETTO: " + totalBytes);
        Log.println(Log.ASSERT, getClass().getSimpleName(), "TOT CICLI ESTERNI: " + integrationPeriodsNumber);

        // Every period repeats the same layout and the scanner never resets, so the n-th reading
        // of a field lands at index n of its series.
        for (i = 0; i < integrationPeriodsNumber; i++) {
            for (HashMap<String, Object> element : dataStructure) {

                int length = -1;

                if ( element.get("length") instanceof String ) {
                    length = Integer.valueOf( (String)element.get("length") );
                } else if ( element.get("length") instanceof Integer ) {
                    length = (Integer) element.get("length");
                }

                // Fields with no usable length are skipped without moving the scanner.
                if ( length <= 0) {
                    Log.e(getClass().getSimpleName(), "WATCH OUT!   length <= 0");
                    continue;
                }

                String name = (String) element.get("name");

                int valueIndex = valueKeys.indexOf(name);

                // A new name appends a slot to valueKeys and to all four lists, keeping their
                // sizes equal; a repeated name reuses its slot, so its readings join one series.
                if ( (valueIndex < 0) ) {
                    valueIndex = valueKeys.size();
                    valueKeys.add(valueIndex, name);
                    firstValues.add(valueIndex, new ArrayList<Double>());
                    secondValues.add(valueIndex, new ArrayList<Double>());
                    thirdValues.add(valueIndex, new ArrayList<Double>());
                    fourthValues.add(valueIndex, new ArrayList<Double>());
                }

                ArrayList<Double> nameValues1 = firstValues.get(valueIndex);
                ArrayList<Double> nameValues2 = secondValues.get(valueIndex);
                ArrayList<Double> nameValues3 = thirdValues.get(valueIndex);
                ArrayList<Double> nameValues4 = fourthValues.get(valueIndex);

                // each value is read from the 3 bytes at the scanner position
                switch (length) {
                    // A 36-byte field is four 9-byte blocks; only the first 3 bytes of each block
                    // are decoded, and four 9-byte steps consume exactly 36 bytes.
                    case 36:
                        nameValues1.add(BinaryFile.readHTValue(ArrayUtils.subarray(recordingBytes, scanner.getPos(), scanner.getCurrent() + 1)));
                        scanner.steps9();
                        nameValues2.add(BinaryFile.readHTValue(ArrayUtils.subarray(recordingBytes, scanner.getPos(), scanner.getCurrent() + 1)));
                        scanner.steps9();
                        nameValues3.add(BinaryFile.readHTValue(ArrayUtils.subarray(recordingBytes, scanner.getPos(), scanner.getCurrent() + 1)));
                        scanner.steps9();
                        nameValues4.add(BinaryFile.readHTValue(ArrayUtils.subarray(recordingBytes, scanner.getPos(), scanner.getCurrent() + 1)));
                        scanner.steps9();
                        break;
                    // A field starting at byte 0 yields bytes 0-2 and 9-11 and leaves the scanner
                    // at 18.
                    case 18:
                        nameValues1.add(BinaryFile.readHTValue(ArrayUtils.subarray(recordingBytes, scanner.getPos(), scanner.getCurrent() + 1)));
                        scanner.steps9();
                        nameValues2.add(BinaryFile.readHTValue(ArrayUtils.subarray(recordingBytes, scanner.getPos(), scanner.getCurrent() + 1)));
                        scanner.steps9();
                        break;
                    case 9:
                        nameValues1.add(BinaryFile.readHTValue(ArrayUtils.subarray(recordingBytes, scanner.getPos(), scanner.getCurrent() + 1)));
                        scanner.steps9();
                        break;
                    case 3:
                        nameValues1.add(BinaryFile.readHTValue(ArrayUtils.subarray(recordingBytes, scanner.getPos(), scanner.getCurrent() + 1)));
                        scanner.steps3();
                        break;
                    // Any other positive length reads nothing and leaves the scanner unmoved, so
                    // the next field is read from this field's start.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Copies the inclusive range pos..current into a 3-byte buffer; a range longer than 3 bytes
     * throws ArrayIndexOutOfBoundsException.
     */
    private double trova_valore_datablock(byte[] all, int pos, int current) {
        double retVal;

        int index = 0;
        byte[] datatemp = new byte[3];

        for (int i = pos; i <= current; i++) {
            datatemp[index] = all[i];
            index++;
        }

        retVal = BinaryFile.readHTValue(datatemp);

        return retVal;
    }

    /**
     * Returns a new list with the field's first-reading series, or an empty list for an unknown
     * name.
     */
    public ArrayList<Object> dataForVariable(String keyVariable) {
        ArrayList<Object> retVal = new ArrayList<Object>();

        int valueIndex = valueKeys.indexOf(keyVariable);

        if (valueIndex >= 0) {
            ArrayList<Double> values = firstValues.get(valueIndex);

            for (int i = 0; i < values.size(); i++) {
                retVal.add(values.get(i));
            }
        }

        return retVal;
    }

    public double energyAtIndex(int idx, Measure measure) {
        ArrayList<Object> data = dataForVariable(measure.getName());
        return energyAtIndexFromValues(data, idx);
    }

    /**
     * Takes reading idx from every key that starts with "har" and ends with the measure name's
     * first two characters joined by a space, e.g. "V1" matches keys ending in "V 1"; order
     * follows valueKeys, and names under two characters give an empty list.
     */
    public ArrayList<Double> harmonicsAtIndex(int idx, Measure measure) {
        ArrayList<Double> retVal = new ArrayList<Double>();

        String measureName = measure.getName();

        if (measureName.length() >= 2) {
            String unit = String.valueOf( measureName.charAt(0) );
            String phase = String.valueOf( measureName.charAt(1) );
            String harmonicKeySuffix = String.format("%s %s", unit, phase);

            String harmonicKeyPrefix = String.format("har");

            for(int i = 0; i < valueKeys.size(); i++) {

                String key = valueKeys.get(i);

                if (key.startsWith(harmonicKeyPrefix) & key.endsWith(harmonicKeySuffix)) {
                    Double value = firstValues.get(i).get(idx);
                    retVal.add(value);
                }
            }
        }

        return retVal;
    }

    /**
     * Keeps seconds in [startSecond, endSecond] that are multiples of integrationPeriod and maps
     * second i to index i / integrationPeriod; 0 to 3600 with a period of 900 gives indices 0 to
     * 4. A zero period returns nothing, and indices outside the series are dropped.
     */
    public ArrayList<Object> getValuesForMeasureInInterval(Measure measure, int startSecond, int endSecond, int integrationPeriod) {
        ArrayList<Object> values = dataForVariable(measure.getName());

        ArrayList<Object> filteredValues = new ArrayList<Object>();

        for (int i = startSecond; i <= endSecond; i++) {
            if (integrationPeriod != 0) {
                if (i % integrationPeriod == 0) {
                    int index = i / integrationPeriod;

                    if ((index >= 0) && (index < values.size())) {
                        filteredValues.add(values.get(index));
                    }
                }
            }
        }

        return filteredValues;
    }

    /**
     * An empty list passes index -1, so the loop never runs and 0 is returned.
     */
    public double energyFromValues(ArrayList<Object> values) {
        return energyAtIndexFromValues(values, values.size()-1);
    }

    /**
     * Sums readings 0 through index, each times the header's integration period in hours (period /
     * 3600); a 900 s period gives factor 0.25, so readings 10 and 20 yield 7.5 at index 1.
     */
    private double energyAtIndexFromValues(ArrayList<Object> values, int index) {
        double retVal = 0.0;
        double ratio = (double)header.getIntegrationPeriod()
            / 3600.0;

        double energy1 = 0;
        for (int i = 0; i <= index; i++) {
            Double value = (Double)values.get(i);
            energy1 += value * ratio;
        }
        retVal = energy1;

        return retVal;
    }
}
