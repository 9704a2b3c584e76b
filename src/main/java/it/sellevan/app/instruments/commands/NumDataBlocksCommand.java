/*
 * Asks how many data blocks of one data type a record holds. A busy reply counts as an error, and
 * otherwise the reply becomes a PayloadNumberOfBlocks.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.PayloadNumberOfBlocks;
import it.sellevan.app.core.PayloadRecInfo;

import java.util.ArrayList;

public class NumDataBlocksCommand extends AbstractWithRecordIndexCommand {

    /**
     * Declared as Object and protected, so the macrotest subclass can store a PayloadMeasureIdList
     * here instead.
     */
    protected Object payload;
    private PayloadRecInfo.DataType dataType;

    public NumDataBlocksCommand(short recordIndex, PayloadRecInfo.DataType dataType, CommandSchema schema) {

        this.dataType = dataType;
        init(recordIndex, schema);
    }

    public ArrayList<Byte> buildParams() {

        // The data type byte comes after the parent's record-index params.
        ArrayList<Byte> retVal = super.buildParams();
        retVal.add(dataType.getDataTypeForDataBlock());
        return retVal;
    }

    public boolean inError() {
        return super.inError() || isBusy();
    }

    @Override
    public void setPayloadRX(byte[] data) {

        super.setPayloadRX(data);
        if (!inError()) {
            payload = new PayloadNumberOfBlocks(getPayloadRX(), getRecordIndex(), dataType);
        }
    }

    @Override
    public void freePayloadRX() {

        super.freePayloadRX();
        payload = null;
    }

    public Object getPayload() {
        return payload;
    }
}
