/*
 * Turns raw inrush bytes into a list of InrushSerie events, using the event count from an
 * InrushHeader. initWithHeader must run before getValues or dataForVariable, since values is null
 * until then. Each event becomes a phase, an offset, a peak and 100 samples stored as maps named
 * "CORRENTE". dataForVariable later picks the "value1" entries from those maps.
 */
package it.sellevan.app.core;

import java.util.ArrayList;
import java.util.HashMap;

import org.xmlvm.iphone.NSData;

public class InrushDataSource {



	
	
	
	private InrushHeader header;
	private NSData inrushData;
	private ArrayList<InrushSerie> values;
	private BinaryFile bf;
	/**
	 * Shared by every findValue call; for a length outside 1–4 the value left over from the
	 * previous call is returned.
	 */
	private int readValue;
	
	public InrushDataSource initWithHeader(InrushHeader h, NSData data){
		header = h;
		inrushData = data;
			// Each event: phase (1 byte), offset (4 bytes), peak (3 bytes), 100 samples (3 bytes each)
			bf = new BinaryFile();
			byte[] bytesis=inrushData.getBytes();
			int current=0;
			int pos;
			values = new ArrayList<InrushSerie>();
			
			// Each event takes 1 + 4 + 3 + 300 = 308 bytes, and current always points at the last
			// byte consumed. For the first event: phase is byte 0, offset bytes 1–4, peak bytes
			// 5–7, samples bytes 8–307. The current++ at the end then starts the next event at
			// byte 308.
			for(int i=0;i<header.getNumberOfInrushOccurred();i++){
				int phase=findValue(bytesis,(pos=current),(current=pos+1-1),1);
				int intersection=findValue(bytesis,(pos=current+1),(current=pos+4-1),4);
				// The peak and every sample are stored as the square root of the decoded 3-byte
				// value.
				double peak=Math.sqrt(findValue(bytesis,(pos=current+1),(current=pos+3-1),3));
				
				ArrayList<HashMap<String,Object>> samples = new ArrayList<HashMap<String,Object>>();
				
				int shift = current+1;
				for(int val=0;val<100;val++){
					
					HashMap<String,Object> dataMap = new HashMap<String,Object>();
					dataMap.put("name", "CORRENTE");
					dataMap.put("value1", Math.sqrt(findValue(bytesis,(pos=shift+(3*val)),(current=pos+3-1),3)));
					
					samples.add(dataMap);
					
				}
				
				InrushSerie s = new InrushSerie(phase, intersection, peak, samples);
				
				values.add(s);
				
				current++;
				
			}

		return this;
	}
	
	
	/**
	 * Copies bytes pos through current inclusive, a span that must equal lunghezza. One byte is
	 * read unsigned (0xFF gives 255); lengths 2, 3 and 4 are decoded by the BinaryFile methods.
	 */
	private int findValue(byte[] all, int pos, int current, int lunghezza){
		byte[]dataTemp = new byte[lunghezza];
		int index=0;
		for(int ii=pos;ii<=current;ii++){
			dataTemp[index]=all[ii];
			index++;
		}
		switch (lunghezza) {
		case 1:
			
			readValue = ((short)((short)dataTemp[0] & 0x00FF));
			
			break;
		case 2:
			readValue = bf.word(dataTemp);
			break;
		
		case 3:
			readValue = (int) bf.readHTValue(dataTemp);
			break;
		case 4:
			readValue = (int) bf.dword(dataTemp);
			break;

		default:
			break;
		}

		return readValue;
	}
	
	public ArrayList<InrushSerie> getValues(){
		return values;
	}
	
	public InrushHeader getHeader() {
		return header;
	}

	public void setHeader(InrushHeader header) {
		this.header = header;
	}

	public NSData getInrushData() {
		return inrushData;
	}

	public void setInrushData(NSData inrushData) {
		this.inrushData = inrushData;
	}
	
	/**
	 * Collects "value1" from each sample whose name equals keyVariable. eventIndex must be within
	 * the decoded events or the list lookup throws.
	 */
	public ArrayList<Object> dataForVariable(String keyVariable, int eventIndex){
		ArrayList<Object> retVal = new ArrayList<Object>();
		
		InrushSerie serie = values.get(eventIndex);
			
		ArrayList<HashMap<String,Object>> samples = serie.getSamples();
		
		for(HashMap<String,Object> dataMap : samples){
			
			if(keyVariable.equals((String)dataMap.get("name"))){
				retVal.add(dataMap.get("value1"));
			}
			
		}
		
		return retVal;
	}
}
