/*
 * Asks for the header of one measure within a record and keeps the reply payload while the reply
 * is not an error. When the record index is negative, the measure index is taken from the reply
 * instead.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.Utils;

import java.math.BigInteger;
import java.util.ArrayList;

public class HeaderOfTestNumberCommand extends AbstractWithRecordIndexCommand {

    private short measureIndex;
    private byte[] payload;
    public static byte ERR_MACROTEST_HEADER = 0x33;

    public HeaderOfTestNumberCommand(short recordIndex, short measureIndex, CommandSchema schema) {
        this.measureIndex = measureIndex;
        init(recordIndex, schema);
    }

    public short getMeasureIndex() {
        return measureIndex;
    }

    /**
     * With a record index of 0 or more, the params are the two bytes from Utils.shortToByteArray
     * of the measure index, followed by 0x01, three bytes in all. A negative record index sends
     * just the two bytes 0xFF 0xFF.
     */
    public ArrayList<Byte> buildParams() {
        ArrayList<Byte> retVal = new ArrayList<>();
        if (getRecordIndex() >= 0) {
            final byte[] measureIndexBytes = Utils.shortToByteArray(getMeasureIndex());
            retVal.add(measureIndexBytes[0]);
            retVal.add(measureIndexBytes[1]);
            retVal.add((byte) 0x01);
        } else {
            retVal.add((byte) 0xFF);
            retVal.add((byte) 0xFF);
        }
        return retVal;
    }

    @Override
    public void setPayloadRX(byte[] data) {

        super.setPayloadRX(data);
        if (!inError()) {
            this.payload = getPayloadRX();
            // Reads the raw reply, not getPayloadRX. For example, data[4]=0x05 and data[5]=0x01
            // build 0x0105, which is 261.
            if (getRecordIndex() < 0) {
                // measure index is sent little-endian at bytes 4-5
                this.measureIndex = new BigInteger(new byte[]{data[5], data[4]}).shortValue();
            }
        }
    }

    public boolean inError() {
        // A reply made of the single byte ERR_MACROTEST_HEADER also counts as an error.
        return super.inError() || (payloadRX.length == 1 && payloadRX[0] == ERR_MACROTEST_HEADER);
    }

    @Override
    public void freePayloadRX() {
        super.freePayloadRX();
        payload = null;
    }

    public byte[] getPayload() {
        return payload;
    }
}
