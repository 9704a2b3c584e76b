/*
 * Sends the schema's command with five zero parameter bytes; it differs from the delete-last
 * request only in the second byte.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

public class RecordingsDeleteAllCommand extends Command {

	public RecordingsDeleteAllCommand(CommandSchema cInfo) {
		ArrayList<Byte> params = new ArrayList<Byte>();
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 0));
		
		init(cInfo, params);
	}

}
