/*
 * Counts inrush recordings the same way as plain recordings, but numbers their record indexes from
 * 201 instead of 1.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

public class NumberOfInrushCommand extends NumberOfRecordingsCommand {

    public NumberOfInrushCommand(CommandSchema schema, ArrayList<Byte> params) {
        super(schema, params);
    }

    @Override
    protected short[] buildRecordIndexList(long numberOfRecordings) {

        short[] retVal = new short[(new Long(numberOfRecordings)).intValue()];
        for (int i = 1; i <= numberOfRecordings; i++) {
            // For 3 recordings this gives 201, 202 and 203.
            retVal[i - 1] = Integer.valueOf(i + 200).shortValue();
        }
        return retVal;
    }
}
