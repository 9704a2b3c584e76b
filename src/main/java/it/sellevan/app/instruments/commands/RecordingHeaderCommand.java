/*
 * Requests the header of one recording and keeps the reply wrapped as NSData.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

import org.xmlvm.iphone.NSData;

public class RecordingHeaderCommand extends AbstractWithRecordIndexCommand {

	private NSData payload;
	
	public RecordingHeaderCommand(short recordIndex, CommandSchema schema) {
		super();
		init(recordIndex, schema);
	}

	@Override
	public ArrayList<Byte> buildParams() {
		ArrayList<Byte> bytes = super.buildParams();
		// Adds the recording data-block selector after the record index parameters from the base
		// class.
		bytes.add(DATABLOCK_RECORDING_INDEX);
		return bytes;
	}
		
	@Override
	public void setPayloadRX(byte[] payload) {
		super.setPayloadRX(payload);
		// On an error reply, the previously wrapped payload is kept.
		if(!inError()) {
			this.payload = NSData.dataWithBytes(payload);
		}
	}
	
	@Override
	public void freePayloadRX() {
		super.freePayloadRX();
		payload = null;
	}

	public NSData getPayload() {
		return payload;
	}
	
}
