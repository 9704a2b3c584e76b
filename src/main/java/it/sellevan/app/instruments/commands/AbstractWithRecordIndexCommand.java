/*
 * Base for commands whose parameter list starts with a two-byte record index. The init methods
 * store the index first and then call the overridable buildParams, so subclasses can append
 * further bytes after the index.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.Utils;

import java.util.ArrayList;

import org.json.JSONObject;

public abstract class AbstractWithRecordIndexCommand extends Command {

	public static byte DATABLOCK_RECORDING_INDEX = 0x00;
	public static byte DATABLOCK_VOLTAGEANOMALIES_INDEX = 0x02;
	
	protected short recordIndex;

	protected void init(short recordIndex, JSONObject jsonCommand){
		init(recordIndex, new CommandSchema(jsonCommand));
	}

	protected void init(short recordIndex, CommandSchema schema){
		// Must be assigned before buildParams runs, because buildParams reads recordIndex to
		// produce the first two parameter bytes.
		this.recordIndex = recordIndex;
		init(schema, buildParams());
	}


	public short getRecordIndex() {
		return recordIndex;
	}

	public ArrayList<Byte> buildParams() {
		// Only the first two bytes returned by Utils.shortToByteArray are sent, in the order that
		// helper returns them.
		byte[] bytesI = Utils.shortToByteArray(recordIndex);
		ArrayList<Byte> parameters = new ArrayList<Byte>();
		parameters.add(Byte.valueOf(bytesI[0]));
		parameters.add(Byte.valueOf(bytesI[1]));
		return parameters;
	}

}
