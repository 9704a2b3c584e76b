/*
 * Holds the summary of an inrush recording taken from a parsed token tree. initWithParsedHeader
 * keeps the token list and fills each field through tokenForPath. tokenForPath resolves a dotted
 * path of one to three levels, using tokenByID to scan each level's list or subdata.
 * measureWithPath builds maps describing a measure, with a length of zero when the measure's token
 * value is not positive.
 */
package it.sellevan.app.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class InrushHeader {

	
	private Date recordingDateBegin;
	private int inrushHighLimit;
	private int inrushInterval;
	private int numberOfInrushOccurred;
	private int startOfRecordingSecond;
	private String systemFrequency;
	private String flagInrushCurrent;
	private ArrayList parsedHeader;
	
	public InrushHeader initWithParsedHeader(ArrayList pheader){
		parsedHeader = pheader;
		
		// The year token is offset from 2000 and the month token is 1-based, so 2000 is added to
		// the year and 1 is subtracted from the month.
		recordingDateBegin = com.pelsavik.android.Utils.buildDate(tokenForPath("startofrecording.year").getIntValue()+2000,tokenForPath("startofrecording.month").getIntValue()-1,tokenForPath("startofrecording.day").getIntValue(),tokenForPath("startofrecording.hour").getIntValue(),tokenForPath("startofrecording.minute").getIntValue());
		
		// The interval is parsed from the token's text. The next three fields cast getValue to
		// Integer, so those tokens must hold Integer values or the cast throws.
		inrushInterval = new Integer(tokenForPath("inrushintervaltime").getString());
		inrushHighLimit = (Integer) tokenForPath("inrushhighlimit").getValue();
		numberOfInrushOccurred = (Integer) tokenForPath("numberofinrushoccurred").getValue();
		startOfRecordingSecond = (Integer) tokenForPath("effectivestartofrecording").getValue();
		systemFrequency = tokenForPath("systemfrequency").getString();
		flagInrushCurrent = tokenForPath("flag_inrushcurrent").getString();
		
		
		
		return this;
	}


	/**
	 * Only the text before the first space of property is compared. The scan is linear, the first
	 * token with that name wins, and null is returned when none matches.
	 */
	public DataToken tokenByID(String property, ArrayList rootNode){
		DataToken token =null;
		String[] filtered = property.split(" ");
		for(int i=0;i<rootNode.size();i++){
			token = (DataToken) rootNode.get(i);
			if(token.getName().equals(filtered[0]))
				return token;				
		}
		return null;
	}
	
	/**
	 * Splits the text before the first space on dots. With two or three levels, a missing
	 * intermediate token makes the following getSubdata call throw. Four or more levels return
	 * null.
	 */
	public DataToken tokenForPath(String path){
		DataToken token =null;
		String[] filtered = path.split(" ");
		String[] keypath = filtered[0].split("\\.");
		
		if(keypath.length==1){
			token = tokenByID(keypath[0],parsedHeader);
			return token;
		}else if(keypath.length==2){
			//CASO CON DUE LIVELLI
			token = tokenByID(keypath[0],parsedHeader);
			token = tokenByID(keypath[1],token.getSubdata());
			return token;
		}else if(keypath.length==3){
			//CASO CON TRE LIVELLI
			token = tokenByID(keypath[0],parsedHeader);
			token = tokenByID(keypath[1],token.getSubdata());
			token = tokenByID(keypath[2],token.getSubdata());
			return token;
		}else if(keypath.length==3){
			//CASO CON TRE LIVELLI
			Log.e(getClass().getName(), "LIVELLO INASPETTATO");
		}
		return token;
	}
	
	/**
	 * The name is the third dotted segment, so the path needs at least three segments. For "a.b.c"
	 * whose token value is 0, the map is name "c", length 0.
	 */
	public HashMap measureWithPath(String path,int length){
		String[] keypath = path.split("\\.");
		HashMap hm = new HashMap();
		hm.put("name", keypath[2]);
		hm.put("length", tknValue(path)<=0?0:length);
		return hm;
	}
	
	/**
	 * A null formula falls back to the two-argument form, so the map carries no "formula" key.
	 */
	public HashMap measureWithPath(String path,int length, String formula){
		HashMap hm = null;
		if(formula!=null){
			String[] keypath = path.split("\\.");
			hm = new HashMap();
			hm.put("name", keypath[2]);
			hm.put("length", tknValue(path)<=0?0:length);
			hm.put("formula", formula);
		}else{
			hm = measureWithPath(path, length);
		}
		return hm;
	}
	
	/**
	 * A null token value counts as 0. The path is resolved twice, once for the null check and once
	 * for the cast.
	 */
	public int tknValue(String tokenPath){
		return tokenForPath(tokenPath).getValue()==null?0:(Integer)tokenForPath(tokenPath).getValue();
	}

	public Date getRecordingDateBegin() {
		return recordingDateBegin;
	}


	public int getInrushHighLimit() {
		return inrushHighLimit;
	}


	public int getInrushInterval() {
		return inrushInterval;
	}


	public int getNumberOfInrushOccurred() {
		return numberOfInrushOccurred;
	}


	public int getStartOfRecordingSecond() {
		return startOfRecordingSecond;
	}
	
	public ArrayList getParsedHeader(){
		return parsedHeader;
	}


	public String getSystemFrequency() {
		return systemFrequency;
	}


	public String getFlagInrushCurrent() {
		return flagInrushCurrent;
	}
	
}
