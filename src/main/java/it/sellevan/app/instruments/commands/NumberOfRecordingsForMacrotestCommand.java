/*
 * Recording count for macrotests. Every payload byte is a record index, and a busy reply counts as
 * an error.
 */
package it.sellevan.app.instruments.commands;

import java.math.BigInteger;
import java.util.ArrayList;

public class NumberOfRecordingsForMacrotestCommand extends NumberOfRecordingsCommand {

    public NumberOfRecordingsForMacrotestCommand(CommandSchema schema, ArrayList<Byte> params) {
        super(schema, params);
    }

    @Override
    public boolean inError() {

        return super.inError() || isBusy();
    }

    @Override
    public void setPayloadRX(byte[] data) {

        // _setPayloadRX skips the parent's parsing of the payload as a single count.
        super._setPayloadRX(data);
        if (!inError()) {
            numberOfRecordings = getPayloadRX().length;
            recordIndexList = new short[getPayloadRX().length];
            for (int i = 0; i < numberOfRecordings; i++) {
                // Each byte is read as signed, so the payload {0x02, 0x05} gives the indexes 2 and
                // 5, and the count is 2.
                recordIndexList[i] = (new BigInteger(new byte[]{getPayloadRX()[i]})).shortValue();
            }
        }
    }
}
