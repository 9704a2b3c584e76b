/*
 * Implements the info command: opcode 0x49 with no parameters and no schema. The reply is decoded
 * as text and cut at fixed character positions: 0–8 for the name, 8–16 for the serial, 16–30 for
 * the firmware and everything from 30 on for the last field.
 */
package it.sellevan.app.instruments.commands;

public class CommandInfo extends Command {

	public CommandInfo() {
		super();
		// With no parameters the frame is [1, 5, 0x49, 0xA7, 10, 4].
		init("I", new byte[]{(byte) 0x49}, null, null);
	}

	protected String getStringPayloadRX(){
		byte[] result = getPayloadRX();
		return result==null?null:byteArrayToString(result);
	}


	public String getInstrumentName()
	{
		String infoString = getStringPayloadRX();
		// A reply text shorter than the slice end makes substring throw
		// StringIndexOutOfBoundsException, and each getter decodes the reply again.
		return infoString==null?null:infoString.substring(0, 8).trim();
	}

	public String getInstrumentSerial()
	{
		String infoString = getStringPayloadRX();
		return infoString==null?null:infoString.substring(8, 16).trim();
	}

	public String getInstrumentFirmware()
	{
		String infoString = getStringPayloadRX();
		// Removes all whitespace inside the firmware field, not only at its ends.
		return infoString==null?null:infoString.substring(16,30).trim().replaceAll("\\s+","");
	}

	public String getInstrumentLingua()
	{
		String infoString = getStringPayloadRX();
		return infoString==null?null:infoString.substring(30).trim();
	}

}
