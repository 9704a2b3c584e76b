/*
 * Requests the data of one measure. buildParams replaces the parent's version, so the record index
 * is stored but never sent: the parameters are the two-byte measure index followed by 0x01. A
 * non-error reply is kept whole, without trimming.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.Utils;

import java.util.ArrayList;

public class DataOfTestNumberCommand extends AbstractWithRecordIndexCommand {

	private short measureIndex;
	private byte[] payload;

	public DataOfTestNumberCommand(short recordIndex, short measureIndex,
			CommandSchema schema) {
		// Set before init, because init calls buildParams, which reads measureIndex.
		this.measureIndex = measureIndex;
		init(recordIndex, schema);
	}

	public short getMeasureIndex() {
		return measureIndex;
	}

	/**
	 * Does not call super.buildParams, so the frame carries three parameter bytes and its length
	 * byte is 8.
	 */
	@Override public ArrayList<Byte> buildParams() {
		ArrayList<Byte> parameters = new ArrayList<Byte>();
		byte[] measureIndex = Utils.shortToByteArray(getMeasureIndex());
		parameters.add(Byte.valueOf(measureIndex[0]));
		parameters.add(Byte.valueOf(measureIndex[1]));
		parameters.add(Byte.valueOf((byte)0x01));
		
		return parameters;
	}

	@Override public void setPayloadRX(byte[] payloadRX) {
		super.setPayloadRX(payloadRX);
		if(!inError()){
			// Refers to the same array as payloadRX; freePayloadRX then swaps in an empty array
			// and nulls this field.
			payload = getPayloadRX();
		}
	}

	/* (non-Javadoc)
	 * @see it.sellevan.app.instruments.commands.Command#inError()
	 */
	@Override public boolean inError() {
		return super.inError();
	}
	
	@Override public void freePayloadRX() {
		super.freePayloadRX();
		payload = null;
	}

	public byte[] getPayload() {
		return payload;
	}
	
	
}
