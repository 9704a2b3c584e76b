/*
 * Holds one channel's sampled waveform plus FFT amplitudes and complex bins that callers append in
 * order, and derives RMS and THD from them. The two-item methods combine two channels sample by
 * sample, walking the first item's list, so the other must hold at least as many samples.
 */
package it.sellevan.app.core;

import java.util.ArrayList;

public class MultimeterItem {
	private SnapshotSamplingCollection collection;
	private ArrayList<Double> arrFFTAmpiezze;
	private ArrayList<Complex> arrFFTNumeriComplessi;
	/**
	 * When non-null, getThdValue returns this without reading the FFT amplitudes.
	 */
	private Double implicitThd;

	public MultimeterItem(SnapshotSamplingCollection c, Double implicitThd) {
		collection = c;
		this.implicitThd = implicitThd;
		arrFFTAmpiezze = new ArrayList<Double>();
		arrFFTNumeriComplessi = new ArrayList<Complex>();
	}
	
	public SnapshotSamplingCollection getCollection() {
		return collection;
	}
	
	public void addFFTAmpiezza(Double ampiezza) {
		arrFFTAmpiezze.add(ampiezza);
	}
	
	public void addFFTComplex(Complex complex) {
		arrFFTNumeriComplessi.add(complex);
	}
	
	public Complex getFFTComplex(int index) {
		return arrFFTNumeriComplessi.get(index);
	}
	
	public Double getPhaseToPhaseVoltage(MultimeterItem othItem) {
		double tmp = 0;

		ArrayList<Double> thisSamples = getCollection().getSamples();
		ArrayList<Double> othSamples = othItem.getCollection().getSamples();
			
		for(int i=0; i<thisSamples.size(); i++) {
			tmp += Math.pow((thisSamples.get(i) - othSamples.get(i)), 2);
		}

		return Math.sqrt((tmp / thisSamples.size()));
	}
	
	public Double getRmsValue() {
		double tmp = 0;
		ArrayList<Double> samples = getCollection().getSamples();
		for (Double sample : samples) {
			tmp += Math.pow(sample,2);
		}
		// Samples 3 and -3 give sqrt(18 / 2) = 3; an empty list gives NaN from 0 / 0.
		return Math.sqrt(tmp / samples.size());
	}
	
	public Double getThdValue() {
		if (implicitThd != null)
			return implicitThd;
		// Index 1 is the fundamental and indices from 2 up are the harmonics, so at least two
		// amplitudes are needed; 0, 10, 3, 4 give 100 * sqrt(9 + 16) / 10 = 50, and a zero
		// fundamental returns 0.
		if(arrFFTAmpiezze.get(1)==0)
			return new Double(0);
		double tmp = 0;
		for (int i = 2; i < arrFFTAmpiezze.size(); i++) {
			Double ampiezza = arrFFTAmpiezze.get(i);
			tmp += Math.pow(ampiezza,2);
		}
		return (100 * Math.sqrt(tmp) / arrFFTAmpiezze.get(1));
	}
	
	/**
	 * Ottieni la potenza attiva per quella fase.
	 * Metodo statico vuol dire che ho bisogno sempre di due oggetti, itemV e itemI.
	 */
	public static Double getActivePowerValue(MultimeterItem itemV, MultimeterItem itemI) {
		double tmp = 0;

		ArrayList<Double> vSamples = itemV.getCollection().getSamples();		
		ArrayList<Double> iSamples = itemI.getCollection().getSamples();
		
		for(int i=0; i<vSamples.size(); i++) {
			tmp += vSamples.get(i) * iSamples.get(i);
		}
		
		// Mean of the sample-by-sample products over the voltage sample count.
		return tmp / vSamples.size();
	}

	/**
	 * Segno del prodotto tra tensione e corrente sfasata di un quarto di periodo.
	 */
	public static Double getSignQ(MultimeterItem itemV, MultimeterItem itemI) {
		double tmp = 0;

		ArrayList<Double> vSamples = itemV.getCollection().getSamples();
		ArrayList<Double> iSamples = itemI.getCollection().getSamples();
		
		// Current is read a quarter period ahead, wrapping to the start; with 8 samples, voltage
		// 0..5 pairs with current 1..6 and voltage 7 with current 0.
		for(int i=0; i < vSamples.size() * 3/4 ; i++) {
			int othIdx = i - 1 + vSamples.size()/4;
			tmp += vSamples.get(i) * iSamples.get(othIdx);
		}
		for(int i = vSamples.size() * 3/4 + 1; i < vSamples.size(); i++) {
			int othIdx = i - (vSamples.size() * 3/4 + 1);
			tmp += vSamples.get(i) * iSamples.get(othIdx);
		}
		
		return Math.signum(tmp/vSamples.size());
	}
}
