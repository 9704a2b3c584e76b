/*
 * Holds one numbered IV plant entry. Its display label is built once in the constructor from a
 * localized format string, a marker label and the cardinality, and the count of IV check measures
 * is set separately afterwards.
 */
package it.sellevan.app.core;

import android.content.res.Resources;

import it.sellevan.app.R;

public class IVPlant {

	private String label;
	private int cardinality;
	private int nOfIVCKMeasures;
	private Resources res;
	
	public IVPlant(Resources res, int cardinality){
		this.res = res;
		this.label = String.format(res.getString(R.string.iv_plant_label_format),res.getString(R.string.iv_marker1_label),cardinality);
		this.cardinality = cardinality;
	}
	
	public String getLabel() {
		return label;
	}

	public int getCardinality() {
		return cardinality;
	}

	public int getNOfIVCKMeasures() {
		return nOfIVCKMeasures;
	}

	public void setNOfIVCKMeasures(int nOfIVCKMeasures) {
		this.nOfIVCKMeasures = nOfIVCKMeasures;
	}
	
}
