/*
 * Sends the schema's command with parameters 0, 1, 0, 0, 0; the second byte set to 1 is what
 * separates it from delete-all.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

public class RecordingsDeleteLastCommand extends Command {

	public RecordingsDeleteLastCommand(CommandSchema cInfo) {
		ArrayList<Byte> params = new ArrayList<Byte>();
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 1));
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 0));
		
		init(cInfo, params);
	}

}
