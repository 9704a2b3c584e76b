/*
 * Sends the schema's command with one parameter byte 1, where start recording sends 0.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

public class StopRecordingCommand extends Command {

	public StopRecordingCommand(CommandSchema cInfo) {
		ArrayList<Byte> params = new ArrayList<Byte>();
		params.add(new Byte((byte) 1));
		init(cInfo, params);
	}

}
