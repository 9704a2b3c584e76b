/*
 * A variant of RecordingInfoCommand that sends only the record index and reshapes the reply into
 * the 36-byte layout that PayloadRecInfo is given.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.PayloadRecInfo;
import it.sellevan.app.core.Utils;

import java.util.ArrayList;

public class RecordingInfoCommandForMacrotest extends RecordingInfoCommand {

	public RecordingInfoCommandForMacrotest(short recordIndex,
			CommandSchema schema) {
		super(recordIndex, schema);
	}
	
	@Override
	public void setPayloadRX(byte[] payload) {
		super._setPayloadRX(payload);
		if (!inError() && !isBusy()) {
			// Received bytes 3 to 26 land at offsets 11 to 34, for example _payload[11] = rx[3],
			// so the reply needs at least 27 bytes.
			byte[] _payload = new byte[12 + 24];
			// the first 11 bytes are zero
			for(int i=0; i<=10; i++) {
				_payload[i] = 0x00;
			}
			// copy the received record info after the leading zeros
			for(int i=11; i<=34; i++) {
				_payload[i] = getPayloadRX()[i-11 + 3];
			}
			
			_payload[35] = 0x00;
						
			this.info = new PayloadRecInfo(getRecordIndex(), _payload);
		}
		
	}
	
	@Override
	public ArrayList<Byte> buildParams() {
		
		// Replaces the base parameters entirely.
		byte byteI =  Utils.shortToByte(getRecordIndex());
		ArrayList<Byte> parameters = new ArrayList<Byte>();
		parameters.add(byteI);
		
		return parameters;
	}
	
}
