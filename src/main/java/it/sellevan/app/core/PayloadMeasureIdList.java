/*
 * Splits a payload into big-endian signed 16-bit measure ids read in pairs, so bytes 0x01 0x02
 * give 258 and an odd trailing byte is ignored; the recording index is stored alongside.
 */
package it.sellevan.app.core;

import java.math.BigInteger;
import java.util.Arrays;

public class PayloadMeasureIdList {
	private short recordingIndex;
	private short[] measureIds;
	
	public PayloadMeasureIdList(byte[] bytes, short recordingIndex) {
		this.recordingIndex = recordingIndex;
		measureIds = new short[(int)(bytes.length/2)];
		for (int i=0;i<measureIds.length;i++) {
			measureIds[i]=(new BigInteger(Arrays.copyOfRange(bytes, i*2, i*2+2))).shortValue();
		}
	}
	
	public short getRecordingIndex() {
		return recordingIndex;
	}
	
	public short[] getMeasureIds() {
		return measureIds;
	}
}
