/*
 * Passes caller-built parameters and the schema straight to the base command.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

public class SetTimeCommand extends Command {

	private boolean success;
	
	public SetTimeCommand(CommandSchema cInfo, ArrayList<Byte> params) {
		super(cInfo, params);
	}

}
