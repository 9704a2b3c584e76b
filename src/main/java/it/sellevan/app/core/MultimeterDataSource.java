/*
 * Turns raw instrument snapshot bytes into per-channel sample collections, then into
 * MultimeterItem objects that carry FFT spectra. The three constructors lead to three decoders:
 * initWithHeaders takes one header and data block per phase, initWithHeader takes one block whose
 * channels are switched on by header flags, and initWithHeaderFor9022 follows the header's
 * data-structure list. Each decoder fills the shared fields and ends in buildValues. buildValues
 * reads implicitMeasures, so buildImplicitMeasures must run before the decoder whenever harmonic
 * data is supplied. Getters then expose the resulting items, phase data, frequency and header.
 */
package it.sellevan.app.core;

import android.util.Log;

import bsh.EvalError;

import it.sellevan.app.instruments.InstrumentConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.xmlvm.iphone.NSData;

public class MultimeterDataSource extends GenericDataSource {
    /**
     * Set only by the two single-block decoders; it stays null on the multi-header path, which is
     * why getInstrumentName checks it.
     */
    private SnapshotHeader header;
    /**
     * On the multi-header path this is the number of headers passed in; otherwise it comes from
     * Utils.numberOfPhasesForElectricalSystemType applied to the selected phase.
     */
    private int numberOfPhases;
    private Phase phaseSelected;
    /**
     * Only initWithHeader fills this, from the four bytes after the last channel; the other paths
     * leave it null.
     */
    private Float frequency;
    /**
     * Each decoder creates this list before buildValues appends to it; it stays null when
     * initWithHeader gets a null header.
     */
    private ArrayList<MultimeterItem> values;
    private MetaProtocol metaProtocol;

    /**
     * Instrument-supplied harmonic and THD measures; null unless buildImplicitMeasures got all
     * three inputs, and when present buildValues prefers them over computed amplitudes.
     */
    private Collection<VerifyTestMeasureGroup> implicitMeasures;

    /**
     * Does nothing unless the protocol, data and phase are all non-null. The phase's data type
     * selects the schema that VerifyTestCollection uses to parse the raw harmonic bytes into
     * measure groups.
     */
    private void buildImplicitMeasures(MetaProtocol metaProtocol, NSData harmonicsImplicitData, Phase harmonicsImplicitDataPhase) {
        if (metaProtocol != null && harmonicsImplicitData != null && harmonicsImplicitDataPhase != null) {
            short associatedDataType = harmonicsImplicitDataPhase.getDataType();
            // A negative data type means the phase has no matching structure, so construction
            // aborts here with an AssertionError.
            if (associatedDataType < 0) throw new AssertionError(String.format("MultimeterDataSource crash perche' non ho il sistema elettrico %s", harmonicsImplicitDataPhase.toValue()));
            JSONArray dataSchema = metaProtocol.getDataStructure(VerifyHeader.readDataStructureName(associatedDataType));
            HashMap<Integer, VerifyTestMeasureGroup> measureGroupsHashMap = VerifyTestCollection.buildCollection(harmonicsImplicitData.getBytes(), dataSchema, associatedDataType, null);
            // Only the map's groups are kept; their integer keys are not needed later.
            implicitMeasures = measureGroupsHashMap.values();
        }
    }

    public MultimeterDataSource(SnapshotHeader snapshotHeader, NSData snapshotData, MetaProtocol metaProtocol, NSData harmonicsImplicitData, Phase harmonicsImplicitDataPhase) {
        // Must come before initWithHeader, because the decoder ends in buildValues, which reads
        // implicitMeasures.
        buildImplicitMeasures(metaProtocol, harmonicsImplicitData, harmonicsImplicitDataPhase);
        initWithHeader(snapshotHeader, snapshotData, metaProtocol);
    }

    public MultimeterDataSource(SnapshotHeader snapshotHeader, NSData snapshotData, MetaProtocol metaProtocol) {
        Log.println(Log.ASSERT, getClass().getSimpleName(), "Instrument name: " + (metaProtocol != null ? metaProtocol.readName() : null));
        // Names containing 9022 or 2303 take the data-structure decoder; a null protocol or any
        // other name takes the flag-driven one. This constructor builds no implicit measures, so
        // every amplitude comes from the FFT.
        if(metaProtocol != null && !metaProtocol.readName().isEmpty() && (metaProtocol.readName().contains("9022") || metaProtocol.readName().contains("2303"))) {
            initWithHeaderFor9022(snapshotHeader, snapshotData, metaProtocol);
        } else {
            initWithHeader(snapshotHeader, snapshotData, metaProtocol);
        }
    }

    /**
     * Builds one MultimeterItem per collection, in input order, and appends it to values, which
     * must already exist. Implicit measures are indexed first, by channel label and harmonic
     * number, so that they can replace FFT amplitudes bin by bin.
     */
    private void buildValues(ArrayList<SnapshotSamplingCollection> tempValues) {
        HashMap<String, Double[]> implicitValues = new HashMap<>();
        Double thdi = null;
        Double thdv = null;
        if (implicitMeasures != null) {
            // A prefix such as v1h03 yields channel label v1 and harmonic index 3; prefixes that
            // match neither THD name nor this pattern are ignored.
            Pattern p = Pattern.compile("([iv]\\d)h(\\d\\d)");
            for (VerifyTestMeasureGroup implicitMeasure : implicitMeasures) {
                String prefix = implicitMeasure.getPrefix();
                String doubleValue = implicitMeasure.getVerifyValue().getValue();
                if (prefix.equals("thdv")) {
                    thdv = Double.valueOf(doubleValue);
                } else if (prefix.equals("thdi")) {
                    thdi = Double.valueOf(doubleValue);
                } else {
                    Matcher m = p.matcher(prefix);
                    // Every match in the prefix stores the same value, each at its own channel and
                    // index.
                    while (m.find()) {
                        String measure = m.group(1);
                        Integer index = Integer.valueOf(m.group(2));
                        Double[] values;
                        if (implicitValues.containsKey(measure)) {
                            values = implicitValues.get(measure);
                        } else {
                            // Each channel gets 50 slots indexed by the harmonic number, and
                            // unfilled slots stay null so the FFT amplitude is used there.
                            values = new Double[50];
                            implicitValues.put(measure, values);
                        }
                        // Double.valueOf throws NumberFormatException if the measure's value text
                        // is not numeric.
                        values[index] = Double.valueOf(doubleValue);
                    }
                }
            }
        }
        for (SnapshotSamplingCollection collection : tempValues) {
            String collectionLabel = collection.getLabel();
            Double implicitThd = null;
            // Only i1 and v1 get the instrument THD; every other channel gets null.
            if (collectionLabel.equals("i1")) {
                implicitThd = thdi;
            } else if (collectionLabel.equals("v1")) {
                implicitThd = thdv;
            }
            MultimeterItem multimeterItem = new MultimeterItem(collection, implicitThd);

            ArrayList<Double> samples = collection.getSamples();
            double[] floatArray = new double[samples.size()];
            int index = 0;
            for (Double sample : samples) {
                floatArray[index] = sample;
                index += 1;
            }
            // The FFT runs on every channel, even when all of its amplitudes come from implicit
            // values, because the complex bins are always stored.
            FFTAccelerate accelerate = new FFTAccelerate(floatArray);
            Double[] currImplicitValues = implicitValues.get(collectionLabel);
            // Only the first half of the bins is kept; for 256 samples that is bins 0 to 127, and
            // an odd count such as 5 gives bins 0 and 1.
            for (int i = 0; i < floatArray.length/2; i++) {
                Double ampiezza;
                Double implicitValue = null;
                if (currImplicitValues != null && i < currImplicitValues.length) {
                    implicitValue = currImplicitValues[i];
                }
                Complex c = accelerate.computeComplexNumberAtPosition(i);
                // coniugato del valore calcolato dalla FFT
                Complex complex = new Complex(c.getRealNumber() , -1 * c.getImaginaryUnit());
                multimeterItem.addFFTComplex(complex);
                // An implicit value replaces only the amplitude; the conjugated complex bin above
                // is still added.
                if (implicitValue != null) {
                    multimeterItem.addFFTAmpiezza(implicitValue);
                } else {
                    if (i==0) {
                        // Bin 0 uses the real part over twice the length: with 256 samples and a
                        // real part of 512 the amplitude is 512/512 = 1.0. Other bins use
                        // modulus/n, so a modulus of 128 gives 0.5.
                        ampiezza = complex.getRealNumber()/((floatArray.length) * 2);
                        multimeterItem.addFFTAmpiezza(ampiezza);
                    } else {
                        ampiezza = complex.modulus()/(floatArray.length );
                        multimeterItem.addFFTAmpiezza(ampiezza);
                    }
                }

            }
            this.values.add(multimeterItem);
        }
    }

    /**
     * Used when each phase arrives as its own header and data block; the two lists are matched by
     * index.
     */
    public MultimeterDataSource(ArrayList<SnapshotHeaderAndDatablock> arrHeaders, ArrayList<NSData> arrDataBlocks,
                                MetaProtocol metaProtocol, NSData harmonicsImplicitData, Phase harmonicsImplicitDataPhase) {
        initWithHeaders(arrHeaders, arrDataBlocks, metaProtocol, harmonicsImplicitData, harmonicsImplicitDataPhase);
    }

    /**
     * The returned reference is ignored by the constructor. Labels are v1, i1, v2, i2 and so on,
     * in phase order, and frequency and header stay null on this path.
     */
    private MultimeterDataSource initWithHeaders(ArrayList<SnapshotHeaderAndDatablock> arrHeaders, ArrayList<NSData> arrDataBlocks,
                                                 MetaProtocol metaProtocol, NSData harmonicsImplicitData, Phase harmonicsImplicitDataPhase) {

        buildImplicitMeasures(metaProtocol, harmonicsImplicitData, harmonicsImplicitDataPhase);
        BinaryFile binaryFile = new BinaryFile();
        values = new ArrayList<>();
        this.metaProtocol = metaProtocol;

        // creo una matrice di arraylist in modo da accumulare i dati dei segnali iv
        // per ogni fase trattata
        ArrayList<SnapshotSamplingCollection> tempValues = new ArrayList<>();

        // The first header alone supplies the phase, point count and both offsets, so every data
        // block must share that layout; an empty header list throws here.
        SnapshotHeaderAndDatablock firstHeader = arrHeaders.get(0);
        phaseSelected = firstHeader.getPhaseSelected();

        int pointsForEachChannel = firstHeader.getPointsForEachChannel();
        int posV = firstHeader.getDataOffsetForV();
        int posI = firstHeader.getDataOffsetForI();

        numberOfPhases = arrHeaders.size();

        // COSTRUISCO LA COLLECTION ARRAY FATTA DI COLLECTIONI DI SAMPLES DOUBLE
        for (int phaseIndex = 0; phaseIndex < numberOfPhases; phaseIndex++) {
            SnapshotHeaderAndDatablock currHeader = arrHeaders.get(phaseIndex);

            // Each phase carries its own calibration formulas; a null result leaves samples
            // unscaled.
            Double formulaResultV = evaluateFormula(currHeader.getCalibrationVFormula(), currHeader.getCalibrationV());
            Double formulaResultI = evaluateFormula(currHeader.getCalibrationIFormula(), currHeader.getCalibrationI());

            byte[] bytes = arrDataBlocks.get(phaseIndex).getBytes();

            SnapshotSamplingCollection collectionV = new SnapshotSamplingCollection(String.format("v%d", phaseIndex+1));

            int pos = posV;
            int i;
            // Reads pointsForEachChannel consecutive two-byte words starting at the voltage
            // offset; with offset 0 and 256 points that covers bytes 0 to 511.
            for(i = 0; i < pointsForEachChannel; i++) {
                byte[] dataTemp = new byte[2];
                int index = 0;
                for (int ii = pos; ii <= ((pos + 2) - 1); ii++) {
                    dataTemp[index] = bytes[ii];
                    index++;
                }
                // BinaryFile.word assembles the two bytes and Utils.complementoDueWord turns the
                // word into the signed integer kept as the sample.
                int val = Utils.complementoDueWord(binaryFile.word(dataTemp)).intValue();
                pos = pos + 2;

                if (formulaResultV != null) {
                    collectionV.addSample(val * formulaResultV);
                } else {
                    collectionV.addSample((double) val);
                }

            }

            tempValues.add(collectionV);

            SnapshotSamplingCollection collectionI = new SnapshotSamplingCollection(String.format("i%d", phaseIndex+1));

            // Current samples restart from their own offset inside the same block rather than
            // following the voltage run.
            pos = posI;

            for(i = 0; i < pointsForEachChannel; i++){
                byte[] dataTemp = new byte[2];
                int index = 0;
                for (int ii = pos; ii <= ((pos + 2) - 1); ii++) {
                    dataTemp[index] = bytes[ii];
                    index++;
                }
                int val = Utils.complementoDueWord(binaryFile.word(dataTemp)).intValue();
                pos = pos + 2;

                if (formulaResultI != null) {
                    collectionI.addSample(val * formulaResultI);
                } else {
                    collectionI.addSample((double) val);
                }
            }

            tempValues.add(collectionI);

        }

        // tempValues alternates voltage and current per phase, and buildValues keeps that order in
        // values.
        buildValues(tempValues);

        return this;
    }

    /**
     * Returns null and sets no fields when the header is null. Otherwise enabled channels are read
     * back to back from offset 0 in the fixed order v1, v2, v3, vnpe, i1, i2, i3, in. Each channel
     * takes pointsForEachChannel little-endian words, and the frequency float follows the last
     * channel.
     */
    private MultimeterDataSource initWithHeader(SnapshotHeader header, NSData dataBlocks, MetaProtocol metaProtocol) {

        if (header != null) {
            values = new ArrayList<>();

            this.header = header;

            this.metaProtocol = metaProtocol;

            this.phaseSelected = this.header.getPhaseSelected();
            // The phase count here comes from the electrical system type, not from how many
            // channels are enabled.
            this.numberOfPhases = Utils.numberOfPhasesForElectricalSystemType(this.header.getPhaseSelected());

            // The TV ratio multiplies only voltage channels, and only when the protocol declares
            // that capability; otherwise the factor stays 1.
            int tvRatioFactor = 1;
            if (metaProtocol != null && metaProtocol.hasCapability(InstrumentConnector.CAPABILITY_SHOULDPROCESSVALUES_USING_TVRATIO)) {
                tvRatioFactor = header.getTvRatio();
            }

            // A single running offset is shared by all channels, so a disabled channel takes no
            // bytes and the next enabled one starts where the last one stopped.
            int pos = 0;

            byte[] dataBlock = dataBlocks.getBytes();

            ArrayList<Double> arrV1 = new ArrayList<>();
            ArrayList<Double> arrV2 = new ArrayList<>();
            ArrayList<Double> arrV3 = new ArrayList<>();
            ArrayList<Double> arrVNPE = new ArrayList<>();
            ArrayList<Double> arrI1 = new ArrayList<>();
            ArrayList<Double> arrI2 = new ArrayList<>();
            ArrayList<Double> arrI3 = new ArrayList<>();
            ArrayList<Double> arrIn = new ArrayList<>();

            if (this.header.tokenForPath("voltagechannelsenabled.v1").getIntValue() > 0) {
                for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
                    // Volts are sample × TV ratio × calibration factor × 1e-6; a sample of 1000
                    // with factor 250000 and ratio 1 gives 250.0.
                    arrV1.add(sample * tvRatioFactor * this.header.tokenForPath("calibrationfactorvoltage1n").getLongValue() * 1.0E-6);
                    pos = pos + 2;
                }
            }
            if (this.header.tokenForPath("voltagechannelsenabled.v2").getIntValue() > 0) {
                for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
                    arrV2.add(sample * tvRatioFactor * this.header.tokenForPath("calibrationfactorvoltage2n").getLongValue() * 1.0E-6);
                    pos = pos + 2;
                }
            }
            if (this.header.tokenForPath("voltagechannelsenabled.v3").getIntValue() > 0) {
                for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
                    arrV3.add(sample * tvRatioFactor * this.header.tokenForPath("calibrationfactorvoltage3n").getLongValue() * 1.0E-6);
                    pos = pos + 2;
                }
            }

            if (this.header.tokenForPath("voltagechannelsenabled.vnpe").getIntValue() > 0) {
                for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
                    arrVNPE.add(sample * tvRatioFactor * this.header.tokenForPath("calibrationfactorvoltagenpe").getLongValue() * 1.0E-6);
                    pos = pos + 2;
                }
            }

            // Current channels use the same 1e-6 scaling as voltages but never the TV ratio.
            if (this.header.tokenForPath("currentchannelsenabled.i1").getIntValue() > 0) {
                for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
                    arrI1.add(sample * this.header.tokenForPath("calibrationfactorcurrent1n").getLongValue() * 1.0E-6);
                    pos = pos + 2;
                }
            }

            if (this.header.tokenForPath("currentchannelsenabled.i2").getIntValue() > 0) {
                for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
                    arrI2.add(sample * this.header.tokenForPath("calibrationfactorcurrent2n").getLongValue() * 1.0E-6);
                    pos = pos + 2;
                }
            }

            if (this.header.tokenForPath("currentchannelsenabled.i3").getIntValue() > 0) {
                for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
                    arrI3.add(sample * this.header.tokenForPath("calibrationfactorcurrent3n").getLongValue() * 1.0E-6);
                    pos = pos + 2;
                }
            }

            if (this.header.tokenForPath("currentchannelsenabled.in").getIntValue() > 0) {
                for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
                    Integer sample = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
                    arrIn.add(sample * this.header.tokenForPath("calibrationfactorcurrentnpe").getLongValue() * 1.0E-6);
                    pos = pos + 2;
                }
            }

            // pos now sits just after the last enabled channel, so these four bytes are read as
            // the frequency.
            this.frequency = BinaryFile.readHTFloat(ArrayUtils.subarray(dataBlock, pos, pos+4));

            // Collections are created only for channels that produced samples, so a disabled
            // channel has no item and getItemByName returns null for its label.
            ArrayList<SnapshotSamplingCollection> tempValues = new ArrayList<>();

            if (arrV1.size() > 0) {
                SnapshotSamplingCollection collection = new SnapshotSamplingCollection("v1");
                collection.setSamples(arrV1);
                tempValues.add(collection);
            }

            if (arrV2.size() > 0) {
                SnapshotSamplingCollection collection = new SnapshotSamplingCollection("v2");
                collection.setSamples(arrV2);
                tempValues.add(collection);
            }

            if (arrV3.size() > 0) {
                SnapshotSamplingCollection collection = new SnapshotSamplingCollection("v3");
                collection.setSamples(arrV3);
                tempValues.add(collection);
            }

            if (arrVNPE.size() > 0) {
                SnapshotSamplingCollection collection = new SnapshotSamplingCollection("vnpe");
                collection.setSamples(arrVNPE);
                tempValues.add(collection);
            }

            if (arrI1.size() > 0) {
                SnapshotSamplingCollection collection = new SnapshotSamplingCollection("i1");
                collection.setSamples(arrI1);
                tempValues.add(collection);
            }

            if (arrI2.size() > 0) {
                SnapshotSamplingCollection collection = new SnapshotSamplingCollection("i2");
                collection.setSamples(arrI2);
                tempValues.add(collection);
            }

            if (arrI3.size() > 0) {
                SnapshotSamplingCollection collection = new SnapshotSamplingCollection("i3");
                collection.setSamples(arrI3);
                tempValues.add(collection);
            }

            if (arrIn.size() > 0) {
                SnapshotSamplingCollection collection = new SnapshotSamplingCollection("in");
                collection.setSamples(arrIn);
                tempValues.add(collection);
            }

            buildValues(tempValues);

            return this;

        }

        return null;
    }

    /**
     * Reads each entry of the header's data-structure list as a channel named by its name field,
     * in list order, from one shared offset. Entries whose length is zero are skipped and consume
     * no bytes. Every channel reads pointsForEachChannel words, and frequency is never set on this
     * path.
     */
    private MultimeterDataSource initWithHeaderFor9022(SnapshotHeader snapshotHeader, NSData snapshotData, MetaProtocol metaProtocol) {
        this.header = snapshotHeader;

        this.metaProtocol = metaProtocol;

        this.phaseSelected = this.header.getPhaseSelected();

        byte[] bytes = snapshotData.getBytes();
        int pos = 0;

        new BinaryFile();

        values = new ArrayList<>();
        // The phase count comes from the electrical system type, as in initWithHeader.
        numberOfPhases = Utils.numberOfPhasesForElectricalSystemType(phaseSelected);

        ArrayList<SnapshotSamplingCollection> tempValues = new ArrayList<>();

        for (int i = 0; i < snapshotHeader.getDataStructure().size(); i++) {
            HashMap<String, Object> currentDataStructure = (HashMap<String, Object>) snapshotHeader.getDataStructure().get(i);
            // The length field only decides whether the entry is read; the number of samples
            // always comes from the header's point count.
            if ((Integer) currentDataStructure.get("length") > 0) {

                SnapshotSamplingCollection collection = new SnapshotSamplingCollection(currentDataStructure.get("name").toString());

            /*
            estraggo la riga e la valuto mediante beanshell
             */
                for (int j =0; j< header.getPointsForEachChannel(); j++){
                    byte[] dataTemp = new byte[2];
                    int index = 0;
                    for (int ii = pos; ii <= ((pos + 2) - 1); ii++) {
                        dataTemp[index] = bytes[ii];
                        index++;
                    }
                    // Here the word is built with BinaryFile.word, not word_le as in
                    // initWithHeader.
                    Integer in = Utils.complementoDueWord(BinaryFile.word(dataTemp));
                    Double val = in.doubleValue();
                    pos = pos + 2;
              /*
            verifico se ho una formula
             */
                    if (!currentDataStructure.get("formula").toString().equals("")) {
                        // The bracketed token is swapped for its header value. If the formula is
                        // [X]*0.001, extractArgument yields X, and the token's value is 5000, the
                        // expression 5000*0.001 gives 5.0, which then multiplies the sample.
                        String estratto = Utils.extractArgument(currentDataStructure.get("formula").toString());
                        int ritrova = (Integer) snapshotHeader.tokenByID(estratto, header.getParsedHeader()).getValue();
                        String trimma = "\\[" + estratto + "\\]";
                        // The bracket text is removed with a regular expression built from the
                        // extracted argument, leaving only the operator part to append to the
                        // token value.
                        String operazione = currentDataStructure.get("formula").toString().replaceAll(trimma, "");
                        try {
                            // The expression is rebuilt and evaluated for every sample, even
                            // though it depends only on the header.
                            Double result = ((Number) interpreter.eval(String.valueOf(ritrova) + operazione)).doubleValue();
                            Double formulaVal = val * result;
                            collection.addSample(formulaVal);
                        } catch (EvalError evalError) {
                            Log.e(getClass().getName(), Log.getStackTraceString(evalError));
                            collection.addSample(val);
                        }

                    } else {
                        collection.addSample(val);
                    }
                }
                tempValues.add(collection);
            }
        }

        buildValues(tempValues);

        return this;
    }

    public ArrayList<MultimeterItem> getValues() {
        return values;
    }

    public int getNumberOfPhases() {
        return numberOfPhases;
    }

    /**
     * Returns the first item whose collection label matches exactly, such as v1 or in, or null if
     * none matches.
     */
    public MultimeterItem getItemByName(String name) {
        for (MultimeterItem item : values) {
            if (item.getCollection().getLabel().equals(name)) {
                return item;
            }
        }
        return null;
    }

    public Phase getPhaseSelected() {
        return phaseSelected;
    }

    public SnapshotHeader getHeader() {
        return header;
    }

    /**
     * The multi-header path never sets header, so this returns an empty string there.
     */
    public String getInstrumentName() {
        return (header != null) ? header.getInstrumentName() : "";
    }

    /**
     * Applies the same conjugate FFT and amplitude scaling as buildValues, but with no implicit
     * harmonics or THD. The item is returned and is not added to values.
     */
    public MultimeterItem FFTMultimeterItemForSamplingCollection(SnapshotSamplingCollection collection) {
        MultimeterItem multimeterItem = new MultimeterItem(collection, null);
        ArrayList<Double> samples = collection.getSamples();
        double[] floatArray = new double[samples.size()];
        int index = 0;
        for (Double sample : samples) {
            floatArray[index] = sample;
            index += 1;
        }
        FFTAccelerate accelerate = new FFTAccelerate(floatArray);


        // Bin 0 is again the real part over 2n, and the other bins are modulus over n, for the
        // first half of the samples.
        for (int i = 0; i < floatArray.length/2; i++) {
            Double ampiezza;
            Complex c = accelerate.computeComplexNumberAtPosition(i);
            Complex complex = new Complex(c.getRealNumber() , -1 * c.getImaginaryUnit());
            multimeterItem.addFFTComplex(complex);
            if (i==0) {
                ampiezza = complex.getRealNumber()/((floatArray.length) * 2) ;
                multimeterItem.addFFTAmpiezza(ampiezza);
            } else {
                ampiezza = complex.modulus()/(floatArray.length );
                multimeterItem.addFFTAmpiezza(ampiezza);
            }
        }
        return multimeterItem;
    }

    /**
     * Null unless the instance was built through initWithHeader.
     */
    public Float getFrequency() {
        return frequency;
    }

    public MetaProtocol getMetaProtocol() {
        return metaProtocol;
    }
}
