/*
 * A command with no schema whose error state is only the public flag that callers set.
 */
package it.sellevan.app.instruments.commands;

public class ReadingDataForAnomaliesFakeCommand extends Command {

	public boolean inError = false;
	
	public ReadingDataForAnomaliesFakeCommand() {
		super();
		
	}

	@Override
	public boolean inError() {
		return inError;
	}
	
}
