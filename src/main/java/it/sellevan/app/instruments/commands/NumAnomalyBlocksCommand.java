/*
 * Asks how many voltage-anomaly blocks a record holds. From a reply without error, it builds a
 * PayloadNumberOfBlocks with no data type.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.PayloadNumberOfBlocks;

import java.util.ArrayList;

public class NumAnomalyBlocksCommand extends AbstractWithRecordIndexCommand {

    private PayloadNumberOfBlocks payload;

    public NumAnomalyBlocksCommand(short recordIndex, CommandSchema schema) {

        init(recordIndex, schema);
    }

    public ArrayList<Byte> buildParams() {

        // The parent's record-index params come first, then the anomaly block index byte.
        ArrayList<Byte> retVal = super.buildParams();
        retVal.add(DATABLOCK_VOLTAGEANOMALIES_INDEX);
        return retVal;
    }

    @Override
    public void setPayloadRX(byte[] data) {

        super.setPayloadRX(data);
        if (!inError()) {
            // Null is passed because anomaly blocks carry no PayloadRecInfo data type.
            payload = new PayloadNumberOfBlocks(getPayloadRX(), getRecordIndex(), null);
        }
    }

    @Override
    public void freePayloadRX() {

        super.freePayloadRX();
        payload = null;
    }

    public PayloadNumberOfBlocks getPayload() {
        return payload;
    }
}
