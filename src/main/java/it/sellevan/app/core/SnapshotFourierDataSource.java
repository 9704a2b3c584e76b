/*
 * Turns one electrical snapshot into per-harmonic voltage and current magnitudes, stored in
 * `values` for lookup by series name through `dataForVariable`. There are three ways in.
 * Already-parsed measure groups are copied across after rounding. A single header plus a byte
 * block is decoded either from the header's data-structure records or from its channel-enable
 * tokens, chosen by the instrument name. A list of header/datablock pairs is decoded with one
 * block per phase. The byte paths turn 16-bit words into scaled samples and run each channel
 * through `FFTAccelerate`, keeping the first half of the positions. `processPhase` then appends a
 * signed voltage list and a current list per phase. `numberOfHarmonics` is shared state and must
 * be set before `processPhase` runs, because its loop reads that field.
 */
package it.sellevan.app.core;

import android.util.Log;

import bsh.EvalError;

import it.sellevan.app.instruments.InstrumentConnector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.xmlvm.iphone.NSData;

/**
 * Extends GenericDataSource. `interpreter` and `evaluateFormula` are used below but not declared
 * here, so they come from GenericDataSource or one of its ancestors.
 */
public class SnapshotFourierDataSource extends GenericDataSource {

	/**
	 * The outer list holds one inner list per output series. Each inner list holds one map per
	 * harmonic, with the label under "name" and the magnitude under "value1". For each phase the
	 * voltage list is added before its current list, and any neutral list comes last.
	 */
	public ArrayList<ArrayList<HashMap<String, Object>>> values;
	/**
	 * Set only on the single-header paths. The multi-header constructor leaves it null.
	 */
	private SnapshotHeader header;
	/**
	 * Holds half the samples per channel on the FFT paths, or the count of voltage harmonics found
	 * on the measure-group path. `processPhase` loops up to this value, so every complex list
	 * passed to it must have at least this many entries.
	 */
	private int numberOfHarmonics;
	/**
	 * Assigned only by the two-argument `initWithHeader`.
	 */
	private NSData snapshotData;
	/**
	 * Create a new Fourier data source
	 * @param header
	 * @param snapData
	 */
	public SnapshotFourierDataSource(SnapshotHeader header, NSData snapData, MetaProtocol metaProtocol) {
        // Logs at ASSERT priority so the instrument name appears whatever the log level. A null
        // protocol is logged as "null".
        Log.println(Log.ASSERT, this.getClass().getSimpleName(), "Instrument name: "+(metaProtocol != null ? metaProtocol.readName() : null));
        // The data-structure walk is used only when the name contains "9022" or "2303", for
        // example a name like "X-9022". Every other case, including a null protocol or an empty
        // name, goes to the token-driven decoder, which also reads the TV-ratio capability from
        // the protocol.
        if(metaProtocol == null || metaProtocol.readName().isEmpty() || !(metaProtocol.readName().contains("9022") || metaProtocol.readName().contains("2303"))) {
            initWithHeader(header, snapData, metaProtocol);
        }
        else {
            initWithHeader(header, snapData);
        }
	}
	
	public SnapshotFourierDataSource(NSData snapData, Phase electricalSystem, MetaProtocol metaProtocol) {
		
		// Prelevo il tipo di dati (DataType) della struttura SNAPSHOTFOURIER
		short dataType = electricalSystem.getDataType();
		// A negative data type means the phase has no known structure. Failing here stops
		// `VerifyHeader.readDataStructureName` from being called with it. `metaProtocol` must be
		// non-null on this path because it is dereferenced on the next line.
		if(dataType < 0) { // Crash!!! \-(X_X)-/ 
			throw new AssertionError(String.format("SnapshotFourierDataSource crash perche' non ho il sistema elettrico %s", electricalSystem.toValue()));
		}		
		
		JSONArray structureFourier = metaProtocol.getDataStructure(VerifyHeader.readDataStructureName(dataType));
		
		// Only the group values are used, so the integer keys of the map returned by
		// `buildCollection` do not matter. Voltages are collected before currents because the
		// outer loop runs over "v" first and then "i".
		HashMap<Integer, VerifyTestMeasureGroup> valori = VerifyTestCollection.buildCollection(snapData.getBytes(), structureFourier, dataType, null);
		Collection<VerifyTestMeasureGroup> listaDiMisure = valori.values();
		
		ArrayList<Double> arrV = new ArrayList<Double>();
		ArrayList<Double> arrI = new ArrayList<Double>();
		
		String[] tipiGrandezze;
		tipiGrandezze = new String[] {"v", "i"};
		for(String grandezza : tipiGrandezze) {
			// Al massimo 50 armoniche; ci si ferma alla prima mancante
			for(int armonica = 0; armonica < 50; armonica++) {
				// leftPad aggiugne il numero di caratteri = '0' indicati, in questo caso '2'
				String indiceArmonica = StringUtils.leftPad(String.valueOf(armonica),2, '0');
				// Builds prefixes such as "v1h00" or "i1h07". For harmonic 7, `leftPad` turns "7"
				// into "07". For harmonic 12, "12" is already two characters and stays unchanged.
				String prefix = String.format("%s1h%s", grandezza, indiceArmonica);
				VerifyTestMeasureGroup measureGroup = groupByPrefix(prefix, listaDiMisure);
				if(measureGroup == null) {
					// Stops at the first gap. If groups exist for harmonics 0 to 3 and 5, only 0
					// to 3 are kept.
					break;
				}
                Double value = formattedFloatForMeasureGroup(measureGroup);
				
				if(grandezza.equals("v")) {
					arrV.add(value);
				}
				else {
					arrI.add(value);
				}
			}
		}
		// The harmonic count comes from the voltage list alone. The loop below reads `arrI` at the
		// same indexes, so there must be at least as many current harmonics as voltage harmonics.
		int numeroDiCampioni = arrV.size();
		this.numberOfHarmonics = numeroDiCampioni;
		ArrayList<HashMap<String, Object>> period_voltage = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> period_current = new ArrayList<HashMap<String, Object>>();
		for(int i = 0; i < numeroDiCampioni; i++) {
			HashMap<String, Object> voltage = new HashMap<String, Object>();
			voltage.put("name", "v1");
			voltage.put("value1", arrV.get(i));
			period_voltage.add(voltage);
			HashMap<String, Object> current = new HashMap<String, Object>();
			current.put("name", "i1");
			current.put("value1", arrI.get(i));
			period_current.add(current);
		}
		// Only one phase is produced here, as a "v1" list followed by an "i1" list. Values are
		// stored as rounded, with no sign correction and no divisor.
		values = new ArrayList<ArrayList<HashMap<String, Object>>>();
		values.add(period_voltage);
		values.add(period_current);
	}
	
	/**
	 * Rounds the group's value by formatting it with the outcome's decimal count and parsing it
	 * back. With 2 decimals, "%%.%df" becomes "%.2f", so 3.14159 gives "3.14" and then 3.14. With
	 * no additional item the format is "%.0f", so 3.6 becomes 4.0.
	 */
	private Double formattedFloatForMeasureGroup(VerifyTestMeasureGroup measureGroup) {
		VerifyTestItem additionalVerifyItem = measureGroup.getVerifyAdditional();

		int numDecimals = 0;
		if(additionalVerifyItem != null) {
			Outcome outcome = additionalVerifyItem.getOutcome();
			numDecimals = outcome.getNumDecimals();
		}
		String segno = "";
		String formattazioneNumero = "";
		String formatString = "%%.%df";
		formattazioneNumero = String.format(formatString, numDecimals);

		// `Locale.ENGLISH` forces a dot as the decimal separator. A comma from another locale
		// would make `Double.valueOf` throw.
		String valore = String.format(Locale.ENGLISH, formattazioneNumero, measureGroup.getVerifyValue().getValue());
		String stringaCompleta = segno+valore;
		
		Double value = Double.valueOf(stringaCompleta);
		return value;
	}
	
	/**
	 * Linear scan that needs an exact, case-sensitive prefix match and returns the first group
	 * found. It returns null when nothing matches, which the caller treats as the end of the
	 * harmonics.
	 */
	private VerifyTestMeasureGroup groupByPrefix(String prefix, Collection<VerifyTestMeasureGroup> listaDiMisure) {
		for (VerifyTestMeasureGroup verifyTestMeasureGroup : listaDiMisure) {
			if(verifyTestMeasureGroup.getPrefix().equals(prefix)) {
				return verifyTestMeasureGroup;
			}
		}
		return null;
	}
	
	/**
	 * Costruisce tramite file header e dati.
	 * 1. Cerca il file delle intestazioni 
	 * 2. Controlla i formati contenuti nelle intestazioni 
	 * 3. Tramite i file binari riempie un'array usando i dati grezzi
	 * @param headers
	 * @param snapData
	 */
	public SnapshotFourierDataSource(ArrayList<SnapshotHeaderAndDatablock> headers, ArrayList<NSData> snapData) {
		// All decoding is delegated. `header` and `snapshotData` stay unset on this path.
		this.initWithHeaders(headers, snapData);		
	}
	
	/**
	 * Returns the complex list of the first entry whose "name" equals `measureName`, or null if no
	 * channel had that label. Callers use a null result to skip a phase.
	 */
	private ArrayList<Complex> complexValuesForMeasureName(String measureName, ArrayList<HashMap<String,Object>> completeSet){
		ArrayList<Complex> selectedSet = null;
		for (HashMap<String,Object> measureValues : completeSet) {
			if(measureValues.get("name").equals(measureName)){
				selectedSet = (ArrayList<Complex>) measureValues.get("complessi");
				break;
			}
		}
		return selectedSet;
	}
	
	/**
	 * One output map per sampling collection, kept in input order. Each map holds the label and
	 * the complex values at positions 0 to `numberOfHarmonics`-1. For example, 256 samples with
	 * 128 harmonics gives positions 0 to 127.
	 */
	private ArrayList<HashMap<String,Object>> buildComplexValues( ArrayList<SnapshotSamplingCollection> tempValues, int numberOfHarmonics ){
		ArrayList<HashMap<String,Object>> completeSet = new ArrayList<HashMap<String,Object>>();
		
		for (SnapshotSamplingCollection samplingData : tempValues) {
			ArrayList<Double> samples = samplingData.getSamples();
			// The samples are copied into a primitive array for `FFTAccelerate`. A null sample in
			// the list would fail while unboxing.
			double[] floatArray = new double[samples.size()];
			for (int k=0; k < samples.size(); k++) {
				floatArray[k] = samples.get(k);
			}

			ArrayList<Complex> complexNumbers = new ArrayList<Complex>();

			FFTAccelerate fftAccel = new FFTAccelerate(floatArray);
			for(int i=0; i<numberOfHarmonics; i++){
				
				Complex complex = fftAccel.computeComplexNumberAtPosition(i);
				complexNumbers.add(complex);
			}	
			HashMap<String,Object> measureValues = new HashMap<String,Object>();
			measureValues.put("name", samplingData.getLabel());
			measureValues.put("complessi", complexNumbers);
			completeSet.add(measureValues);
		}
		return completeSet;
	}
 
	/**
	 * Byte layout follows the order of the records in `header.getDataStructure()`. Each record
	 * with a positive length takes `getPointsForEachChannel` consecutive 2-byte words, starting at
	 * offset 0. With 128 points, the first such channel reads bytes 0 to 255 and the second reads
	 * 256 to 511.
	 */
	private SnapshotFourierDataSource initWithHeader(SnapshotHeader header, NSData snapData) {
		this.header = header;
		snapshotData = snapData;
		ArrayList<SnapshotSamplingCollection> tempValues = new ArrayList<SnapshotSamplingCollection>();
		byte[] snapDataBytes = snapshotData.getBytes();
		new BinaryFile();
		
		// `values` is reset before `processPhase` appends to it, so a second call does not mix in
		// earlier series.
		values = new ArrayList<ArrayList<HashMap<String, Object>>>();
		int pos = 0;
		for(HashMap<String, Object> record : header.getDataStructure()) {
			//dimensione 0 è di default quindi quelle 0 non le calcolo.
			if((Integer) record.get("length") > 0) {
				// The record name becomes the channel label. Only the labels v1 to v3 and i1 to i3
				// are looked up later.
				String nomeGrandezza = record.get("name").toString();
				SnapshotSamplingCollection valori = new SnapshotSamplingCollection(nomeGrandezza);
				
				//Legge 2 byte per ogni punto.
				for(int j = 0; j < this.header.getPointsForEachChannel(); j++){
					// Records with length 0 consume no bytes, so skipping them keeps later
					// channels aligned.
					byte[] dataTemp = new byte[2];
					int index = 0;
					
					int current = pos+2-1;
					for(int k = pos; k<=current; k++) {	
						//indice dell'array da 0 a 1 | 0, 1					
						//indice del dato originale
						//k=2 -> datatemp[0]=dati[2]
						//k=3 -> datatemp[1]=dati[3]
						dataTemp[index] = snapDataBytes[k];
						index ++;
					}
					// Moves past the two bytes just copied. `pos` carries over from one record to
					// the next.
					pos = current + 1;
					Integer val = BinaryFile.word(dataTemp) ;
					
					// Raw words go through `Utils.complementoDueWord` before any scaling is
					// applied.
					val = Utils.complementoDueWord(val);
					
					// The formula is read and evaluated again for every sample. An empty string
					// means the record has no formula.
					String formula = record.get("formula").toString();	
					
					//se formula alternativa
					if(!formula.equals("") ){
						//TODO improve performances
						//Ottengo il valore della formula originale [ID1], estraggo l'ID1
						String estratto = Utils.extractArgument(formula);
						//ottengo i valori dell'id1
						int ritrova = (Integer) header.tokenByID(estratto, header.getParsedHeader()).getValue() ;
						//L'id viene eliminato dalla formula originale
						String trimma = "\\["+estratto+"\\]";
						// Removes the bracketed id and keeps the rest of the expression. For
						// example, if the id returned is ID1 and the formula is "[ID1]*0.5", the
						// result is "*0.5". With a token value of 5, the expression "5*0.5"
						// evaluates to 2.5 and each sample is multiplied by 2.5. The token value
						// must be an Integer because of the cast above.
						String operazione = record.get("formula").toString().replaceAll(trimma, "");
						try {
							//svolgo il calcolo e aggiungo tutto all'array
							Double result = ((Number) interpreter.eval(String.valueOf(ritrova)+operazione)).doubleValue();					
							// The interpreter result must be a Number. If evaluation raises
							// EvalError, the catch below keeps the unscaled sample so the channel
							// still gets its full point count.
							Double formulaVal = val * result ;
							valori.addSample(formulaVal);							
						} catch (EvalError e) {							
							Log.e (this.getClass().getName(), Log.getStackTraceString(e));
							valori.addSample(val.doubleValue());
						}
					}
					//non c'è una formula alternativa, quindi inserisco il valore letto.
					else{							
						valori.addSample(val.doubleValue());
					}
				
				}
				tempValues.add(valori);
			}
		}	
		
		// Keeps the first half of the FFT positions. For example, 256 points per channel gives 128
		// harmonics.
		int samplesCount = header.getPointsForEachChannel();
        numberOfHarmonics = samplesCount / 2;
        ArrayList<HashMap<String, Object>> completeComplexValues = buildComplexValues(tempValues, numberOfHarmonics);
        
        ArrayList<Complex> complex_v1 = complexValuesForMeasureName("v1", completeComplexValues);
        ArrayList<Complex> complex_v2 = complexValuesForMeasureName("v2", completeComplexValues);
        ArrayList<Complex> complex_v3 = complexValuesForMeasureName("v3", completeComplexValues);
        
        ArrayList<Complex> complex_i1 = complexValuesForMeasureName("i1", completeComplexValues);
        ArrayList<Complex> complex_i2 = complexValuesForMeasureName("i2", completeComplexValues);
        ArrayList<Complex> complex_i3 = complexValuesForMeasureName("i3", completeComplexValues);
        
        // A voltage channel without a matching current channel would fail inside
        // `signOfAmplitudesWithTensions`, which reads `arrayI.get(1)`. Each vN label therefore
        // needs an iN label.
        if(complex_v1 != null) {
            processPhase(1, 1, samplesCount,complex_v1,complex_i1, this.header.getPhaseSelected());
        }
        
        if(complex_v2 != null) {
            processPhase(2, 2, samplesCount,complex_v2,complex_i2, this.header.getPhaseSelected());
        }
        
        if(complex_v3 != null) {
            processPhase(3, 3, samplesCount,complex_v3,complex_i3, this.header.getPhaseSelected());
        }
			
		return this;
	}

	
	
    
    /**
     * Returns +1 or -1 for each harmonic. Outside PHASE_3ph the sign comes from the real part of V
     * times conj(I). With V = 3+4i and I = 1+2i, that is 3*1 + 4*2 = 11, so +1. For PHASE_3ph it
     * uses Re(V)*Im(I) - Im(V)*Re(I), which is the negative of the imaginary part of that product.
     */
    private ArrayList<Integer> signOfAmplitudesWithTensions(ArrayList<Complex> arrayV, ArrayList<Complex> arrayI, Phase sysType) {
    	ArrayList<Integer> signs = new ArrayList<Integer>();
    	// Harmonic 1 is the reference, so each list needs at least two entries.
    	Double modV1 = arrayV.get(1).modulus();
		Double modI1 = arrayI.get(1).modulus();
    	for(int i=0; i<arrayV.size(); i++){
			// Prodotto scalare per ogni i-esima armonica
			Complex complexv = arrayV.get(i);
			Complex complexi = arrayI.get(i);
			Complex scalarComplex = Complex.multiply(complexv, complexi.coniugated());			
			Double scalarFloat = scalarComplex.getRealNumber();
			if(sysType == Phase.PHASE_3ph) {
				// FORMULA TRIANGOLO -> UCx * IUx - IUx * UCx | dove UCx e' la parte costante o reale del complesso della tensione, ICx quella della corrente
				scalarFloat = complexv.getRealNumber() * complexi.getImaginaryUnit() - complexv.getImaginaryUnit() * complexi.getRealNumber();
				// Uc = Tensione Complesso
				// Ic = Corrente Complesso
				// Ui = Unita' Immaginaria
			}
			
			Integer segno  = (int) Math.signum(scalarFloat);
			Double modVx = complexv.modulus();	
			Double modIx = complexi.modulus();
			// Se l'ampiezza della Fourier e' <= 0.5% di quella della fondamentale allora forza il segno a positivo.
			if( (Math.abs(modVx/modV1) <= 0.005 ) ||  (Math.abs(modIx/modI1) <= 0.005 ) ){
				// For example, with a fundamental voltage modulus of 200 and a harmonic modulus of
				// 0.8, the ratio is 0.004, so the sign is forced to +1 whatever its phase. The
				// check also covers position 0.
				segno=1;
			}
			if(segno==0){
				// `signum` gives 0 for a zero product, and 0 would cancel the magnitude. Mapping
				// it to +1 keeps the sign at either +1 or -1.
				segno=1;
			}
			signs.add(segno);
		}
    	return signs;
    }
	/**
	 * Appends one voltage list and then one current list to `values`, which must already be
	 * non-null. Each entry is the sign times the modulus, divided by sqrt(2) times the sample
	 * count. With 256 samples the divisor is about 362.04, so a modulus of 51200 becomes about
	 * 141.42.
	 */
	private void processPhase(int phaseV, int phaseI, int samplesCount, ArrayList<Complex> arrayV, ArrayList<Complex> arrayI, String labelV, String labelI, Phase sysType){
		//Divide per il numero di campioni moltiplicato per la radice di 2.
		double divisor = Math.sqrt(2) * samplesCount;

		ArrayList<HashMap<String, Object>> period_voltage = new ArrayList<HashMap<String, Object>>();
		ArrayList<HashMap<String, Object>> period_current = new ArrayList<HashMap<String, Object>>();
		  
		//Trovo i segni per i valori di V secondo la formula.
        ArrayList<Integer> signs = signOfAmplitudesWithTensions(arrayV, arrayI, sysType);
		// Default labels come from the phase numbers. A `phaseV` of 12 gives "v12", while the
		// current label is built from `phaseI`, for example "i1".
		if(labelV == null) {
			labelV = String.format("v%d", phaseV);
		}
		if(labelI == null) {
			labelI = String.format("i%d", phaseI);
		}
		
		for(int i = 0; i < this.numberOfHarmonics; i++) {			

			HashMap<String, Object> voltage = new HashMap<String, Object>();
			voltage.put("name", labelV);			
			voltage.put("value1", signs.get(i) * arrayV.get(i).modulus() / divisor);
			period_voltage.add(voltage);
			HashMap<String, Object> current = new HashMap<String, Object>();
			current.put("name", labelI);
			current.put("value1", signs.get(i) * arrayI.get(i).modulus() / divisor);
			period_current.add(current);
		}
		values.add(period_voltage);
		values.add(period_current);
	}
	/**
	 * Same as the full version, with both labels defaulting to "v" or "i" followed by the phase
	 * number.
	 */
	private void processPhase(int phaseV, int phaseI, int samplesCount, ArrayList<Complex> arrayV, ArrayList<Complex> arrayI, Phase sysType) {
		processPhase(phaseV, phaseI, samplesCount, arrayV, arrayI, null,null, sysType);
	}
	/**
	 * Each index f pairs `headers.get(f)` with `data.get(f)` and produces the channels "v(f+1)"
	 * and "i(f+1)". The first header alone supplies the point count, the starting offset and the
	 * phase system used for every phase.
	 */
	protected SnapshotFourierDataSource initWithHeaders(ArrayList<SnapshotHeaderAndDatablock> headers, ArrayList<NSData> data) {
		values = new ArrayList<ArrayList<HashMap<String,Object>>>();
		SnapshotHeaderAndDatablock header = headers.get(0);
		int pointsForEachChannel = header.getPointsForEachChannel();
		new BinaryFile();
		ArrayList<SnapshotSamplingCollection> tempValues = new ArrayList<SnapshotSamplingCollection>();
		SnapshotHeaderAndDatablock currHeader;
		int numberOfPhases = headers.size();
		for(int f=0; f<numberOfPhases; f++) { // 1,2,3(,N no formule) -> (v1,i1),(v2,i2),(v3,i3) 
			byte[] snapDataBytes = data.get(f).getBytes();
			SnapshotSamplingCollection voltageSamplingData = new SnapshotSamplingCollection(String.format("v%d", f+1));
			currHeader = headers.get(f);
			//recupero  le stringhe formula delle variabili di misura	
			Double formulaResultV = evaluateFormula(currHeader.getCalibrationVFormula(), currHeader.getCalibrationV());
			// A null formula result means the raw words are stored unscaled. Otherwise every
			// sample of that channel is multiplied by the same factor.
			Double formulaResultI = evaluateFormula(currHeader.getCalibrationIFormula(), currHeader.getCalibrationI());
			
			//inizializzo la posizione all'offset dei dati di tensione del primo header.
			int pos = header.getDataOffsetForV();

			//legge due byte per ogni punto 
			for (int k=0; k<pointsForEachChannel ; k++) {	
				// Reads `pointsForEachChannel` voltage words. Current words follow immediately
				// after them in the same block. With an offset of 16 and 128 points, the voltage
				// reads bytes 16 to 271 and the current reads bytes 272 to 527.
				byte[] dataTemp = new byte[2];
				int index = 0;
				
				int current = pos+2-1;
				for(int i = pos; i <= current; i++) {							
					dataTemp[index] = snapDataBytes[i];
					index ++;
				}
				Integer dataWord = BinaryFile.word(dataTemp) ;
				pos = current + 1;
				Integer dwData = Utils.complementoDueWord(dataWord);
				//se c'e' un risultato della formula lo applico, altrimenti uso il valore letto
				if ( formulaResultV != null) { 
					
					//valore su voltage calcolato, 
					Double dwDataNew = dwData * formulaResultV;		
					//aggiungo il valore al sampling
					voltageSamplingData.addSample(dwDataNew);				
				}
				else {
					
					//valore su voltage calcolato
					Double doubleValue = dwData.doubleValue();
					//aggiungo il valore al sampling
					voltageSamplingData.addSample(doubleValue);				
				}
			}		
			tempValues.add(voltageSamplingData);		

			SnapshotSamplingCollection currentSamplingData = new SnapshotSamplingCollection(String.format("i%d", f+1));
			//legge due byte per ogni punto 
			for (int k=0; k<pointsForEachChannel ; k++) {	
				// `pos` is not reset here, so the current words start exactly where the voltage
				// words ended.
				byte[] dataTemp = new byte[2];
				int index = 0;
				
				int current = pos+2-1;
				for(int i = pos; i <= current; i++) {							
					dataTemp[index] = snapDataBytes[i];
					index ++;
				}
				Integer dataWord = BinaryFile.word(dataTemp) ;
				pos = current + 1;
				Integer dwData = Utils.complementoDueWord(dataWord);
				
				if (formulaResultI != null) { 
					Double dwDataNew = dwData * formulaResultI;										
					currentSamplingData.addSample(dwDataNew); 
				}
				else{
					Double doubleValue = dwData.doubleValue();
					currentSamplingData.addSample(doubleValue); 	
				}
			}
			tempValues.add(currentSamplingData);		
		}
		// The system type is taken from the first header only.
		Phase sysType = header.getPhaseSelected();
		if(sysType == Phase.PHASE_3ph4w) {
			//Calcola il neutro
			SnapshotSamplingCollection neutroSamplingData = new SnapshotSamplingCollection("in");
			for(int i = 0; i < pointsForEachChannel; i++) {
				// The neutral sample at each point is the sum of the three phase currents. For i1
				// = 3, i2 = -1 and i3 = -2 it is 0. Any of i1 to i3 that is missing just adds
				// nothing.
				Double sampleN = new Double(0);
				for (SnapshotSamplingCollection samplingData : tempValues) {
					if(samplingData.getLabel().equals("i1") || samplingData.getLabel().equals("i2") || samplingData.getLabel().equals("i3")) {
						sampleN += samplingData.getSamples().get(i);
					}
				}
				neutroSamplingData.addSample(sampleN);
			}
			tempValues.add(neutroSamplingData);
		}
		
        int samplesCount = pointsForEachChannel;
        // Half of the points per channel, matching the single-header path.
        numberOfHarmonics=samplesCount/2;
        ArrayList<HashMap<String, Object>> completeComplexValues = buildComplexValues(tempValues, numberOfHarmonics);
         
        ArrayList<Complex> complex_v1 = complexValuesForMeasureName("v1", completeComplexValues);
        ArrayList<Complex> complex_v2 = complexValuesForMeasureName("v2", completeComplexValues);
        ArrayList<Complex> complex_v3 = complexValuesForMeasureName("v3", completeComplexValues);
        
        ArrayList<Complex> complex_i1 = complexValuesForMeasureName("i1", completeComplexValues);
        ArrayList<Complex> complex_i2 = complexValuesForMeasureName("i2", completeComplexValues);
        ArrayList<Complex> complex_i3 = complexValuesForMeasureName("i3", completeComplexValues);

        ArrayList<Complex> complex_in = complexValuesForMeasureName("in", completeComplexValues);
        
        if(complex_v1 != null) {
            processPhase(1, 1, samplesCount,complex_v1,complex_i1, sysType);
        }
        
        if(complex_v2 != null) {
            processPhase(2, 2, samplesCount,complex_v2,complex_i2, sysType);
        }
        
        if(complex_v3 != null) {
            processPhase(3, 3, samplesCount,complex_v3,complex_i3, sysType);
        }
        
        if(sysType == Phase.PHASE_3ph4w) {
			ArrayList<HashMap<String, Object>> period_current = new ArrayList<HashMap<String, Object>>();
	    	//Divide per il numero di campioni moltiplicato per la radice di 2.
	    	double divisor = Math.sqrt(2) * samplesCount;		    	

	    	// Neutral magnitudes use the same divisor as the phases, with no sign applied.
	    	// `complex_in` is non-null here because the "in" channel is always added for
	    	// PHASE_3ph4w.
	    	for(int i = 0; i < numberOfHarmonics; i++) {			
				HashMap<String, Object>  current = new HashMap<String, Object> ();
				current.put("name", "in");
				current.put("value1", complex_in.get(i).modulus() / divisor);
				period_current.add(current);
			}
			// The neutral list goes in after all phase lists.
			values.add(period_current);
		}
		
		return this;
	}
	
	private SnapshotFourierDataSource initWithHeader(SnapshotHeader header, NSData snapData, MetaProtocol metaProtocol) {
		if (header==null){
			// The only early exit. `values` then stays null, and the constructor ignores the
			// return value.
			return null;
		}
		values = new ArrayList<ArrayList<HashMap<String,Object>>>();
		this.header = header;
		
		
		// The phase system is decided from `getSysType`, while the TV ratio and channel reads use
		// other header tokens.
		Phase electicalSystem = Phase.decidePhase(this.header.getSysType());
		
		int samplesCount = this.header.getPointsForEachChannel();
				
		Utils.numberOfPhasesForElectricalSystemType(this.header.getPhaseSelected()).intValue();
		
		int tvRatioFactor = 1;
		// The TV ratio is applied only when the protocol declares this capability, and only to
		// voltages. Otherwise the factor stays 1.
		if(metaProtocol != null && metaProtocol.hasCapability(InstrumentConnector.CAPABILITY_SHOULDPROCESSVALUES_USING_TVRATIO)) {
			tvRatioFactor = this.header.getTvRatio();
		} 
		
		// One cursor through the whole block. Channels are read in the fixed order v1, v2, v3,
		// vnpe, i1, i2, i3, in. A disabled channel consumes no bytes, so later channels move
		// forward to fill the gap.
		int pos = 0;
				
        byte[] snapDataBytes = snapData.getBytes();
		ArrayList<Double> valori_v1 = new ArrayList<Double>();
		ArrayList<Double> valori_v2 = new ArrayList<Double>();
		ArrayList<Double> valori_v3 = new ArrayList<Double>();
		ArrayList<Double> valori_vnpe = new ArrayList<Double>();
		
		ArrayList<Double> valori_i1 = new ArrayList<Double>();
		ArrayList<Double> valori_i2 = new ArrayList<Double>();
		ArrayList<Double> valori_i3 = new ArrayList<Double>();
		ArrayList<Double> valori_in = new ArrayList<Double>();
		
		//VOLTAGES
		//Lettura tensioni fase
		if(this.header.tokenForPath("voltagechannelsenabled.v1").getIntValue() > 0) {
			// Scales each word by the TV factor, the channel's calibration token and 0.000001. For
			// example, a word of 1000 with a factor of 1 and a calibration of 250000 gives 250.0.
			for(int q = 0; q < this.header.getPointsForEachChannel(); q++) {
				Integer dwData = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(snapDataBytes, pos, pos+2)));
				Double val = dwData * tvRatioFactor * this.header.tokenForPath("calibrationfactorvoltage1n").getLongValue() * 0.000001;
				valori_v1.add(val);
				pos = pos + 2;
			}
		}

		if(this.header.tokenForPath("voltagechannelsenabled.v2").getIntValue() > 0) {
			for(int q = 0; q < this.header.getPointsForEachChannel(); q++) {
				Integer dwData = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(snapDataBytes, pos, pos+2)));
				Double val = dwData * tvRatioFactor * this.header.tokenForPath("calibrationfactorvoltage2n").getLongValue() * 0.000001;
				valori_v2.add(val);
				pos = pos + 2;
			}
		}

		if(this.header.tokenForPath("voltagechannelsenabled.v3").getIntValue() > 0) {
			for(int q = 0; q < this.header.getPointsForEachChannel() ; q++) {
				Integer dwData = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(snapDataBytes, pos, pos+2)));
				Double val = dwData * tvRatioFactor * this.header.tokenForPath("calibrationfactorvoltage3n").getLongValue() * 0.000001;
				valori_v3.add(val);
				pos = pos + 2;
			}
		}
		


		//Lettura tensioni PE
		if(this.header.tokenForPath("voltagechannelsenabled.vnpe").getIntValue() > 0) {
			for(int q = 0; q < this.header.getPointsForEachChannel(); q++) {
				Integer dwData = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(snapDataBytes, pos, pos+2)));
				Double val = dwData * tvRatioFactor * this.header.tokenForPath("calibrationfactorvoltagenpe").getLongValue() * 0.000001;
				valori_vnpe.add(val);
				pos = pos + 2;
			}
		}

		//CURRENTS
		//Lettura dati di corrente fase		
		if(this.header.tokenForPath("currentchannelsenabled.i1").getIntValue()> 0) {
			// Current channels use their own calibration tokens with no TV factor.
			for(int q = 0; q < this.header.getPointsForEachChannel(); q++) {
				Integer dwData = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(snapDataBytes, pos, pos+2)));
				Double val = dwData * this.header.tokenForPath("calibrationfactorcurrent1n").getLongValue() * 0.000001;
				valori_i1.add(val);
				pos = pos + 2;
			}
		}

		if(this.header.tokenForPath("currentchannelsenabled.i2").getIntValue()> 0) {
			for(int q = 0; q < this.header.getPointsForEachChannel(); q++) {
				Integer dwData = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(snapDataBytes, pos, pos+2)));
				Double val = dwData * this.header.tokenForPath("calibrationfactorcurrent2n").getLongValue() * 0.000001;
				valori_i2.add(val);
				pos = pos + 2;
			}
		}


		if(this.header.tokenForPath("currentchannelsenabled.i3").getIntValue() > 0) {
			for(int q = 0; q < this.header.getPointsForEachChannel(); q++) {
				Integer dwData = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(snapDataBytes, pos, pos+2)));
				Double val = dwData * this.header.tokenForPath("calibrationfactorcurrent3n").getLongValue() * 0.000001;
				valori_i3.add(val);
				pos = pos + 2;
			}
		}


		//Neutro (in)
		if(this.header.tokenForPath("currentchannelsenabled.in").getIntValue() > 0) {
			for(int q = 0; q < this.header.getPointsForEachChannel(); q++) {
				Integer dwData = Utils.complementoDueWord(BinaryFile.word_le(ArrayUtils.subarray(snapDataBytes, pos, pos+2)));
				Double val = dwData * this.header.tokenForPath("calibrationfactorcurrentnpe").getLongValue() * 0.000001;
				valori_in.add(val);
				pos = pos + 2;
			}
		}	
		
		ArrayList<Double> valori_v12 = new ArrayList<Double>();
		ArrayList<Double> valori_v23 = new ArrayList<Double>();
		ArrayList<Double> valori_v31 = new ArrayList<Double>();
		
		// Only PHASE_3ph3w replaces the phase voltages with differences. This needs v1, v2 and v3
		// all enabled with `samplesCount` samples each. For v1 = 100, v2 = -50 and v3 = -50 it
		// gives v12 = 150, v23 = 0 and v31 = -150.
		if(Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_3ph3w) {
	        for(int q = 0; q < samplesCount; q++) {
	        	Double v12 = valori_v1.get(q) - valori_v2.get(q);
	        	valori_v12.add(v12);
	        	Double v23 = valori_v2.get(q) - valori_v3.get(q);
	        	valori_v23.add(v23);
	        	Double v31 = valori_v3.get(q) - valori_v1.get(q);
	        	valori_v31.add(v31);	        	
	        }
		}
		
		
				
		ArrayList<SnapshotSamplingCollection> tempValues = new ArrayList<SnapshotSamplingCollection>();
		SnapshotSamplingCollection samplingData;
		// The channels keep the internal labels v1 to v3 even when they hold differences. Output
		// labels are chosen later through `isV`.
		if(valori_v1.size() > 0) {
			samplingData = new SnapshotSamplingCollection("v1");
			if(Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_3ph3w) {
				samplingData.setSamples(valori_v12);
			} 
			else {
				samplingData.setSamples(valori_v1);
			}
			tempValues.add(samplingData);
		}
		if(valori_v2.size() > 0) {
			samplingData = new SnapshotSamplingCollection("v2");
			if(Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_3ph3w) {
				samplingData.setSamples(valori_v23);
			} 
			else {
				samplingData.setSamples(valori_v2);
			}
			tempValues.add(samplingData);
		}
		if(valori_v3.size() > 0) {
			samplingData = new SnapshotSamplingCollection("v3");
			if(Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_3ph3w) {
				samplingData.setSamples(valori_v31);
			} 
			else {
				samplingData.setSamples(valori_v3);
			}
			tempValues.add(samplingData);
		}
		if(valori_vnpe.size() > 0) {
			samplingData = new SnapshotSamplingCollection("vnpe");
			samplingData.setSamples(valori_vnpe);
			tempValues.add(samplingData);
		}
		if(valori_i1.size() > 0) {
			samplingData = new SnapshotSamplingCollection("i1");
			samplingData.setSamples(valori_i1);
			tempValues.add(samplingData);
		}
		if(valori_i2.size() > 0) {
			samplingData = new SnapshotSamplingCollection("i2");
			samplingData.setSamples(valori_i2);
			tempValues.add(samplingData);
		}
		if(valori_i3.size() > 0) {
			samplingData = new SnapshotSamplingCollection("i3");
			samplingData.setSamples(valori_i3);
			tempValues.add(samplingData);
		}
		if(valori_in.size() > 0) {
			samplingData = new SnapshotSamplingCollection("in");
			samplingData.setSamples(valori_in);
			tempValues.add(samplingData);
		}
		
        // Taken from the header's point count, so every enabled channel is assumed to have exactly
        // that many samples.
        numberOfHarmonics = samplesCount/2;
		
        ArrayList<HashMap<String, Object>> completeComplexValues = buildComplexValues(tempValues, numberOfHarmonics);
        
        ArrayList<Complex> complex_v1 = complexValuesForMeasureName("v1", completeComplexValues);
        ArrayList<Complex> complex_v2 = complexValuesForMeasureName("v2", completeComplexValues);
        ArrayList<Complex> complex_v3 = complexValuesForMeasureName("v3", completeComplexValues);
        
        ArrayList<Complex> complex_i1 = complexValuesForMeasureName("i1", completeComplexValues);
        ArrayList<Complex> complex_i2 = complexValuesForMeasureName("i2", completeComplexValues);
        ArrayList<Complex> complex_i3 = complexValuesForMeasureName("i3", completeComplexValues);
        ArrayList<Complex> complex_in = complexValuesForMeasureName("in", completeComplexValues);
        
        
        // Nei sistemi senza neutro le tensioni sono concatenate (v12, v23, v31)
        boolean isV = Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_3ph3w || Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_3ph3wopendelta || Phase.decidePhase(this.header.getSysType()) == Phase.PHASE_aron;
         
		// For 3ph3w, open-delta and aron, the output labels become v12, v23 and v31. For other
		// systems they stay v1 to v3, and current labels stay i1 to i3 in every case.
		if(complex_v1 != null) {
		    processPhase(isV ? 12 : 1, 1, samplesCount,complex_v1,complex_i1, electicalSystem);
		}
		
		if(complex_v2 != null) {
		    processPhase(isV ? 23 : 2, 2, samplesCount,complex_v2,complex_i2,electicalSystem);
		}
		
		if(complex_v3 != null) {
		    processPhase(isV  ? 31 : 3, 3, samplesCount,complex_v3,complex_i3, electicalSystem);
		}
		
		// The neutral list is emitted only when `Utils.hasNeutral` accepts the system and an "in"
		// channel was read. It is unsigned and its label comes from `Utils.correctedName`.
		if(Utils.hasNeutral(electicalSystem) && complex_in != null) {
			ArrayList<HashMap<String, Object>> period_current = new ArrayList<HashMap<String, Object>>();
	    	//Divide per il numero di campioni moltiplicato per la radice di 2.
	    	double divisor = samplesCount * Math.sqrt(2);		    	

	    	for(int i = 0; i < numberOfHarmonics; i++) {			
				HashMap<String, Object>  current = new HashMap<String, Object> ();
				current.put("name", Utils.correctedName("in", electicalSystem));
				current.put("value1", complex_in.get(i).modulus() / divisor);
				period_current.add(current);
			}
			values.add(period_current);
		}		
        
        return this;	
	}
	
	/**
	 * Scans the outer lists from `start` up to, but not including, `end`. It collects "value1"
	 * from every map whose name equals `keyvariable`, keeping their order. If a name appears in
	 * two lists, the results are joined. If nothing matches, the list is empty.
	 */
	public ArrayList<Object> dataForVariable(String keyvariable, int start, int end) {
		int i;
		ArrayList<Object> arr = new ArrayList<Object>();
		for (i=start; i<end; i++) {
			ArrayList<HashMap<String,Object>> dictList = values.get(i);
			for (int j=0; j<dictList.size(); j++) {
				HashMap<String,Object> dict = dictList.get(j);
				if (dict.get("name").equals(keyvariable)) {
					arr.add(dict.get("value1"));
				}
			}			
		}
		return arr;
	}
	
	public ArrayList<Object> dataForVariable(String keyvariable) {
		// Covers every series. `values` must already be populated, since a null header leaves it
		// null and `size()` would then throw.
		return dataForVariable(keyvariable, 0, values.size());
	}
	
}
