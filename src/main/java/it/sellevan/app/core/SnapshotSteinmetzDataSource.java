/*
 * Decodes a binary snapshot of sampled voltage and current channels into one phasor per channel (a
 * magnitude and an angle) and into two voltage sequence ratios. Three init paths each build a list
 * of labelled sample collections: one reads the header's per-channel data structure and applies
 * optional formulas, one reads a list of per-phase headers and blocks, and one reads
 * enabled-channel flags and calibration tokens from a single header. buildValues then runs an FFT
 * on each collection, stores a SteinmetzItem per channel plus a computed neutral when needed, and
 * passes the bin-1 values to generateComplexForFirstHarmonics. That method sets the six phasor
 * fields and u2 and u0, which the getters return after construction.
 */
package it.sellevan.app.core;

import android.util.Log;

import bsh.EvalError;

import it.sellevan.app.instruments.InstrumentConnector;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.xmlvm.iphone.NSData;

public class SnapshotSteinmetzDataSource extends GenericDataSource {
	private Complex v1H;
	private Complex v2H;
	private Complex v3H;
	private Complex i1H;
	private Complex i3H;
	private Complex i2H;
    /**
     * Shared between buildValues, which fills it, and generateComplexForFirstHarmonics, which
     * reads it. It is never cleared, so it keeps growing for the life of the object.
     */
    private ArrayList<Complex> arrComplexValuesFor3PH4WHIGHLEG = new ArrayList<Complex>();
	
	/**
	 * Ratios of negative-sequence and zero-sequence magnitude to positive-sequence magnitude. They
	 * stay null until generateComplexForFirstHarmonics runs.
	 */
	private Double u2;
	private Double u0;
	
    private SnapshotHeader header; // current header
    private NSData snapshotData; // binary content of the snapshot
	/**
	 * Set from the header's sysType in the single-header paths. It drives label correction and the
	 * neutral test in buildValues, and the high-leg choice in generateComplexForFirstHarmonics.
	 */
	private Phase sysType;
    /**
     * True only in the multi-block path, where channels arrive interleaved as v1, i1, v2, i2 and
     * so on. False selects the voltages-then-currents order.
     */
    private boolean alternateMeasures;
	
	
	/**
	 * Holds one SteinmetzItem per decoded channel, in channel order, optionally followed by a
	 * synthesized "in" entry.
	 */
	private ArrayList<SteinmetzItem> values;
	
	
	/**
	 * Picks the decoding path from the instrument name. A null protocol, an empty name, or a name
	 * containing neither tested substring goes to the calibration-token parser. A name containing
	 * either substring goes to the formula-driven parser.
	 */
	public SnapshotSteinmetzDataSource(SnapshotHeader snapheader, NSData data, MetaProtocol currmetaprotocol) {
		Log.println(Log.ASSERT, getClass().getSimpleName(), "Instrument name: " + (currmetaprotocol == null ? null : currmetaprotocol.readName()));
		if (currmetaprotocol==null || currmetaprotocol.readName().isEmpty() || 
            (!currmetaprotocol.readName().contains("9022") && !currmetaprotocol.readName().contains("2303"))) {
			initWithHeader(snapheader, data, currmetaprotocol);
			return;
		}		
		
		initWithHeader(snapheader, data);
	}
	
	/**
	 * Pairs the i-th header with the i-th data block, one pair per phase. arrHeaders must not be
	 * empty, and arrDatablocks must hold at least as many entries as arrHeaders.
	 */
	public SnapshotSteinmetzDataSource(ArrayList<SnapshotHeaderAndDatablock> arrHeaders, ArrayList<NSData> arrDatablocks) {
		initWithHeaders(arrHeaders, arrDatablocks);
	}
	
	/**
	 * Turns each sample collection into a SteinmetzItem in the order given. It also collects the
	 * raw bin-1 value of every channel for the sequence computation. The phase argument controls
	 * only the high-leg block; the neutral test and the label correction use the sysType field.
	 */
	private void buildValues(ArrayList<SnapshotSamplingCollection> tempValues, Phase phase) {
		Complex neutralComplex = new Complex(0, 0);
		ArrayList<Complex> arrComplexValues = new ArrayList<Complex>();
		
		for (SnapshotSamplingCollection tempValue: tempValues) {
			ArrayList<Double> currSamples = tempValue.getSamples();
			double[] floatArray = new double[currSamples.size()];
			int index = 0;
			for (Double val:currSamples) {
				floatArray[index] = new Double(val);
				index = index + 1;
			}
			FFTAccelerate accelerate = new FFTAccelerate(floatArray);
			// Bin 1 is the component that completes exactly one cycle over the whole sample
			// window.
			Complex complex = accelerate.computeComplexNumberAtPosition(1);
			arrComplexValues.add(complex);
			// Example: a bin modulus of 1000 over 100 samples gives 1000 / 100 / 1.4142 ≈ 7.07.
			Double modulo = complex.modulus()/floatArray.length/Math.sqrt(2);
			// atan2 returns radians in (-π, π]. A zero bin gives 0.
			Double fase = Math.atan2(complex.getImaginaryUnit(), complex.getRealNumber());
			// solo per lo steinmetz diciamo
			SteinmetzItem si = new SteinmetzItem(Utils.correctedName(tempValue.getLabel(), sysType),modulo, fase);
			
			values.add(si);
			
			// These labels are compared case-sensitively, unlike the case-insensitive "in" search
			// below. A channel labelled "I1" would not contribute to the neutral.
			if (tempValue.getLabel().equals("i1")|| tempValue.getLabel().equals("i2") || tempValue.getLabel().equals("i3")) {
				// Each part is scaled like modulo above, so the neutral magnitude is on the same
				// scale as the other items. The value returned by add is not used, so the sum
				// depends on add updating neutralComplex itself.
				neutralComplex.add(new Complex(complex.getRealNumber()/floatArray.length/Math.sqrt(2),complex.getImaginaryUnit()/floatArray.length/Math.sqrt(2)));
			}
            
            // This block sits inside the per-channel loop, so it runs once for every channel. Each
            // pass appends three more entries to arrComplexValuesFor3PH4WHIGHLEG, and only indices
            // 0-2 are ever read. v2 and v3 must have at least as many samples as v1, or get(i)
            // throws.
            if (phase == Phase.PHASE_3ph4whighleg) {
                //calcolando v1_HighLeg, v2_HighLeg, v3_HighLeg che sono le tensioni da mostrare in forma d'onda nel sanpshot.
				ArrayList<Double> arrV1 = new ArrayList<Double>();
				ArrayList<Double> arrV2 = new ArrayList<Double>();
				ArrayList<Double> arrV3 = new ArrayList<Double>();
                
                // If a label repeats, the last collection with that label wins. A missing v1
                // leaves arrV1 empty, and the difference loop then runs zero times.
                for(SnapshotSamplingCollection tempCollection : tempValues) {
                    if(tempCollection.getLabel().equalsIgnoreCase("v1"))
                        arrV1 =  tempCollection.getSamples();
                    if(tempCollection.getLabel().equalsIgnoreCase("v2"))
                        arrV2 =  tempCollection.getSamples();
                    if(tempCollection.getLabel().equalsIgnoreCase("v3"))
                        arrV3 =  tempCollection.getSamples();
                }                
                ArrayList<Double> arrV12_highleg = new ArrayList<Double>();
                ArrayList<Double> arrV23_highleg = new ArrayList<Double>();
                ArrayList<Double> arrV31_highleg = new ArrayList<Double>();
                for (int i = 0; i < arrV1.size(); i ++) {
                    arrV12_highleg.add((arrV1.get(i) - (arrV2.get(i))));
                    arrV23_highleg.add((arrV2.get(i) - (arrV3.get(i))));
                    arrV31_highleg.add((arrV3.get(i) - (arrV1.get(i))));
                }
                // The labels v1, v2 and v3 are reused, but the samples are the differences v1−v2,
                // v2−v3 and v3−v1.
                SnapshotSamplingCollection c_v1highleg = new SnapshotSamplingCollection("v1");
                c_v1highleg.setSamples(arrV12_highleg);                
                SnapshotSamplingCollection c_v2highleg = new SnapshotSamplingCollection("v2");
                c_v2highleg.setSamples(arrV23_highleg);                
                SnapshotSamplingCollection c_v3highleg = new SnapshotSamplingCollection("v3");
                c_v3highleg.setSamples(arrV31_highleg);
                
                ArrayList<SnapshotSamplingCollection> arrForFFT_3ph4whighleg = new ArrayList<SnapshotSamplingCollection>();
                arrForFFT_3ph4whighleg.add(c_v1highleg); arrForFFT_3ph4whighleg.add(c_v2highleg); arrForFFT_3ph4whighleg.add(c_v3highleg);
                
                for(SnapshotSamplingCollection collection : arrForFFT_3ph4whighleg) {
                    ArrayList<Double>  currentSamples = collection.getSamples();
                    double[] floats = new double[currentSamples.size()];
                    
                    int idx = 0;
                    for (Double val : currentSamples) {
                        floats[idx] = new Double(val);
                        idx++;
                    }
                    
                    FFTAccelerate fftAccelerate = new FFTAccelerate(floats);
                    Complex cplx = fftAccelerate.computeComplexNumberAtPosition(1);
                    // These are scaled by 1/N/√2, while arrComplexValues keeps unscaled bins. All
                    // three high-leg voltages share that scale, so the ratios u2 and u0 are not
                    // affected.
                    arrComplexValuesFor3PH4WHIGHLEG.add(new Complex((cplx.getRealNumber() / floats.length) / Math.sqrt(2), (cplx.getImaginaryUnit() / floats.length)/ Math.sqrt(2)));
                }
			}
		}
		
		if (Utils.hasNeutral(sysType)) {
			// check if is present inside of the mesasuerd current
			int indexOfNeutralCurrent = -1;
			// The loop keeps the last matching index, but only whether it is negative matters
			// below.
			for (int i=0;i<tempValues.size();i++) {
				if (tempValues.get(i).getLabel().equalsIgnoreCase("in")) {
					indexOfNeutralCurrent = i;
				}
			}
			
			if (indexOfNeutralCurrent < 0) {
				// we need to add the neutral
				Double modulo = neutralComplex.modulus();
				Double fase = Math.atan2(neutralComplex.getImaginaryUnit(), neutralComplex.getRealNumber());
				
				// The name "in" is stored raw; it is not passed through Utils.correctedName.
				SteinmetzItem inItem = new SteinmetzItem("in",modulo, fase);						
				
				values.add(inItem);
			}
			
		}
		
		// The values are unscaled bin-1 values in the same order as tempValues, which is what the
		// size-based mapping expects.
		generateComplexForFirstHarmonics(arrComplexValues);
	}
	
	

	/**
	 * The list size picks the mapping. 2 means one voltage and one current. 5 means two of each,
	 * and the fifth entry is ignored. 6 or 7 means three of each, and the seventh is ignored. Any
	 * other size leaves the six phasor fields at zero. Without alternate measures the
	 * order must be all voltages first, then currents. Apart from the high-leg voltages, these are
	 * unscaled bin values.
	 */
	public void generateComplexForFirstHarmonics(ArrayList<Complex> arrComplexValues) {
		
		//SIMMETRICHE
		//calcolo u2, u0;
		Complex a = new Complex(-0.5,(Math.sqrt(3.0)/2));
		// a is the 120° rotation operator, and a2 = -0.5 − j√3/2 rotates by 240°.
		Complex a2 = Complex.multiply(a, a);
		v1H = new Complex(0,0);
		v2H = new Complex(0,0);
		v3H = new Complex(0,0);
		i1H = new Complex(0,0);
		i2H = new Complex(0,0);
		i3H = new Complex(0,0);
		if(arrComplexValues.size() == 2)
		{
			v1H = (Complex) arrComplexValues.get(0);
			i1H = (Complex) arrComplexValues.get(1);
			v2H = new Complex(0,0);
			i2H = new Complex(0,0);
			v3H = new Complex(0,0);
			i3H = new Complex(0,0);			
		}
		else if(arrComplexValues.size() == 5) {
			if(this.alternateMeasures)
			{
				v1H = (Complex) arrComplexValues.get(0);
				i1H = (Complex) arrComplexValues.get(1);
				v2H = (Complex) arrComplexValues.get(2);
				i2H = (Complex) arrComplexValues.get(3);
				v3H = new Complex(0,0);
				i3H = new Complex(0,0);	
			}
			else
			{
				v1H = (Complex) arrComplexValues.get(0);
				v2H = (Complex) arrComplexValues.get(1);
				i1H = (Complex) arrComplexValues.get(2);
				i2H = (Complex) arrComplexValues.get(3);
				v3H = new Complex(0,0);
				i3H = new Complex(0,0);		
			}
		}
		else if(arrComplexValues.size() == 6 || arrComplexValues.size() == 7) {
			if(this.alternateMeasures)
			{
				//L'ordine del vettore NPEV1H,NPEI1H,NPEV2H,NPEI2H,NPEV3H,NPEI3H
				v1H = (Complex) arrComplexValues.get(0);
				i1H = (Complex) arrComplexValues.get(1);
				v2H = (Complex) arrComplexValues.get(2);
				i2H = (Complex) arrComplexValues.get(3);
				v3H = (Complex) arrComplexValues.get(4);
				i3H = (Complex) arrComplexValues.get(5);
			}
			else
			{
                // This needs buildValues to have been called with the high-leg phase. If it was
                // not, the list is empty and get(0) throws IndexOutOfBoundsException.
                if (this.sysType == Phase.PHASE_3ph4whighleg) {
                    v1H = (Complex) arrComplexValuesFor3PH4WHIGHLEG.get(0);
					v2H = (Complex) arrComplexValuesFor3PH4WHIGHLEG.get(1);
					v3H = (Complex) arrComplexValuesFor3PH4WHIGHLEG.get(2);
                }
                else {
                    v1H = (Complex) arrComplexValues.get(0);
					v2H = (Complex) arrComplexValues.get(1);
					v3H = (Complex) arrComplexValues.get(2);
                }
				i1H = (Complex) arrComplexValues.get(3);
				i2H = (Complex) arrComplexValues.get(4);
				i3H = (Complex) arrComplexValues.get(5);
			}
		}
		
		// Positive sequence, (v1 + a·v2 + a²·v3)/3. Example: a balanced set 1∠0°, 1∠−120°, 1∠120°
		// gives a·v2 = 1∠0° and a²·v3 = 1∠0°, so vd1 = 1∠0°.
		Complex vd = new Complex(0,0);
		vd.add(v1H);
		vd.add(Complex.multiply(v2H, a));
		vd.add(Complex.multiply(v3H, a2));
		Complex vd1 = new Complex(vd.getRealNumber()/3, vd.getImaginaryUnit()/3);
		
		
		// Negative sequence, (v1 + a²·v2 + a·v3)/3. For the same balanced set the terms are 1∠0°,
		// 1∠120° and 1∠240°, which add to 0, so u2 = 0.
		Complex vi = new Complex(0,0);
		vi.add(v1H);
		vi.add(Complex.multiply(v2H, a2));
		vi.add(Complex.multiply(v3H, a));
		Complex vi1 = new Complex(vi.getRealNumber()/3, vi.getImaginaryUnit()/3);
		
		// Zero sequence is the plain average. It is also 0 for a balanced set, so u0 = 0.
		Complex vo = new Complex(0,0);
		vo.add(v1H);
		vo.add(v2H);
		vo.add(v3H);
		Complex vo1 = new Complex(vo.getRealNumber()/3, vo.getImaginaryUnit()/3);
		
		// A zero positive sequence, for example when no voltage phasor was assigned, yields 0
		// instead of dividing by zero.
		u2 = vd1.modulus() == 0 ? 0d: vi1.modulus()/vd1.modulus();
		u0 = vd1.modulus() == 0 ? 0d: vo1.modulus()/vd1.modulus();
	}
	
	/**
	 * Formula-driven parser. The header's data structure lists the channels in the order they
	 * appear in the block. Each channel with a positive length takes pointsForEachChannel two-byte
	 * words.
	 */
	private SnapshotSteinmetzDataSource initWithHeader(SnapshotHeader snapheader, NSData data) {
        alternateMeasures = false;
		// per ogni sample devo
		this.sysType = Phase.decidePhase(snapheader.getSysType());

		this.header = snapheader;
        this.snapshotData = data;
		
		byte[] bytes = this.snapshotData.getBytes();
		// pos carries over from one channel to the next, so the channels must sit back to back.
		// Entries with length 0 take no bytes.
		int pos=0;
		new BinaryFile();
		// values temporanei dove per ogni canale ho tutti i dati che mi servono
		ArrayList<SnapshotSamplingCollection> tempValues = new ArrayList<SnapshotSamplingCollection>();

		values = new ArrayList<SteinmetzItem>();		
		
		for (HashMap<String, Object> currDataStructure: header.getDataStructure()) {
			
			if ((Integer)currDataStructure.get("length") > 0) {
				// siamo sicuri che per il canale che stiamo analizzando
				// ci serve un valore
				//  per il canale corrente generiamo un oggetto che user√† per calcolare
				
				SnapshotSamplingCollection collection = new SnapshotSamplingCollection(currDataStructure.get("name").toString());
					
				for (int j=0;j<header.getPointsForEachChannel();j++) {
					byte[] dataTemp = new byte[2];
					int index = 0;
					// current is the index of the second byte of the word starting at pos.
					int current = pos+2-1;
					for (int ii=pos;ii<=current;ii++) {
						dataTemp[index] = bytes[ii];
						index++;
					}
	
					Integer val = Utils.complementoDueWord(BinaryFile.word(dataTemp));
					//passo alla prossima locazione di memoria
					pos = current + 1;
					
					// controllo ora se ho qualche formula
					String formula = currDataStructure.get("formula").toString();
					// The "formula" key must be present: toString on a missing value throws
					// NullPointerException.
					if (!formula.equals("")) {
						//we got a formula
						String estratto = Utils.extractArgument(formula);
						// The token's value must be an Integer, or the cast throws
						// ClassCastException.
						int ritrova = (Integer)snapheader.tokenByID(estratto, snapheader.getParsedHeader()).getValue();
	
						// If extractArgument yields k for the formula [k]*0.5, this pattern
						// removes "[k]" and leaves "*0.5".
						String trimma = ("\\["+estratto+"\\]");
						String operazione = formula.replaceAll(trimma,"");
						
						// Example: token value 5 with operation "*0.5" evaluates "5*0.5" to 2.5,
						// so a count of 100 becomes 250. An empty operation evaluates just "5".
						if (isArithmeticExpression(operazione)) {
							try	{
								// The result is converted to a double, so the expression must evaluate
								// to a number.
								Double result = ((Number)interpreter.eval(String.valueOf(ritrova)+operazione)).doubleValue();						
								collection.addSample(val * result);
							} catch (EvalError e) {
								Log.e(getClass().getName(), Log.getStackTraceString(e));
							}
						} else {
							Log.e(getClass().getName(), "Unsupported formula: " + formula);
						}
					} else {
						collection.addSample(val.doubleValue());
					}
					
				}
				tempValues.add(collection);
			}
		}
		
		// The phase passed here comes from getPhaseSelected, while sysType comes from getSysType.
		buildValues(tempValues, snapheader.getPhaseSelected());
		
		return this;
	}
	
	/**
	 * Accepts only digits, e, E, arithmetic operators, parentheses, dots and whitespace, so no
	 * identifiers or method calls reach the interpreter. The empty string matches.
	 */
	private static boolean isArithmeticExpression(String expression) {
		return expression != null && expression.matches("[0-9eE+\\-*/().\\s]*");
	}
	
	private SnapshotSteinmetzDataSource initWithHeaders(ArrayList<SnapshotHeaderAndDatablock> arrHeaders, ArrayList<NSData> arrDatablocks) {
        new BinaryFile();
        alternateMeasures = true;
        
        values = new ArrayList<SteinmetzItem>();
		ArrayList<SnapshotSamplingCollection> tempValues = new ArrayList<SnapshotSamplingCollection>();
        
        SnapshotHeaderAndDatablock firstHeader = arrHeaders.get(0); // questo prendiamo per farci dici ltutt
        int pointsForEachChannel = firstHeader.getPointsForEachChannel();
        int numberOfPhases = arrHeaders.size();
        
        // Each phase adds its voltage and then its current, giving v1, i1, v2, i2, v3, i3. One
        // header yields 2 entries and three headers yield 6, matching the alternateMeasures
        // mapping.
        for(int phaseIndex = 0; phaseIndex < numberOfPhases; phaseIndex ++) {
            byte[] bytesis = arrDatablocks.get(phaseIndex).getBytes();
            
            // devo controllare qual'e l'header (e il relativo samplingblock realtivo alla fase: phaseIndex)
            SnapshotHeaderAndDatablock currHeader = arrHeaders.get(phaseIndex);
            // controllo eventuali formule o altro
            Double formulaResultV = evaluateFormula(currHeader.getCalibrationVFormula(), currHeader.getCalibrationV());
            Double formulaResultI = evaluateFormula(currHeader.getCalibrationIFormula(), currHeader.getCalibrationI());
            
            SnapshotSamplingCollection collectionV = new SnapshotSamplingCollection(String.format("v%d", phaseIndex + 1));
            int pos = firstHeader.getDataOffsetForV(); // qui ci siamo per sicuro
            
            for (int j=0;j<pointsForEachChannel;j++) {
                
                byte[] dataTemp = new byte[2];
                int index = 0;
                int current = pos+2-1;
                for (int ii=pos;ii<=current;ii++) {
                    dataTemp[index] = bytesis[ii];
                    index++;
                }
                
                Integer val = Utils.complementoDueWord(BinaryFile.word(dataTemp));
                //passo alla prossima locazione di memoria
                pos = current + 1;
                if(formulaResultV != null)
                    collectionV.addSample((double)val * formulaResultV);
                else
                    collectionV.addSample(val.doubleValue());
            }
            tempValues.add(collectionV);
            
            SnapshotSamplingCollection collectionI = new SnapshotSamplingCollection(String.format("i%d", phaseIndex + 1));
            pos = firstHeader.getDataOffsetForI();
            for (int j=0;j<pointsForEachChannel;j++) {
                
                byte[] dataTemp = new byte[2];
                int index = 0;
                int current = pos+2-1;
                for (int ii=pos;ii<=current;ii++) {
                    dataTemp[index] = bytesis[ii];
                    index++;
                }
                
                Integer val = Utils.complementoDueWord(BinaryFile.word(dataTemp));
                //passo alla prossima locazione di memoria
                pos = current + 1;
                if(formulaResultI != null)
                    collectionI.addSample((double)val * formulaResultI);
                else
                    collectionI.addSample(val.doubleValue());
            }
            tempValues.add(collectionI);
        }
                            
        buildValues(tempValues, firstHeader.getPhaseSelected());
		
		return this;
	}
	
	/**
	 * Calibration-token parser. Channels are read in the fixed order v1, v2, v3, vnpe, i1, i2, i3,
	 * in, and each one only when its enabled flag is positive. pos advances only over enabled
	 * channels, so disabled channels take no bytes in the block.
	 */
	private SnapshotSteinmetzDataSource initWithHeader(SnapshotHeader header, NSData dataBlocks, MetaProtocol metaProtocol) {
		SnapshotSteinmetzDataSource source = this;
		
		if (header!=null) {
            alternateMeasures = false;
			values = new ArrayList<SteinmetzItem>();

			this.header = header;
			this.sysType = Phase.decidePhase(header.getSysType());
			int numSamples = header.getPointsForEachChannel();
			int numberOfPhases = Utils.numberOfPhasesForElectricalSystemType(this.header.getPhaseSelected());
			
			int tvRatioFactor = 1;
			if (metaProtocol != null && metaProtocol.hasCapability(InstrumentConnector.CAPABILITY_SHOULDPROCESSVALUES_USING_TVRATIO)) {
				tvRatioFactor = header.getTvRatio();
			}
			
			// ora iniziamo a costruire una struct tempValues
			
			byte[] dataBlock = dataBlocks.getBytes();
			ArrayList<Double> arrV1 = new ArrayList<Double>();
			ArrayList<Double> arrV2 = new ArrayList<Double>();
			ArrayList<Double> arrV3 = new ArrayList<Double>();
			ArrayList<Double> arrVNPE = new ArrayList<Double>();
			ArrayList<Double> arrI1 = new ArrayList<Double>();
			ArrayList<Double> arrI2 = new ArrayList<Double>();
			ArrayList<Double> arrI3 = new ArrayList<Double>();
			ArrayList<Double> arrIn = new ArrayList<Double>();
			Double currentValue;
			Integer val;
			
			int pos=0;
			if (this.header.tokenForPath("voltagechannelsenabled.v1").getIntValue() > 0) {
				
				// parse arrV1
				for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
					// word_le decodes the two bytes from pos to pos+1.
					val = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
					// The value is count × tvRatioFactor × calibration × 0.000001. Count 1000,
					// ratio 1 and calibration 250000 give 250. tvRatioFactor multiplies the
					// voltages only, and is 1 unless the protocol has the capability.
					currentValue = val*tvRatioFactor*this.header.tokenForPath("calibrationfactorvoltage1n").getLongValue()*0.000001;
					arrV1.add(currentValue);
					pos += 2;
				}
			}
					
			// ahsa dovremmo fare lo stesso per v2
			if (this.header.tokenForPath("voltagechannelsenabled.v2").getIntValue() > 0) {
				
				// parse arrV2
				for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
					val = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
					currentValue = val*tvRatioFactor*this.header.tokenForPath("calibrationfactorvoltage2n").getLongValue()*0.000001;
					arrV2.add(currentValue);
					pos += 2;
				}
			}
			
			if (this.header.tokenForPath("voltagechannelsenabled.v3").getIntValue() > 0) {
				
				// parse arrV3
				for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
					val = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
					currentValue = val*tvRatioFactor*this.header.tokenForPath("calibrationfactorvoltage3n").getLongValue()*0.000001;
					arrV3.add(currentValue);
					pos += 2;
				}
			}
			
			// paser NPE
			if (this.header.tokenForPath("voltagechannelsenabled.vnpe").getIntValue() > 0) {
				
				// parse arrVNPE
				for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
					val = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
					currentValue = val*tvRatioFactor*this.header.tokenForPath("calibrationfactorvoltagenpe").getLongValue()*0.000001;
					arrVNPE.add(currentValue);
					pos += 2;
				}
			}
			
			// in ordine pure parse arr current
			if (this.header.tokenForPath("currentchannelsenabled.i1").getIntValue() > 0) {
				// parse arrI1
				for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
					val = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
					// Currents use count × calibration × 0.000001 with no ratio. Example: count
					// 200 with calibration 50000 gives 10.
					currentValue = val*this.header.tokenForPath("calibrationfactorcurrent1n").getLongValue()*0.000001;
					arrI1.add(currentValue);
					pos += 2;
				}
			}
	
			if (this.header.tokenForPath("currentchannelsenabled.i2").getIntValue() > 0) {
				// parse arrI2
				for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
					val = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
					currentValue = val*this.header.tokenForPath("calibrationfactorcurrent2n").getLongValue()*0.000001;
					arrI2.add(currentValue);
					pos += 2;
				}
			}
			
			if (this.header.tokenForPath("currentchannelsenabled.i3").getIntValue() > 0) {
				// parse arrI3
				for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
					val = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
					currentValue = val*this.header.tokenForPath("calibrationfactorcurrent3n").getLongValue()*0.000001;
					arrI3.add(currentValue);
					pos += 2;
				}
			}
	
			if (this.header.tokenForPath("currentchannelsenabled.in").getIntValue() > 0) {
				// parse arrIn
				for (int i = 0; i < this.header.getPointsForEachChannel(); i++) {
					val = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(dataBlock, pos, pos+2)));
					currentValue = val*this.header.tokenForPath("calibrationfactorcurrentnpe").getLongValue()*0.000001;
					arrIn.add(currentValue);
					pos += 2;
				}
			}
			
			ArrayList<Double> arrV12 = new ArrayList<Double>();
			ArrayList<Double> arrV23 = new ArrayList<Double>();
			ArrayList<Double> arrV31 = new ArrayList<Double>();
			
			// Line-to-line conversion reads numSamples values from each of v1, v2 and v3, so all
			// three voltage channels must be enabled and hold that many points.
			if (Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_3ph3w) {
				for (int i = 0; i < numSamples; i ++) {
					arrV12.add((arrV1.get(i) - (arrV2.get(i))));
					arrV23.add((arrV2.get(i) - (arrV3.get(i))));
					arrV31.add((arrV3.get(i) - (arrV1.get(i))));
				}
			}
			
			ArrayList<SnapshotSamplingCollection> tempValues = new ArrayList<SnapshotSamplingCollection>();
			
			if (arrV1.size() > 0) {
				SnapshotSamplingCollection collection = new SnapshotSamplingCollection("v1");
                // For 3ph3w the collection labelled v1 holds v1−v2. v2 and v3 likewise hold v2−v3
                // and v3−v1.
                collection.setSamples((Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_3ph3w) ? arrV12 : arrV1);
				tempValues.add(collection);
			}
			
			if (arrV2.size() > 0) {
				SnapshotSamplingCollection collection = new SnapshotSamplingCollection("v2");
                collection.setSamples((Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_3ph3w) ? arrV23 : arrV2);
				tempValues.add(collection);
			}
			
			if (arrV3.size() > 0) {
				SnapshotSamplingCollection collection = new SnapshotSamplingCollection("v3");
                collection.setSamples((Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_3ph3w) ? arrV31 : arrV3);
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
			
			// sysType is passed as the phase, so buildValues and generateComplexForFirstHarmonics
			// make the same high-leg choice on this path.
			buildValues(tempValues, sysType);
		} else {
			// With a null header no field is set and the method returns null.
			source = null;
		}
		
		return source;
	}
	

	/**
	 * Returns the field itself, so changes made by a caller affect what entryWithName searches. It
	 * is null if no init path set it.
	 */
	public ArrayList<SteinmetzItem> getValues() {
		return values;
	}
	
	
	/**
	 * Linear search with an exact, case-sensitive name match. Returns the first match, or null
	 * when none matches.
	 */
	public SteinmetzItem entryWithName(String name) {
		for (SteinmetzItem item: this.getValues()) {
			if (item.getName().equals(name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Set by generateComplexForFirstHarmonics. For a 3ph4w high-leg system in non-alternate mode
	 * it is the scaled v1−v2 phasor, not the raw v1 bin.
	 */
	public Complex getV1H() {
		return v1H;
	}

	public Complex getV2H() {
		return v2H;
	}

	public Complex getV3H() {
		return v3H;
	}

	public Complex getI1H() {
		return i1H;
	}

	public Complex getI3H() {
		return i3H;
	}

	public Complex getI2H() {
		return i2H;
	}

	

	/**
	 * Zero when the positive sequence is zero; null before any computation.
	 */
	public Double getU2() {
		return u2;
	}

	public Double getU0() {
		return u0;
	}
	
	/**
	 * The multi-block path never sets header, so there it stays null.
	 */
	public SnapshotHeader getHeader() {
		
		return header;
	}

	

}
