/*
 * Wraps one parsed anomaly record, a list of named DataTokens where some tokens carry nested
 * subdata, and decodes from it the anomaly kind, the affected phase, the offset, the duration and
 * a value. The constructor does all decoding once through tokenForPath, which resolves dotted
 * paths by walking subdata lists with tokenByID. The getters then return the stored results.
 */
package it.sellevan.app.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class AnomalyHeaderAndDatablock {
	private int selectedPhase;
	private long offset;
	private long duration;
	private float anomalyvalue;
	private ArrayList<DataToken> parsedHeader;

	public static enum AnomalyType {
		ANOMALY_NOTDETECTED,
		ANOMALY_UP,
		ANOMALY_DOWN,
		ANOMALY_BREAK
	}
	private AnomalyType type;

	public AnomalyHeaderAndDatablock(ArrayList<DataToken> pheader) {
		this.parsedHeader = pheader;
		
		selectedPhase = -1;

		int ph1 = (Integer) tokenForPath("phaseandcoding.ph1").getValue();
		int ph2 = (Integer) tokenForPath("phaseandcoding.ph2").getValue();
		int ph3 = (Integer) tokenForPath("phaseandcoding.ph3").getValue();

		type = AnomalyType.ANOMALY_NOTDETECTED;
		// Flags are tested in the order up, down, powerbreak, so the first positive one wins; if
		// all are zero the type stays NOTDETECTED.
		int up = (Integer) tokenForPath("phaseandcoding.up").getValue();
		if (up > 0)
			type = AnomalyType.ANOMALY_UP;
		else
			if ((Integer) tokenForPath("phaseandcoding.down").getValue() > 0)
				type = AnomalyType.ANOMALY_DOWN;
			else
				if ((Integer) tokenForPath("phaseandcoding.powerbreak").getValue() > 0)
					type = AnomalyType.ANOMALY_BREAK;

		
		DataToken tokenOffset = tokenForPath("offset");
		// When the token reports a usable formula, its text is parsed as a whole-number
		// multiplier, so raw 25 with formula "10" gives 250; otherwise the raw int value is used.
		if (tokenOffset.canCalculateValueWithForumula())
			this.offset = (long) (tokenOffset.getLongValue() * Long.valueOf(tokenOffset.getFormula()));
		else
			this.offset = Long.valueOf(tokenOffset.getIntValue());
		
		// Same rule as for offset, but the formula is parsed as an int and the fallback is the raw
		// long value.
		DataToken tokenDuration = tokenForPath("duration");
		if (tokenDuration.canCalculateValueWithForumula())
			this.duration = (long) (tokenDuration.getLongValue() * Integer.parseInt(tokenDuration.getFormula()));
		else
			this.duration = (long) tokenDuration.getLongValue();
		
		// The token's float value is square-rooted, so 52900 gives 230.
		this.anomalyvalue = (float) Math.sqrt(
				(Float) tokenForPath("vrms2").getValue());
		// The phase index is 0, 1 or 2 for the first nonzero flag among ph1, ph2 and ph3, in that
		// order; it stays -1 if none is set.
		if (ph1 != 0)
			selectedPhase = 0;
		else
			if (ph2 != 0)
				selectedPhase = 1;
			else
				if (ph3 != 0)
					selectedPhase = 2;
	}

	/**
	 * Only paths of one, two or three segments resolve, and longer paths return null. A missing
	 * last segment gives null, while every earlier segment must exist because its subdata is read
	 * directly.
	 */
	public DataToken tokenForPath(String path) {
		DataToken retVal = null;

		String[] keypath = path.split("\\.");

		// For example, "phaseandcoding.up" finds phaseandcoding at the top level and then finds up
		// inside its subdata.
		if (keypath.length == 1)
			retVal = tokenByID(keypath[0], parsedHeader);
		else
			if (keypath.length == 2)
				retVal = tokenByID(keypath[1],
						tokenByID(keypath[0], parsedHeader).getSubdata());
			else
				if (keypath.length == 3)
					retVal = tokenByID(keypath[2], tokenByID(keypath[1],
							tokenByID(keypath[0], parsedHeader).getSubdata()).getSubdata());
				else
					if (keypath.length == 3)
						Log.e(getClass().getName(),"LIVELLO INASPETTATO");

		return retVal;
	}

	public HashMap<String, Object> measureWithPath(String path, int length) {
		return measureWithPath(path, length, null);
	}

	/**
	 * The name is the second path segment, so the path needs at least one dot. The length is
	 * zeroed when the token's int value is zero or negative, and a null formula becomes an empty
	 * string.
	 */
	public HashMap<String, Object> measureWithPath(String path, int length, String formula) {
		String[] keypath = path.split("\\.");

		HashMap<String, Object> hm = new HashMap<>();
		hm.put("name", keypath[1]);
		hm.put("length", tknValue(path)<=0?0:length);
		hm.put("formula", formula == null ? "" : formula );
		return hm;
	}

	/**
	 * A linear scan that returns the first token whose name matches, or null when none does.
	 */
	public DataToken tokenByID(String property, ArrayList<DataToken> rootNode) {
		DataToken retVal = null;

		for (DataToken token : rootNode) {
			if (token.getName().equals(property)) {
				retVal = token;
				break;
			}
		}

		return retVal;
	}

	/**
	 * The value is cast to Integer, so the token must hold an Integer.
	 */
	public int tknValue(String tokenpath) {
		return (Integer)  tokenForPath(tokenpath).getValue();
	}

	public AnomalyType getType() {
		return type;
	}

	public int getSelectedPhase() {
		return selectedPhase;
	}

	public void setSelectedPhase(int selectedPhase) {
		this.selectedPhase = selectedPhase;
	}

	public long getOffset() {
		return offset;
	}

	public long getDuration() {
		return duration;
	}

	public float getAnomalyvalue() {
		return anomalyvalue;
	}

	public void setAnomalyvalue(float anomalyvalue) {
		this.anomalyvalue = anomalyvalue;
	}

	public ArrayList<DataToken> getParsedHeader() {
		return parsedHeader;
	}

	public void setParsedHeader(ArrayList<DataToken> parsedHeader) {
		this.parsedHeader = parsedHeader;
	}


}
