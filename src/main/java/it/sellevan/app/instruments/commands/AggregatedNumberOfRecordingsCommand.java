/*
 * Presents several NumberOfRecordingsCommand replies as one. It reports an error if any child is
 * in error, sums the children's recording counts, and joins their record index lists in list
 * order.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class AggregatedNumberOfRecordingsCommand extends NumberOfRecordingsCommand {

	private ArrayList<NumberOfRecordingsCommand> commands;

	public AggregatedNumberOfRecordingsCommand(CommandSchema schema, ArrayList<NumberOfRecordingsCommand> commands) {
		// Passes null parameters because this object is never sent itself; every answer comes from
		// the wrapped commands.
		super(schema, null);
		this.commands = commands;
	}
	
	@Override public boolean inError() {
		for(NumberOfRecordingsCommand command : commands)
		{
			if(command.inError())
				return true;
		}
		return false;
	}
	
	@Override public long getNumberOfRecordings() {
		long retVal = 0;
		for(NumberOfRecordingsCommand command : commands)
		{
			retVal += command.getNumberOfRecordings();
		}
		return retVal;
	}

	@Override
	public short[] getRecordIndexList() {
		// Starts empty, so an empty command list yields an empty array; children returning [1,2]
		// and [5] give [1,2,5].
		short [] retVal = new short[]{};
		for(NumberOfRecordingsCommand command : commands)
		{
			retVal = ArrayUtils.addAll(retVal, command.getRecordIndexList());
		}
		return retVal;
	}
}
