/*
 * Decodes a binary snapshot datablock into per-sample waveform rows: values holds one list per
 * sample point, and each list holds maps with a channel "name" and a scaled "value1". The
 * single-header constructor picks one of two decoders from the instrument name in MetaProtocol: a
 * structure-driven decoder that scales samples with expressions evaluated by the interpreter, or a
 * fixed-layout decoder using calibration tokens. The multi-block constructor combines one
 * datablock per phase into v/i pairs plus a summed neutral. dataForVariable then reads one
 * channel's values back across a range of samples.
 */
package it.sellevan.app.core;

import android.util.Log;

import bsh.EvalError;

import it.sellevan.app.instruments.InstrumentConnector;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.xmlvm.iphone.NSData;

public class SnapshotWaveformDatasource extends GenericDataSource {

    /**
     * header and snapshotData are set only by the initWithHeader methods; the multi-block
     * constructor leaves them null, so getSnapshotHeader and getSnapshotData return null for such
     * an instance.
     */
    private SnapshotHeader header;
    private NSData snapshotData;

    /**
     * Outer index is the sample position, from 0 to getPointsForEachChannel minus one; each inner
     * list holds one map per decoded channel, keyed "name" and "value1", in the order the decoder
     * emits the channels.
     */
    public ArrayList<ArrayList<HashMap<String, Object>>> values;

    /**
     * bytesis holds the raw bytes of the block being decoded; current is the index of the last
     * byte of the two-byte window read in the multi-block constructor.
     */
    private byte[] bytesis;
    private int current;

    public SnapshotWaveformDatasource(final SnapshotHeader snapshotHeader, final NSData snapshotData, final MetaProtocol mp) {
        Log.println(Log.ASSERT,
                getClass().getSimpleName(),
                "Instrument name: " + (mp != null ? mp.readName() : null));

        // The fixed-layout decoder runs when there is no MetaProtocol, the name is empty, or the
        // name contains neither "9022" nor "2303"; only names containing one of these go to the
        // structure-driven decoder. mp is null-checked first, so readName is never reached without
        // it.
        if (mp == null || mp.readName().isEmpty() || !mp.readName().contains("9022") && !mp.readName().contains("2303")) {
            // The return value is discarded; with a null header this decoder sets nothing and
            // values stays null.
            initWithHeader(snapshotHeader, snapshotData, mp);
        } else {
            initWithHeader(snapshotHeader, snapshotData);
        }
    }

    /*
    Metodo utilizzato per l'header del datablock con parsing "codificato", per ricalcolare i
    valori delle forme d'onda
    */
    private SnapshotWaveformDatasource initWithHeader(SnapshotHeader snapshotheader, NSData nsdata) {
        header = snapshotheader;
        snapshotData = nsdata;

        // Samples are read from byte 0: each enabled channel occupies getPointsForEachChannel
        // consecutive two-byte words, with channels following the order of the data structure
        // rows. The block must hold at least 2 × points × enabled channels bytes, or the array
        // read goes out of bounds.
        bytesis = snapshotData.getBytes();

        values = new ArrayList<ArrayList<HashMap<String, Object>>>();

        ArrayList<HashMap<String, Object>> dataStructure;

        dataStructure = header.getDataStructure();

        // array[posizioneCanale][datoDaPrendere]
        ArrayList<ArrayList<Double>> arrGenerale = new ArrayList<ArrayList<Double>>();

        // iii is the running byte offset shared by all channels, so it is not reset per row.
        int iii = 0;
        for (HashMap<String, Object> riga1 : dataStructure) {
            // Rows whose "length" is not positive are not channels in the block; they are skipped
            // here and again in the regrouping loop, so both loops count the same channels.
            if (!(((Integer) riga1.get("length")).intValue() > 0))
                continue;

            ArrayList<Double> arrMisuraCorrente = new ArrayList<Double>();

            for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
                byte[] dataTemp = new byte[2];
                int index = 0;
                // currentPos is the second byte of the word, and iii then advances by 2, so
                // successive samples use bytes 0–1, then 2–3, and so on.
                int currentPos = iii + 2 - 1;
                for (int j = iii; j <= currentPos; j++) {
                    dataTemp[index] = bytesis[j];
                    ++index;
                }

                // BinaryFile.word builds an int from the two bytes, and Utils.complementoDueWord
                // is applied to it before any scaling.
                int val = BinaryFile.word(dataTemp);
                val = Utils.complementoDueWord(val);
                iii = currentPos + 1;

                // formula da applicare

                if (!riga1.get("formula").toString().equals("")) {
                    // ricavo l'ID della formula
                    String ritrova = Utils.extractArgument(riga1.get("formula").toString());

                    // valore della formula da sostituire nell'espressione di calcolo
                    int strandardFormulaValue = header.tokenByID(ritrova, header.getParsedHeader()).getIntValue();

                    // Ritorno l'espressione "operativa" da applicare per i valori della waveform eliminando
                    // la stringa che utilizzo come ID
                    String trimming = "\\[" + ritrova + "\\]";
                    // The multiplier is rebuilt for every sample: the token value for the
                    // extracted ID is placed in front of the formula with its "[ID]" marker
                    // removed. For example, with ID K, token value 500 and formula "[K]*0.001",
                    // the interpreter evaluates "500*0.001" to 0.5, so a sample of 200 becomes
                    // 100.0.
                    String formula = riga1.get("formula").toString();
                    String stringaOperazione = formula.replaceAll(trimming, "");

                    try {
                        // The eval result is cast to Number, so the expression must yield a
                        // number.
                        Double standard = ((Number) interpreter.eval(String.valueOf(strandardFormulaValue) + stringaOperazione)).doubleValue();
                        Double formulaValue = val * standard;

                        arrMisuraCorrente.add(formulaValue);
                    } catch (EvalError e) {
                        // On an EvalError the sample is logged and kept unscaled, so this
                        // channel's list still holds getPointsForEachChannel values.
                        Log.e(getClass().getName(), Log.getStackTraceString(e));
                        arrMisuraCorrente.add(new Double(val));
                    }
                } else {
                    // Without a formula the sample is stored unscaled, as a Double.
                    arrMisuraCorrente.add(new Double(val));
                }
            }

            arrGenerale.add(arrMisuraCorrente);
        }

        // Transposes the per-channel lists into per-sample rows: counter indexes arrGenerale in
        // the same order the channels were read, so row i holds the i-th sample of every enabled
        // channel under its "name".
        for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
            ArrayList<HashMap<String, Object>> period =  new ArrayList<HashMap<String, Object>>();

            int counter = 0;

            for (HashMap<String, Object> riga : dataStructure) {
                if (!(((Integer) riga.get("length")).intValue() > 0))
                    continue;

                HashMap<String, Object> entry = new HashMap<String, Object>();

                String name = riga.get("name").toString();

                entry.put("name", name);

                Double value = arrGenerale.get(counter).get(i);

                entry.put("value1", value);

                period.add(entry);

                counter++;
            }

            values.add(period);
        }

        return this;
    }

    public SnapshotWaveformDatasource(final ArrayList<SnapshotHeaderAndDatablock> headersAndDatablocks, ArrayList<NSData> datablocks) {
        values = new ArrayList<ArrayList<HashMap<String, Object>>>();

        SnapshotHeaderAndDatablock firstHeader = headersAndDatablocks.get(0);
        int pointsForEachChannel = firstHeader.getPointsForEachChannel();

        Double currentNeutralSample;
        String name;
        Double formulaResultV;
        Double formulaResultI;
        int pos;
        SnapshotHeaderAndDatablock currHeader;
        NSData currBlock;
        byte[] dataTemp;
        int val;
        int index;
        int numberOfPhases = headersAndDatablocks.size();

        // Calibration multipliers per phase index, computed on the first sample and reused for
        // every later sample.
        HashMap<Integer, HashMap<String, Double>> formulas = new HashMap<Integer, HashMap<String, Double>>();

        for (int indexOfPeriod = 0; indexOfPeriod < pointsForEachChannel; ++indexOfPeriod) {
            ArrayList<HashMap<String, Object>> period = new ArrayList<HashMap<String, Object>>();
            currentNeutralSample = new Double(0.0d);

            for (int phaseIndex = 0; phaseIndex < numberOfPhases; ++phaseIndex) {
                if (!formulas.containsKey(phaseIndex)) {
                    currHeader = headersAndDatablocks.get(phaseIndex);

                    HashMap<String, Double> f = new HashMap<String, Double>();

                    // evaluateFormula combines each phase's calibration formula with its
                    // calibration value; a null result leaves that channel unscaled below.
                    f.put("V", evaluateFormula(currHeader.getCalibrationVFormula(), currHeader.getCalibrationV()));
                    f.put("I", evaluateFormula(currHeader.getCalibrationIFormula(), currHeader.getCalibrationI()));

                    formulas.put(phaseIndex, f);
                }

                formulaResultV = formulas.get(phaseIndex).get("V");
                formulaResultI = formulas.get(phaseIndex).get("I");

                currBlock = datablocks.get(phaseIndex);
                bytesis = currBlock.getBytes();


                HashMap<String, Object>  entryV = new HashMap<String, Object>();

                // The sample for period k starts at the V data offset plus 2k; for example, offset
                // 100 and k 3 read bytes 106 and 107.
                pos = firstHeader.getDataOffsetForV() + indexOfPeriod * 2;
                dataTemp = new byte[2];
                index = 0;
                current = pos + 2 - 1;

                for (int i = pos; i <= current; i++) {
                    dataTemp[index] = bytesis[i];
                    ++index;
                }

                val = BinaryFile.word(dataTemp);
                val = Utils.complementoDueWord(val);
                pos = current + 1;

                // Channel names are numbered from 1, so phase index 0 yields "v1" and "i1".
                entryV.put("name", String.format("v%d", phaseIndex + 1));

                if (formulaResultV != null) {
                    entryV.put("value1", val * formulaResultV.doubleValue());
                } else {
                    // Unscaled values are stored as Integer rather than Double, so readers of
                    // "value1" must accept any Number.
                    entryV.put("value1", val);
                }

                period.add(entryV);

                HashMap<String, Object> entryI = new HashMap<String, Object>();

                pos = firstHeader.getDataOffsetForI() + indexOfPeriod * 2;

                entryI.put("name", String.format("i%d", phaseIndex + 1));

                dataTemp = new byte[2];
                index = 0;
                current = pos + 2 - 1;

                for (int i = pos; i <= current; i++) {
                    dataTemp[index] = bytesis[i];
                    ++index;
                }

                val = BinaryFile.word(dataTemp);
                val = Utils.complementoDueWord(val);
                pos = current + 1;

                if (formulaResultI != null) {
                    Double formulaVal = val * formulaResultI;

                    entryI.put("value1", formulaVal);

                    // The neutral sums each phase's current for this sample, scaled where a
                    // multiplier exists; for example, scaled currents 1.5, -0.5 and -1.0 give an
                    // "in" of 0.0.
                    currentNeutralSample = currentNeutralSample + formulaVal;
                } else {
                    entryI.put("value1", val);

                    currentNeutralSample = currentNeutralSample + val;
                }

                period.add(entryI);
            }

            // "in" is appended after all phase pairs, so each row reads v1, i1, v2, i2, and so on,
            // ending with in.
            HashMap<String, Object> entryN = new HashMap<String, Object>();
            name = "in";

            entryN.put("name", name);
            entryN.put("value1", currentNeutralSample);

            period.add(entryN);

            values.add(period);
        }
    }

    /*
    Metodo che effettua il parsing del datablock (binario) e ricava i valori letti per ciascuna
    forma d'onda abilitata, uno per campione
    */
    public SnapshotWaveformDatasource initWithHeader(SnapshotHeader snapshotHeader, NSData snapshotData, MetaProtocol metaProtocol) {
        // With a null header nothing is set and null is returned; values keeps its previous
        // content.
        if (snapshotHeader != null) {
            values = new ArrayList<ArrayList<HashMap<String, Object>>>();

            header = snapshotHeader;
            this.snapshotData = snapshotData;

            int numSamples = header.getPointsForEachChannel();

            int tvRatioFactor = 1;

            // The TV ratio scales only voltage channels, and only when the MetaProtocol reports
            // this capability; otherwise the factor stays 1.
            if (metaProtocol != null && metaProtocol.hasCapability(InstrumentConnector.CAPABILITY_SHOULDPROCESSVALUES_USING_TVRATIO)) {
                tvRatioFactor = snapshotHeader.getTvRatio();
            }

            byte[] dataBlock = snapshotData.getBytes();

            ArrayList<Double> arrV1 = new ArrayList<Double>();
            ArrayList<Double> arrV2 = new ArrayList<Double>();
            ArrayList<Double> arrV3 = new ArrayList<Double>();
            ArrayList<Double> arrVNPE = new ArrayList<Double>();

            ArrayList<Double> arrI1 = new ArrayList<Double>();
            ArrayList<Double> arrI2 = new ArrayList<Double>();
            ArrayList<Double> arrI3 = new ArrayList<Double>();
            ArrayList<Double> arrIn = new ArrayList<Double>();

            // pos is the running byte offset; channels occupy consecutive regions of
            // getPointsForEachChannel words in the fixed order v1, v2, v3, vnpe, i1, i2, i3, in,
            // and a disabled channel takes no bytes. With 256 points and only v1 and i1 enabled,
            // v1 reads bytes 0–511 and i1 bytes 512–1023.
            int pos = 0;
            if (header.tokenForPath("voltagechannelsenabled.v1").getIntValue() > 0) {
                for (int i = 0; i < header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos + 2)));

                    // Voltage scaling is sample × TV ratio × calibration factor × 1e-6, with the
                    // integer product formed before the 1e-6 factor turns it into a double; for
                    // example, sample 1000, ratio 1 and factor 230000 give 230.0.
                    arrV1.add(sample * tvRatioFactor
                            * header.tokenForPath("calibrationfactorvoltage1n").getLongValue()
                            * 1e-6);

                    pos = pos + 2;
                }
            }

            if (header.tokenForPath("voltagechannelsenabled.v2").getIntValue() > 0) {
                for (int i = 0; i < header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos + 2)));

                    arrV2.add(sample * tvRatioFactor
                            * header.tokenForPath("calibrationfactorvoltage2n").getLongValue()
                            * 1e-6);

                    pos = pos+2;
                }
            }

            if (header.tokenForPath("voltagechannelsenabled.v3").getIntValue() > 0) {
                for (int i = 0; i < header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos + 2)));

                    arrV3.add(sample * tvRatioFactor
                            * header.tokenForPath("calibrationfactorvoltage3n").getLongValue()
                            * 1e-6);

                    pos = pos+2;
                }
            }

            if (header.tokenForPath("voltagechannelsenabled.vnpe").getIntValue() > 0) {
                for (int i = 0; i < header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos + 2)));

                    arrVNPE.add(sample * tvRatioFactor
                            * header.tokenForPath("calibrationfactorvoltagenpe").getLongValue()
                            * 1e-6);

                    pos = pos+2;
                }
            }

            if (header.tokenForPath("currentchannelsenabled.i1").getIntValue() > 0) {
                for (int i = 0; i < header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos + 2)));

                    // Currents are scaled by calibration factor × 1e-6 only, without the TV ratio.
                    arrI1.add(sample
                            * header.tokenForPath("calibrationfactorcurrent1n").getLongValue()
                            * 1e-6);

                    pos = pos+2;
                }
            }

            if (header.tokenForPath("currentchannelsenabled.i2").getIntValue() > 0) {
                for (int i = 0; i < header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos + 2)));

                    arrI2.add(sample
                            * header.tokenForPath("calibrationfactorcurrent2n").getLongValue()
                            * 1e-6);

                    pos = pos+2;
                }
            }

            if (header.tokenForPath("currentchannelsenabled.i3").getIntValue() > 0) {
                for (int i = 0; i < header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos + 2)));

                    arrI3.add(sample
                            * header.tokenForPath("calibrationfactorcurrent3n").getLongValue()
                            * 1e-6);

                    pos = pos+2;
                }
            }

            if (header.tokenForPath("currentchannelsenabled.in").getIntValue() > 0) {
                for (int i = 0; i < header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos + 2)));

                    // The in channel is scaled with the calibrationfactorcurrentnpe token.
                    arrIn.add(sample
                            * header.tokenForPath("calibrationfactorcurrentnpe").getLongValue()
                            * 1e-6);

                    pos = pos+2;
                }
            }

            // calcolo tensioni concatenate
            ArrayList<Double> arrV12 = new ArrayList<Double>();
            ArrayList<Double> arrV23 = new ArrayList<Double>();
            ArrayList<Double> arrV31 = new ArrayList<Double>();

            // For a 3ph3w system, phase-to-phase differences are computed; this needs v1, v2 and
            // v3 all enabled with numSamples values each, or get throws. For example, v1 200.0 and
            // v2 -100.0 give v12 300.0.
            if (Phase.decidePhase(header.getSysType()) == Phase.PHASE_3ph3w) {
                for (int i = 0; i < numSamples; i++) {
                    arrV12.add(arrV1.get(i) - arrV2.get(i));
                    arrV23.add(arrV2.get(i) - arrV3.get(i));
                    arrV31.add(arrV3.get(i) - arrV1.get(i));
                }
            }

            // Each row holds only channels whose list is non-empty, in fixed order, with names
            // passed through Utils.correctedName for the selected phase. In 3ph3w the v1, v2 and
            // v3 entries carry v12, v23 and v31.
            for (int i = 0; i < numSamples; i++) {
                ArrayList<HashMap<String, Object>> period = new ArrayList<HashMap<String, Object>>();

                if (arrV1.size() > 0) {
                    HashMap<String, Object> entry = new HashMap<String, Object>();

                    entry.put("name", Utils.correctedName("v1", header.getPhaseSelected()));
                    entry.put("value1", Phase.decidePhase(header.getSysType()) == Phase.PHASE_3ph3w ? arrV12.get(i) : arrV1.get(i));

                    period.add(entry);
                }

                if (arrV2.size() > 0) {
                    HashMap<String, Object> entry = new HashMap<String, Object>();

                    entry.put("name", Utils.correctedName("v2", header.getPhaseSelected()));
                    entry.put("value1", Phase.decidePhase(header.getSysType()) == Phase.PHASE_3ph3w ? arrV23.get(i) : arrV2.get(i));

                    period.add(entry);
                }

                if (arrV3.size() > 0) {
                    HashMap<String, Object> entry = new HashMap<String, Object>();

                    entry.put("name", Utils.correctedName("v3", header.getPhaseSelected()));
                    entry.put("value1", Phase.decidePhase(header.getSysType()) == Phase.PHASE_3ph3w ? arrV31.get(i) : arrV3.get(i));

                    period.add(entry);
                }

                if (arrVNPE.size() > 0) {
                    HashMap<String, Object> entry = new HashMap<String, Object>();

                    entry.put("name", Utils.correctedName("vnpe", header.getPhaseSelected()));
                    entry.put("value1", arrVNPE.get(i));

                    period.add(entry);
                }

                if (arrI1.size() > 0) {
                    HashMap<String, Object> entry = new HashMap<String, Object>();

                    entry.put("name", Utils.correctedName("i1", header.getPhaseSelected()));
                    entry.put("value1", arrI1.get(i));

                    period.add(entry);
                }

                if (arrI2.size() > 0) {
                    HashMap<String, Object> entry = new HashMap<String, Object>();

                    entry.put("name", Utils.correctedName("i2", header.getPhaseSelected()));
                    entry.put("value1", arrI2.get(i));

                    period.add(entry);
                }

                if (arrI3.size() > 0) {
                    HashMap<String, Object> entry = new HashMap<String, Object>();

                    entry.put("name", Utils.correctedName("i3", header.getPhaseSelected()));
                    entry.put("value1", arrI3.get(i));

                    period.add(entry);
                }

                if (arrIn.size() > 0) {
                    HashMap<String, Object> entry = new HashMap<String, Object>();

                    entry.put("name", Utils.correctedName("in", header.getPhaseSelected()));
                    entry.put("value1", arrIn.get(i));

                    period.add(entry);
                }

                values.add(period);
            }

            return this;
        } else {
            return null;
        }
    }

    /**
     * start is inclusive and end exclusive, both indices into values, and an end beyond
     * values.size() throws. Every entry whose "name" equals keyvariable is appended, so a name
     * repeated in a row adds more than one value per sample. A name that matches nothing yields an
     * empty list. Keys must match the stored names, which in the fixed-layout path come from
     * correctedName.
     */
    public ArrayList<Object> dataForVariable(final String keyvariable, int start, int end) {
        ArrayList<Object> arr = new ArrayList<Object>();

        for (int i = start; i < end; ++i) {
            ArrayList<HashMap<String, Object>> dictlist = values.get(i);

            for (int j = 0; j < dictlist.size(); ++j) {
                HashMap<String, Object> dict = dictlist.get(j);
                if (dict.get("name").equals(keyvariable)) {
                    Object value = dict.get("value1");

                    arr.add(value);
                }
            }
        }

        return arr;
    }

    public ArrayList<Object> dataForVariable(String keyvariable) {
        // Covers every sample from 0 to values.size().
        return dataForVariable(keyvariable, 0, values.size());
    }

    public NSData getSnapshotData() {
        return snapshotData;
    }

    /**
     * Returns the field itself as a raw list, so changes made by callers show up in values and in
     * later dataForVariable calls.
     */
    public ArrayList getValues() {
        return values;
    }

    public SnapshotHeader getSnapshotHeader() {
        return this.header;
    }

}
