/*
 * Reuses the data-block request for macrotests but sends only the record index as one byte. It
 * parses the reply into a PayloadMeasureIdList, and the inherited inError still treats a busy
 * reply as an error.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.PayloadMeasureIdList;
import it.sellevan.app.core.PayloadRecInfo;
import it.sellevan.app.core.Utils;

import java.util.ArrayList;

public class NumDataBlocksCommandForMacrotest extends NumDataBlocksCommand {

    public NumDataBlocksCommandForMacrotest(short recordIndex, PayloadRecInfo.DataType dataType, CommandSchema schema) {
        super(recordIndex, dataType, schema);
    }

    @Override
    public void setPayloadRX(byte[] data) {

        // Calling _setPayloadRX skips the parent's PayloadNumberOfBlocks parsing.
        super._setPayloadRX(data);
        if (!inError()) {
            payload = new PayloadMeasureIdList(getPayloadRX(), getRecordIndex());
        }
    }

    @Override
    public ArrayList<Byte> buildParams() {

        // Replaces the parent's params entirely, with no data type byte.
        final byte recordByte = Utils.shortToByte(getRecordIndex());
        ArrayList<Byte> retVal = new ArrayList<>();
        retVal.add(recordByte);
        return retVal;
    }
}
