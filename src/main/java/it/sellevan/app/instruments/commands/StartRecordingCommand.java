/*
 * Sends the schema's command with one parameter byte 0, where stop recording sends 1.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

public class StartRecordingCommand extends Command {

	public StartRecordingCommand(CommandSchema cInfo) {
		ArrayList<Byte> params = new ArrayList<Byte>();
		params.add(new Byte((byte) 0));
		init(cInfo, params);
	}

}
