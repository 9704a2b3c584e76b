/*
 * Requests one block of voltage anomaly data for a record. The parameters are the two-byte record
 * index, the anomalies data-block selector and a four-byte block index, seven bytes in all. On a
 * non-error reply the first six bytes are dropped and the rest is wrapped as NSData.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.Utils;

import java.util.ArrayList;
import java.util.Arrays;

import org.xmlvm.iphone.NSData;

public class AnomalyBlockCommand extends AbstractWithRecordIndexCommand {

	private NSData payload;
	private int dataBlockIndex;

	public AnomalyBlockCommand(short recordIndex, int dataBlockIndex, CommandSchema schema) {

		// Set before init, because init calls buildParams, which reads this field.
		this.dataBlockIndex = dataBlockIndex;
		init(recordIndex, schema);

	}

	public int getDataBlockIndex() {
		return dataBlockIndex;
	}

	@Override
	public ArrayList<Byte> buildParams() {
		ArrayList<Byte> bytes = super.buildParams();
		bytes.add(Byte.valueOf(DATABLOCK_VOLTAGEANOMALIES_INDEX));	
		byte[] dataBlockIndex = Utils.intToByteArray(getDataBlockIndex());
		bytes.add(Byte.valueOf(dataBlockIndex[0]));
		bytes.add(Byte.valueOf(dataBlockIndex[1]));
		bytes.add(Byte.valueOf(dataBlockIndex[2]));
		bytes.add(Byte.valueOf(dataBlockIndex[3]));
		return bytes;
	}

	@Override public void setPayloadRX(byte[] payloadRX) {

		super.setPayloadRX(payloadRX);
		if(!inError()){
			// A reply of exactly six bytes gives an empty payload, and a reply shorter than six
			// bytes makes copyOfRange throw.
			byte[] trimmedPayload = Arrays.copyOfRange(getPayloadRX(), 6, getPayloadRX().length);
			payload  = NSData.dataWithBytes(trimmedPayload);
		}

	}

	@Override public void freePayloadRX() {

		super.freePayloadRX();
		// Cleared along with the raw reply so getPayload returns null after freeing.
		payload = null;

	}

	public NSData getPayload() {
		return payload;
	}

}
