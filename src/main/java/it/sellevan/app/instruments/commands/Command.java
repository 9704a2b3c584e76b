/*
 * Builds the outgoing frame for a one-byte opcode and its parameter bytes, keeps the reply, and
 * classifies single-byte ERR or BUSY replies. The frame is 1, parameter count plus 5, opcode,
 * parameters, checksum, 10, 4. Subclasses override setPayloadRX: they call it first and then parse
 * the stored reply.
 */
package it.sellevan.app.instruments.commands;

import android.util.Log;

import it.sellevan.app.core.Utils;
import it.sellevan.app.instruments.connectors.BaseConnector;

import java.util.ArrayList;

public class Command implements ICommand{
	private byte[] hex;
	private String name;
	private ArrayList<Byte> parameters;
	protected byte[] payloadRX;
	private byte[] payloadTX;
	private CommandSchema schema;

	private boolean freed = false;
	
	/**
	 * Leaves every field null; subclasses must call an init method before the command is used.
	 */
	protected Command(){
		// Avoid direct instance of Command
	}

	public Command(CommandSchema commandSchema, ArrayList<Byte> params) {
		init(commandSchema, params);
	}

	public static String byteArrayToString(byte[] message) {
		return Utils.byteArrayToString(message);
	}

	protected void init(CommandSchema commandSchema, ArrayList<Byte> params) {
		init(commandSchema.getName(), commandSchema.getHex(), params, commandSchema);
	}

	protected void init(String cmdName, byte[] hexcommand,
			ArrayList<Byte> params, CommandSchema cmdschema)
	{
		schema = cmdschema;
		name = cmdName;
		hex = hexcommand;
		parameters = params;
		// The frame is built once here, so later changes to the parameters list do not alter
		// payloadTX.
		payloadTX = prepareSSCommand(hex, parameters);
	}

	/**
	 * Sums the bytes with 8-bit wraparound, then returns the negation of sum plus 10, so the
	 * bytes, the checksum and the following 10 add up to 0 mod 256. For [1,5,0x49] the sum is 79,
	 * plus 10 is 89, and the result is 167 (0xA7): 79+167+10 = 256.
	 */
	public byte checksumSS(ArrayList<Byte> packet) {
		byte chk = 0;
		for(int i = 0; i < packet.size(); i++) {
			chk = (byte) (packet.get(i).byteValue() + chk);
		}
		return (byte) (256 - (byte)(chk + 10) % 256);
	}

	public byte[] getHex() {
		return hex;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Byte> getParameters() {
		return parameters;
	}

	/**
	 * @return the payloadRX
	 */
	public byte[] getPayloadRX() {
		return payloadRX;
	}

	/**
	 * @return the payloadTX
	 */
	public byte[] getPayloadTX() {
		return payloadTX;
	}

	public CommandSchema getSchema() {
		return schema;
	}

	public byte[] prepareSSCommand(byte[] hexcommand, ArrayList<Byte> params) {
		byte add = 0;
		if(params != null)
		{
			add = (byte) params.size();
		}
		ArrayList<Byte> data = new ArrayList<Byte>();
		data.add((byte)1);
		data.add((byte)(add+5));
		// Only the first opcode byte is used, so hexcommand must hold at least one byte.
		data.add(hexcommand[0]);
		if(params != null)
		{
			for(int i = 0; i < params.size(); i++) {
				data.add(params.get(i));
			}
		}
		// Computed over everything added so far, from the leading 1 through the last parameter.
		data.add(Byte.valueOf(checksumSS(data)));
		data.add(Byte.valueOf((byte) 10));
		data.add((byte)4);
		byte[] res = new byte[data.size()];
		for(int i = 0; i < data.size(); i++) {
			res[i] = ((Byte)data.get(i)).byteValue();
		}
		return res;
	}

	protected void _setPayloadRX(byte[] payloadRX) {

		this.payloadRX = payloadRX;
		// Logs the sent and received frames in hex so a failing exchange can be traced.
		if(inError())
			Log.e(getClass().getSimpleName(), String.format("Error for command %s: sent \"%s\", received: \"%s\"", getName(), Utils.byteArrayToStringHex(getPayloadTX()), Utils.byteArrayToStringHex(getPayloadRX())));
	}
	
	public void setPayloadRX(byte[] payloadRX) {
		_setPayloadRX(payloadRX);
	}

	/* (non-Javadoc)
	 * @see it.sellevan.app.instruments.commands.ICommand#inError()
	 */
	public boolean inError() {
		// Only a reply that is exactly the single ERR byte counts as an error; after freePayloadRX
		// the reply is empty, so this returns false.
		return (payloadRX.length == 1 && payloadRX[0] == BaseConnector.ERR);
	}
	
	
	/* (non-Javadoc)
	 * @see it.sellevan.app.instruments.commands.ICommand#isBusy()
	 */
	public boolean isBusy(){
		return (payloadRX.length == 1 && payloadRX[0] == BaseConnector.BUSY);
	}

	public void freePayloadRX(){
		// Replaced with an empty array rather than null, so inError and isBusy can still read its
		// length.
		payloadRX = new byte[0];
		freed = true;
	}

	public boolean isFreed() {
		return freed;
	}

	public boolean isResendCommandDisabled() {
		return false;
	}
}
