/*
 * Decodes one IV curve measurement record into voltage, current and power samples plus scalar
 * readings, and holds a second table of per-sample derived curves. The constructor hands the
 * record bytes and their JSON layout schemes to init, which walks the scheme to slice fields out
 * of the record, reverses the sample lists, finds the peak power point and then calls
 * evaluatePreCalcData. That method parses the derived table when bytes are supplied. Otherwise
 * generatePreCalcData builds the table from the samples and IVUtils, serializes it and feeds it
 * back through evaluatePreCalcData, so both paths fill the same lists and peak points.
 */
package it.sellevan.app.core;

import com.pelsavik.android.ByteUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The header field and the photo, video, audio and comment accessors used in cloneCollection come
 * from IVGenericCollection; this class adds the IV-specific data.
 */
public class IVCollection extends IVGenericCollection {
    /**
     * Ordered JSON objects with name and len; the order of entries fixes each field's byte offset
     * in rawData.
     */
    private JSONArray dataStructureScheme;
    /**
     * Peak of the measured curve: voltage at the highest power and that power.
     */
    private MaxPoint pMaxPoint;
    /**
     * The same peak with both coordinates scaled by the efficiency-loss factor.
     */
    private MaxPoint pMaxPointWithEfficiencyLoss;
    /**
     * Samples after init, stored in reverse of record order; index i in voltages, currents and
     * powers refers to the same sample.
     */
    private ArrayList<Double> voltages;
    private ArrayList<Double> currents;
    private ArrayList<Double> powers;

    // preCalc:
    private ArrayList<Double> preCalcVOPs;
    private ArrayList<Double> preCalcIOPs;
    private ArrayList<Double> preCalcPOPs;
    private ArrayList<Double> preCalcVOPMs;
    /**
     * Receives the same parsed iop values as preCalcIOPs.
     */
    private ArrayList<Double> preCalcIOPMs;
    private ArrayList<Double> preCalcPOPMs;
    /**
     * The STC lists stay empty when the outcome marks irradiance or STC as unavailable, even if
     * the bytes are present.
     */
    private ArrayList<Double> preCalcVSTCs;
    private ArrayList<Double> preCalcISTCs;
    private ArrayList<Double> preCalcPSTCs;
    private ArrayList<Double> preCalcVIDEALs;
    private ArrayList<Double> preCalcIIDEALs;
    private ArrayList<Double> preCalcPIDEALs;

    //calculated STC:
    private MaxPoint stcPMaxPoint;

    //calculated ideal:
    private MaxPoint idealPMaxPoint;
    //calculated avg of opc:
    private MaxPoint avgOPCPMaxPoint;

    /**
     * Record bytes trimmed to the data scheme's total length; cloneCollection re-parses from this
     * array.
     */
    private byte[] rawData;
    /**
     * Derived-table bytes: either the supplied bytes trimmed to at most 128 units, or the bytes
     * built by generatePreCalcData.
     */
    private byte[] rawPreCalcData;
    /**
     * Scalar readings decoded from the record by key name in init.
     */
    private float irradianceMeasured;
    private float moduleTemperature;
    private float junctionTemperature;

    private float vocMeasured; //from opc to voc
    private float vmppMeasured; //from opc to vmpp
    private float imppMeasured; //ampere at pmax
    private float iscMeasured; //ampere of dv=0
    private float rs; //intere resistence

    /**
     * Per-module figures set at the end of init: voltages are divided by the number of panels in
     * the string when it is positive, currents are copied unchanged.
     */
    private float vocAvgOPC; //panel average voltage in open cirduit
    private float vmppAvgOPC; //avg of vopmps
    private float imppAvgOPC; //avg of iopmps
    private float iscAvgOPC; //avg of iopm corresponding to vopm of dv=0

    /**
     * Read directly from the record fields named with the _panelmed suffix, not computed here.
     */
    private float vocSTC; //OPC to STC
    private float vmppSTC; //OPC to STC
    private float imppSTC; //OPC to STC
    private float iscSTC; //OPC to STC

    /**
     * Decoded from the result byte by ordinal; stays null if that byte matches no constant or the
     * scheme has no result field.
     */
    private IVOutcome outcome;
    /**
     * Layout of one derived-table unit; it also re-parses generated bytes, so its key order and
     * lengths must match what generatePreCalcData writes.
     */
    private JSONArray preCalcStructureScheme;

    private ModuleData.VerifyMediaData media;

    /**
     * Header and media are set before init because init reads the panel count, kappa factors,
     * service age and yearly loss from the header.
     */
    public IVCollection(IVHeader header, byte[] rawData, JSONArray dataStructureScheme, byte[] preCalcData, JSONArray preCalcStructureScheme, ModuleData.VerifyMediaData media) {
        this.header = header;
        this.media = media;
        init(rawData, dataStructureScheme, preCalcData, preCalcStructureScheme);
    }

    /**
     * The declaration order is the stored encoding: init compares the result byte with ordinal(),
     * so 0 is IVOUTCOME_OK and 6 is IVOUTCOME_STC_UNAVAILABLE, and reordering or inserting
     * constants changes how stored records decode.
     */
    public enum IVOutcome {
        IVOUTCOME_OK,
        IVOUTCOME_OKSTAR,
        IVOUTCOME_KOSTAR,
        IVOUTCOME_KO,
        IVOUTCOME_IRRAG_UNAVAILABLE,
        IVOUTCOME_DELTA_IRRAG_TOOHIGH,
        IVOUTCOME_STC_UNAVAILABLE
    }

    /**
     * One pass over the data scheme, then averages, powers and the peak points; outcome is set
     * here before evaluatePreCalcData runs, which needs it to decide on the STC fields.
     */
    private void init(byte[] rawData, JSONArray dataStructureScheme, byte[] preCalcData, JSONArray preCalcStructureScheme) {
        int civLength = Utils.schemeLenght(dataStructureScheme);
        this.rawData = ArrayUtils.subarray(rawData, 0, civLength);
        this.dataStructureScheme = dataStructureScheme;

        // Caps the stored derived table at 128 units; for example a scheme of eleven 4-byte fields
        // gives 44 * 128 = 5632 bytes. The untrimmed preCalcData is what gets parsed at the end of
        // init.
        int preCalcDataLength = Utils.schemeLenght(preCalcStructureScheme) * 128;
        this.rawPreCalcData = ArrayUtils.subarray(preCalcData, 0, preCalcDataLength);
        this.preCalcStructureScheme = preCalcStructureScheme;

        ArrayList<Double> tempVoltages = new ArrayList<Double>();
        ArrayList<Double> tempCurrents = new ArrayList<Double>();
        ArrayList<Double> tempPowers = new ArrayList<Double>();
        // Running byte offset into rawData, advanced by each key's len whether or not the key was
        // recognised.
        int toAdd = 0;
        for(int keyI = 0; keyI < dataStructureScheme.length(); keyI++) {
            JSONObject key = dataStructureScheme.optJSONObject(keyI);
            String keyName = key.optString("name");
            //if is voltage
            if(toAdd < 256) {
                // The first 256 bytes are voltage words and the next 256 current words, chosen by
                // offset rather than by name, so with 2-byte keys each block holds 128 samples.
                // Each word is multiplied by its kappa factor, e.g. a word of 1000 with kappa 0.1
                // gives 100.0.
                double value = BinaryFile.word(ArrayUtils.subarray(rawData, toAdd, toAdd + 2)) * header.getKappaVoltage();
                tempVoltages.add(value);
                //if is current
            } else if (toAdd < 512) {
                double value = BinaryFile.word(ArrayUtils.subarray(rawData, toAdd, toAdd + 2)) * header.getKappaCurrent();
                tempCurrents.add(value);
            } else if (keyName.equalsIgnoreCase("irradiancemeasured")) {
                // Scalar fields are 3-byte values; irradiance and the voltage, current and rs
                // fields use the unsigned reader, the two temperatures the signed one.
                double value = BinaryFile.readHTValueUnsigned(ArrayUtils.subarray(rawData, toAdd, toAdd+3));
                irradianceMeasured = (float) value;
            } else if (keyName.equalsIgnoreCase("moduletemperature")) {
                double value = BinaryFile.readHTValue(ArrayUtils.subarray(rawData, toAdd, toAdd+3));
                moduleTemperature = (float) value;
            } else if (keyName.equalsIgnoreCase("junctiontempt1")) {
                double value = BinaryFile.readHTValue(ArrayUtils.subarray(rawData, toAdd, toAdd+3));
                junctionTemperature = (float) value;

            } else if (keyName.equalsIgnoreCase("vocmeasured")) {
                double value = BinaryFile.readHTValueUnsigned(ArrayUtils.subarray(rawData, toAdd, toAdd+3));
                vocMeasured = (float) value;

            } else if (keyName.equalsIgnoreCase("vmppmeasured")) {
                double value = BinaryFile.readHTValueUnsigned(ArrayUtils.subarray(rawData, toAdd, toAdd+3));
                vmppMeasured = (float) value;

            } else if (keyName.equalsIgnoreCase("imppmeasured")) {
                double value = BinaryFile.readHTValueUnsigned(ArrayUtils.subarray(rawData, toAdd, toAdd+3));
                imppMeasured = (float) value;

            } else if (keyName.equalsIgnoreCase("iscmeasured")) {
                double value = BinaryFile.readHTValueUnsigned(ArrayUtils.subarray(rawData, toAdd, toAdd+3));
                iscMeasured = (float) value;

            } else if (keyName.equalsIgnoreCase("rs")) {
                double value = BinaryFile.readHTValueUnsigned(ArrayUtils.subarray(rawData, toAdd, toAdd+3));
                rs = (float) value;

            } else if (keyName.equalsIgnoreCase("result")) {
                // Any byte outside 0 to 6 leaves outcome as it was.
                int byteValue = BinaryFile.readByte(rawData[toAdd]);
                for(IVOutcome outcome : IVOutcome.values()) {
                    if(byteValue == outcome.ordinal()) {
                        this.outcome = outcome;
                    }
                }
            } else if (keyName.equalsIgnoreCase("isc_panelmed")) {
                // The four _panelmed fields fill the STC scalars.
                double value = BinaryFile.readHTValueUnsigned(ArrayUtils.subarray(rawData, toAdd, toAdd + 3));
                iscSTC = (float) value;

            } else if (keyName.equalsIgnoreCase("voc_panelmed")) {
                double value = BinaryFile.readHTValueUnsigned(ArrayUtils.subarray(rawData, toAdd, toAdd + 3));
                vocSTC = (float) value;

            } else if (keyName.equalsIgnoreCase("vmpp_panelmed")) {
                double value = BinaryFile.readHTValueUnsigned(ArrayUtils.subarray(rawData, toAdd, toAdd + 3));
                vmppSTC = (float) value;

            } else if (keyName.equalsIgnoreCase("impp_panelmed")) {
                double value = BinaryFile.readHTValueUnsigned(ArrayUtils.subarray(rawData, toAdd, toAdd + 3));
                imppSTC = (float) value;
            }
            // optInt gives 0 for a key without len, so the next key would then read from the same
            // offset.
            toAdd += key.optInt("len");
        }

        // medias of measured values
        if(header.getNumberOfPanelsInString() > 0){
            // For example a string voltage of 400 over 10 panels gives 40 per panel; a panel count
            // of 0 or less keeps the string value and so never divides by zero.
            vocAvgOPC = vocMeasured / header.getNumberOfPanelsInString();
            vmppAvgOPC = vmppMeasured / header.getNumberOfPanelsInString();
        } else {
            vocAvgOPC = vocMeasured;
            vmppAvgOPC = vmppMeasured;
        }
        iscAvgOPC = iscMeasured;
        imppAvgOPC = imppMeasured;


        // Pairs samples by index, so currents must have at least as many entries as voltages or
        // get(i) throws.
        for(int i = 0; i < tempVoltages.size(); i++) {
            tempPowers.add(tempVoltages.get(i) * tempCurrents.get(i));
        }
        //flip data to start x from P=0, V=0
        Collections.reverse(tempVoltages);
        Collections.reverse(tempCurrents);
        Collections.reverse(tempPowers);

        voltages = new ArrayList<Double>(tempVoltages);
        currents = new ArrayList<Double>(tempCurrents);
        powers = new ArrayList<Double>(tempPowers);


        //calc P_MAXPoint measured
        double maxP = -Float.MAX_VALUE;
        // Starts below any power; the strict comparison keeps the first index on ties, and an
        // empty powers list leaves both peak points null.
        int maxPIndex = -1;
        for(int i = 0; i < powers.size(); i++){
            double value = powers.get(i);
            if(value > maxP){
                maxP = value;
                maxPIndex = i;
            }
        }
        if(maxPIndex != -1) {
            pMaxPoint = new MaxPoint(voltages.get(maxPIndex), maxP);
            // eff is what is left after the yearly loss (a percentage) over the years of service,
            // and both coordinates are scaled by it. For example, 10 years × 0.5 gives 0.95, and
            // an age of 0 keeps the point.
            double eff = 1 - header.getAgeOfService() * header.getIVPanelConfiguration().getEfficiencyYearlyLoss() / 100;
            pMaxPointWithEfficiencyLoss = new MaxPoint(voltages.get(maxPIndex) * eff, maxP * eff);
        }

        // Passed the untrimmed preCalcData, so the units parsed here are not limited to 128.
        evaluatePreCalcData(preCalcData, preCalcStructureScheme);
    }

    /**
     * Parses fixed-size units laid out by preCalcStructureScheme, matching keys by name and
     * reading 4-byte floats, then reverses each list and picks the peak points for the ideal,
     * per-module and STC curves.
     */
    private void evaluatePreCalcData(byte[] preCalcData, JSONArray preCalcStructureScheme) {
        // Null or empty input switches to generating the table from the IV samples instead.
        if(preCalcData != null && preCalcData.length > 0) {
            preCalcVOPs = new ArrayList<Double>();
            preCalcIOPs = new ArrayList<Double>();
            preCalcPOPs = new ArrayList<Double>();
            preCalcVOPMs = new ArrayList<Double>();
            preCalcIOPMs = new ArrayList<Double>();
            preCalcPOPMs = new ArrayList<Double>();

            preCalcVSTCs = new ArrayList<Double>();
            preCalcISTCs = new ArrayList<Double>();
            preCalcPSTCs = new ArrayList<Double>();
            preCalcVIDEALs = new ArrayList<Double>();
            preCalcIIDEALs = new ArrayList<Double>();
            preCalcPIDEALs = new ArrayList<Double>();

            int cursor = 0;
            int preCalcDataLength = Utils.schemeLenght(preCalcStructureScheme);
            // Integer division drops a trailing partial unit; e.g. 100 bytes with a 44-byte scheme
            // gives 2 units and 12 bytes unread.
            int preCalcDataUnits = preCalcData.length / preCalcDataLength;
            for (int i = 0; i < preCalcDataUnits; i++) {
                for (int keyI = 0; keyI < preCalcStructureScheme.length(); keyI++) {
                    JSONObject key = preCalcStructureScheme.optJSONObject(keyI);
                    String keyName = key.optString("name");
                    if (keyName.equalsIgnoreCase("vop")) {
                        float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                        preCalcVOPs.add((double) value);
                    } else if (keyName.equalsIgnoreCase("iop")) {
                        float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                        preCalcIOPs.add((double) value);
                        // iop is added to both lists, so getPreCalcIOPs and getPreCalcIOPMs hold
                        // equal values.
                        preCalcIOPMs.add((double) value);
                    } else if (keyName.equalsIgnoreCase("pop")) {
                        float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                        preCalcPOPs.add((double) value);
                    } else if (keyName.equalsIgnoreCase("popm")) {
                        float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                        preCalcPOPMs.add((double) value);
                    } else if (keyName.equalsIgnoreCase("vopm")) {
                        float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                        preCalcVOPMs.add((double) value);
                    } else if (keyName.equalsIgnoreCase("vid")) {
                        float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                        preCalcVIDEALs.add((double) value);
                    } else if (keyName.equalsIgnoreCase("iid")) {
                        float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                        preCalcIIDEALs.add((double) value);
                    } else if (keyName.equalsIgnoreCase("pid")) {
                        float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                        preCalcPIDEALs.add((double) value);
                    }
                    // For these three outcomes the STC keys are skipped without reading, leaving
                    // the STC lists empty, while the cursor still advances past their bytes.
                    if(outcome == IVOutcome.IVOUTCOME_DELTA_IRRAG_TOOHIGH ||
                            outcome == IVOutcome.IVOUTCOME_IRRAG_UNAVAILABLE ||
                            outcome == IVOutcome.IVOUTCOME_STC_UNAVAILABLE) {
                        if (keyName.equalsIgnoreCase("vstc")) {

                        } else if (keyName.equalsIgnoreCase("istc")) {

                        } else if (keyName.equalsIgnoreCase("pstc")) {

                        }
                    } else {
                        if (keyName.equalsIgnoreCase("vstc")) {
                            float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                            preCalcVSTCs.add((double) value);
                        } else if (keyName.equalsIgnoreCase("istc")) {
                            float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                            preCalcISTCs.add((double) value);
                        } else if (keyName.equalsIgnoreCase("pstc")) {
                            float value = BinaryFile.readHTFloat(ArrayUtils.subarray(preCalcData, cursor, cursor + 4));
                            preCalcPSTCs.add((double) value);
                        }
                    }
                    // The cursor advances for every key, named or not, and is never reset, so it
                    // runs straight on across units.
                    cursor += key.optInt("len");

                }
            }

            // Reversed like the samples in init, so index 0 holds the last unit in byte order.
            Collections.reverse(preCalcVOPs);
            Collections.reverse(preCalcIOPs);
            Collections.reverse(preCalcIOPMs);
            Collections.reverse(preCalcPOPs);
            Collections.reverse(preCalcPOPMs);
            Collections.reverse(preCalcVOPMs);
            Collections.reverse(preCalcVSTCs);
            Collections.reverse(preCalcISTCs);
            Collections.reverse(preCalcPSTCs);
            Collections.reverse(preCalcVIDEALs);
            Collections.reverse(preCalcIIDEALs);
            Collections.reverse(preCalcPIDEALs);

            //calc best ideal
            double maxIdealP = -Float.MAX_VALUE;
            // Each peak pairs a power list with its voltage list at the same index, so both must
            // be equally long; ties keep the first index.
            int maxIdealPIndex = -1;
            for (int i = 0; i < preCalcPIDEALs.size(); i++) {
                double value = preCalcPIDEALs.get(i);
                if (value > maxIdealP) {
                    maxIdealP = value;
                    maxIdealPIndex = i;
                }
            }
            if (maxIdealPIndex != -1) {
                idealPMaxPoint = new MaxPoint(preCalcVIDEALs.get(maxIdealPIndex), maxIdealP);
            }

            //calc best avg of opc
            double maxAvgOPCP = -Float.MAX_VALUE;
            int maxAvgOPCPIndex = -1;
            for (int i = 0; i < preCalcPOPMs.size(); i++) {
                double value = preCalcPOPMs.get(i);
                if (value > maxAvgOPCP) {
                    maxAvgOPCP = value;
                    maxAvgOPCPIndex = i;
                }
            }
            if (maxAvgOPCPIndex != -1) {
                avgOPCPMaxPoint = new MaxPoint(preCalcVOPMs.get(maxAvgOPCPIndex), maxAvgOPCP);
            }

            // Guarded because the STC lists are empty for the unavailable outcomes; stcPMaxPoint
            // then stays as it was.
            if (preCalcISTCs.size() > 0) {
                //calc best from STC
                double maxSTCP = -Float.MAX_VALUE;
                int maxSTCPointIndex = -1;
                for (int i = 0; i < preCalcPSTCs.size(); i++) {
                    double value = preCalcPSTCs.get(i);
                    if (value > maxSTCP) {
                        maxSTCP = value;
                        maxSTCPointIndex = i;
                    }
                }
                if (maxSTCPointIndex != -1) {
                    stcPMaxPoint = new MaxPoint(preCalcVSTCs.get(maxSTCPointIndex), maxSTCP);
                }
            }
        } else {
            // generatePreCalcData ends by calling this method again with the bytes it built.
            generatePreCalcData();
        }
    }

    /**
     * Builds one unit per voltage sample of eleven byte-swapped 4-byte floats in the order vop,
     * iop, pop, vopm, popm, vstc, istc, pstc, vid, iid, pid. evaluatePreCalcData reads by name and
     * advances by each key's len, so the scheme must list these fields in this order with len 4.
     */
    public void generatePreCalcData() {
        ArrayList<Byte> preCalcData = new ArrayList<Byte>();

        // Both IVUtils helpers read this collection, and the STC translation takes the current
        // junction temperature and irradiance, so values set through the setters beforehand change
        // the result. Each returned list must have at least as many entries as voltages.
        ArrayList<ArrayList<Double>> STC_values = IVUtils.traslateOPCtoSTCinCollection(this, getJunctionTemperature(), getIrradianceMeasured());
        ArrayList<Double> STC_Voltage = new ArrayList<Double>(STC_values.get(0));
        ArrayList<Double> STC_Current = new ArrayList<Double>(STC_values.get(1));
        ArrayList<ArrayList<Double>> IdealVandIvalues = IVUtils.calculateIdealCurveForCollection(this);
        ArrayList<Double> idealV = new ArrayList<Double>(IdealVandIvalues.get(0));
        ArrayList<Double> idealI = new ArrayList<Double>(IdealVandIvalues.get(1));

        //normal data
        ArrayList<Double> vs = getVoltages();
        ArrayList<Double> is = getCurrents();

        for(int i = 0; i < vs.size(); i++) {
            double vop = (double) vs.get(i);
            // Negative readings are clamped to 0 before any product, e.g. v = -0.2 with i = 5
            // gives pop 0 rather than -1.
            if (vop < 0){
                vop = 0;
            }
            double iop = (double) is.get(i);
            if (iop < 0){
                iop = 0;
            }
            double pop = vop * iop;

            // Per-module voltage: vop 400 with 10 panels gives vopm 40 and popm 40 * iop; the
            // current is not divided.
            double vopm = getHeader().getNumberOfPanelsInString() > 0 ? vop / (double) getHeader().getNumberOfPanelsInString() : vop;
            double popm = vopm * iop;

                double vstc = (double) STC_Voltage.get(i);
                if (vstc < 0){
                    vstc = 0;
                }
                double istc = (double) STC_Current.get(i);
                if (istc < 0){
                    istc = 0;
                }
                double pstc = vstc * istc;

                double vid = (double) idealV.get(i);
                if (vid < 0){
                    vid = 0;
                }
                double iid = (double) idealI.get(i);
                if (iid < 0){
                    iid = 0;
                }
                double pid = vid*iid;


                preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) vop)))));
                preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) iop)))));
                preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) pop)))));
                preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) vopm)))));

                preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) popm)))));

                // STC values are written only for the four graded outcomes; any other outcome,
                // including null, writes three zeros so every unit keeps the same length.
                if(outcome == IVOutcome.IVOUTCOME_OK ||
                        outcome == IVOutcome.IVOUTCOME_OKSTAR ||
                        outcome == IVOutcome.IVOUTCOME_KO ||
                        outcome == IVOutcome.IVOUTCOME_KOSTAR){
                    preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) vstc)))));
                    preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) istc)))));
                    preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) pstc)))));
                } else {
                    float ss = (float) 0.0;
                    preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat(ss)))));
                    preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat(ss)))));
                    preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat(ss)))));
                }

                preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) vid)))));
                preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) iid)))));
                preCalcData.addAll(Arrays.asList(org.apache.commons.lang3.ArrayUtils.toObject(Utils.floatToByteArray(Utils.swapEndianFloat((float) pid)))));

        }

        //from ArrayList<Byte> to byte[]
        int i = 0;
        // Replaces rawPreCalcData, so getRawPreCalcData and cloneCollection then carry the
        // generated table.
        this.rawPreCalcData = new byte[preCalcData.size()];
        for(byte b: preCalcData) this.rawPreCalcData[i++] = b;

        // Re-parses the bytes just built, so the lists and peak points come from float-rounded
        // values just as with a supplied table.
        evaluatePreCalcData(this.rawPreCalcData, this.preCalcStructureScheme);
    }

    /**
     * Recomputes only the loss-adjusted peak from powers with the header's current service age and
     * yearly loss; pMaxPoint is left as is. powers must be non-empty, since the found index is
     * used without the check that init makes.
     */
    public void setNewPmaxPointWithEfficiencyLoss() {
        double maxP = -Float.MAX_VALUE;
        int maxPIndex = -1;
        for(int i = 0; i < powers.size(); i++){
            double value = powers.get(i);
            if(value > maxP){
                maxP = value;
                maxPIndex = i;
            }
        }
        double eff = 1 - header.getAgeOfService() * header.getIVPanelConfiguration().getEfficiencyYearlyLoss() / 100;
        pMaxPointWithEfficiencyLoss = new MaxPoint(voltages.get(maxPIndex) * eff, maxP * eff);
    }

    /*
        GETTERS / SETTERS
     */

    public static class MaxPoint {
        /**
         * x is the voltage and y the power of a peak in every use in this class; both are set once
         * in the constructor.
         */
        private double x;
        private double y;

        public MaxPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }

        public double getX() {
            return x;
        }
        public double getY() {
            return y;
        }

    }

    public byte[] getRawDataCopy() {
        return ByteUtils.cloneArray(rawData);
    }

    /**
     * Returns the live list, so callers that modify it change this collection and what
     * generatePreCalcData later reads.
     */
    public ArrayList<Double> getVoltages() {
        return voltages;
    }

    public ArrayList<Double> getCurrents() {
        return currents;
    }
    public ArrayList<Double> getPowers() {
        return powers;
    }

    public float getVocMeasured() {
        return vocMeasured;
    }

    public float getIrradianceMeasured() {
        return irradianceMeasured;
    }

    public float getJunctionTemperature() {
        return junctionTemperature;
    }

    public float getRs() {
        return rs;
    }

    public IVOutcome getOutcome() {
        return outcome;
    }

    /**
     * The pre-calculated lists are returned without copying, in the reversed order set by
     * evaluatePreCalcData.
     */
    public ArrayList<Double> getPreCalcVOPs() {
        return preCalcVOPs;
    }

    public ArrayList<Double> getPreCalcIOPs() {
        return preCalcIOPs;
    }

    public ArrayList<Double> getPreCalcPOPs() {
        return preCalcPOPs;
    }

    public ArrayList<Double> getPreCalcVOPMs() {
        return preCalcVOPMs;
    }

    public ArrayList<Double> getPreCalcIOPMs() {
        return preCalcIOPMs;
    }

    public ArrayList<Double> getPreCalcPOPMs() {
        return preCalcPOPMs;
    }

    public ArrayList<Double> getPreCalcVSTCs() {
        return preCalcVSTCs;
    }

    public ArrayList<Double> getPreCalcISTCs() {
        return preCalcISTCs;
    }

    public ArrayList<Double> getPreCalcPSTCs() {
        return preCalcPSTCs;
    }

    public ArrayList<Double> getPreCalcVIDEALs() {
        return preCalcVIDEALs;
    }

    public ArrayList<Double> getPreCalcIIDEALs() {
        return preCalcIIDEALs;
    }

    public ArrayList<Double> getPreCalcPIDEALs() {
        return preCalcPIDEALs;
    }

    public MaxPoint getPMaxPoint() {
        return pMaxPoint;
    }

    public MaxPoint getPMaxPointWithEfficiencyLoss() {
        return pMaxPointWithEfficiencyLoss;
    }

    public MaxPoint getStcPMaxPoint() {
        return stcPMaxPoint;
    }

    public MaxPoint getIdealPMaxPoint() {
        return idealPMaxPoint;
    }

    public MaxPoint getAvgOPCPMaxPoint() {
        return avgOPCPMaxPoint;
    }

    /**
     * Returns the stored array itself, whereas getRawPreCalcDataCopy goes through
     * ByteUtils.cloneArray.
     */
    public byte[] getRawPreCalcData() {
        return this.rawPreCalcData;
    }

    public byte[] getRawPreCalcDataCopy() {
        return ByteUtils.cloneArray(rawPreCalcData);
    }

    public float getVmppMeasured() {
        return vmppMeasured;
    }

    public float getImppMeasured() {
        return imppMeasured;
    }

    public float getIscMeasured() {
        return iscMeasured;
    }

    // average OPC
    public float getVocAvgOPC() {
        return vocAvgOPC;
    }

    public float getVmppAvgOPC() {
        return vmppAvgOPC;
    }

    public float getImppAvgOPC() {
        return imppAvgOPC;
    }

    public float getIscAvgOPC() {
        return iscAvgOPC;
    }

    //converted in STC
    public float getVocSTC() {
        return vocSTC;
    }

    public float getIscSTC() {
        return iscSTC;
    }

    public float getVmppSTC() {
        return vmppSTC;
    }

    public float getImppSTC() {
        return imppSTC;
    }

    /**
     * Replaces voltages without recomputing powers or any peak point.
     */
    public void setVoltages(ArrayList<Double> voltages) {
        this.voltages = voltages;
    }

    /**
     * Affects only results computed later, such as generatePreCalcData; the fields parsed in init
     * are not redone.
     */
    public void setIrradianceMeasured(float irradianceMeasured) {
        this.irradianceMeasured = irradianceMeasured;
    }

    public void setJunctionTemperature(float junctionTemperature) {
        this.junctionTemperature = junctionTemperature;
    }

    /**
     * outcome decides whether generatePreCalcData writes STC values or zeros and whether
     * evaluatePreCalcData reads the STC fields.
     */
    public void setOutcome(IVOutcome outcome) {
        this.outcome = outcome;
    }

    /**
     * The copy is built by re-parsing rawData and rawPreCalcData with a cloned header, so values
     * changed here through the setters (voltages, irradiance, junction temperature, outcome) are
     * not carried over, while a generated derived table is. Media, comment and the has-flags are
     * copied afterwards through the base class accessors.
     */
    public IVCollection cloneCollection() {
        IVCollection tempCollection = new IVCollection(this.header.cloneHeader(), rawData, this.dataStructureScheme, this.rawPreCalcData, this.preCalcStructureScheme, media);
        tempCollection.setImgData(getImgData());
        tempCollection.setVideoData(getVideoData());
        tempCollection.setAudioData(getAudioData());
        tempCollection.setCommentData(getCommentData());
        tempCollection.setHasPhoto(hasPhoto());
        tempCollection.setHasVideo(hasVideo());
        tempCollection.setHasAudio(hasAudio());
        tempCollection.setHasComment(hasComment());
        return tempCollection;
    }
}
