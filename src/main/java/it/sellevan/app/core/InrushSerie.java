/*
 * Carries one decoded inrush event: its phase, offset, peak and sample maps, as built by
 * InrushDataSource. getSamples returns the stored list itself, so callers and this object share
 * it.
 */
package it.sellevan.app.core;

import java.util.ArrayList;
import java.util.HashMap;

public class InrushSerie {

	/**
	 * Filled from the constructor's intersection argument.
	 */
	private int offset;
	private double peak;
	private int phase;
	private ArrayList<HashMap<String,Object>> samples;
	
	public InrushSerie(int phase, int intersection, double peak, ArrayList<HashMap<String,Object>> samples){
		this.phase = phase;
		this.offset = intersection;
		this.peak = peak;
		this.samples = samples;
		
	}
	
	private InrushSerie serieForPhase(int phase, int intersectionWithZeroLine, double biggestValue, ArrayList<HashMap<String,Object>> samples){
		
		this.phase = phase;
		this.offset = intersectionWithZeroLine;
		this.peak = biggestValue;
		this.samples = samples;
		
		return this;
	}

	public int getOffset() {
		return offset;
	}

	public double getPeak() {
		return peak;
	}

	public int getPhase() {
		return phase;
	}

	public ArrayList<HashMap<String,Object>> getSamples() {
		return samples;
	}
	
	
}
