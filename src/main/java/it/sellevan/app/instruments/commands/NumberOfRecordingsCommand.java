/*
 * Asks the instrument how many recordings it holds, then builds the matching list of record
 * indexes. Subclasses override buildRecordIndexList to change the numbering.
 */
package it.sellevan.app.instruments.commands;

import java.math.BigInteger;
import java.util.ArrayList;

public class NumberOfRecordingsCommand extends Command {

    protected long numberOfRecordings;
    protected short[] recordIndexList;

    public NumberOfRecordingsCommand(CommandSchema schema, ArrayList<Byte> params) {
        super(schema, params);
    }

    /**
     * Indexes run from 1 to the count, so a count of 4 gives 1, 2, 3, 4.
     */
    protected short[] buildRecordIndexList(long numberOfRecordings) {

        final short[] retVal = new short[(new Long(numberOfRecordings)).intValue()];
        for (int i = 1; i <= numberOfRecordings; i++) {
            retVal[i - 1] = Integer.valueOf(i).shortValue();
        }
        return retVal;
    }

    @Override
    public void setPayloadRX(byte[] data) {

        super.setPayloadRX(data);
        if (!inError()) {
            // The whole payload is read as one signed big-endian number, so {0x01, 0x00} gives 256
            // and {0xFF} gives -1.
            final long count = new BigInteger(getPayloadRX()).longValue();
            // The count is clamped to 0..32767, so every index fits in a short and the array size
            // is never negative; -1 becomes 0.
            numberOfRecordings = Math.max(0L, Math.min(count, (long) Short.MAX_VALUE));
            recordIndexList = buildRecordIndexList(numberOfRecordings);
        }
    }

    @Override
    public void freePayloadRX() {

        super.freePayloadRX();
        numberOfRecordings = 0;
    }

    public long getNumberOfRecordings() {
        return numberOfRecordings;
    }

    public short[] getRecordIndexList() {
        return recordIndexList;
    }
}
