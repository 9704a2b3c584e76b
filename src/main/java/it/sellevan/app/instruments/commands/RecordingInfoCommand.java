/*
 * Requests info for one recording and parses a successful reply into a PayloadRecInfo, which
 * freePayloadRX drops again.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.PayloadRecInfo;

public class RecordingInfoCommand extends AbstractWithRecordIndexCommand {

	protected PayloadRecInfo info;
	
	public RecordingInfoCommand(short recordIndex, CommandSchema schema) {
		super();
		init(recordIndex, schema);
	}
	
	@Override
	public boolean inError() {
		return super.inError() || isBusy();
	}

	@Override
	public void setPayloadRX(byte[] payload) {
		super.setPayloadRX(payload);
		// inError here includes busy, so busy replies leave the previous info untouched.
		if(!inError()) {
			this.info = new PayloadRecInfo(getRecordIndex(), this.getPayloadRX());
		}
	}
	
	@Override
	public void freePayloadRX() {
		super.freePayloadRX();
		info = null;
	}

	public PayloadRecInfo getInfo() {
		return info;
	}
	
}
