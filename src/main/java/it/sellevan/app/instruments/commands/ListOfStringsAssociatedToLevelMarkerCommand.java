/*
 * Requests the level-marker strings with the fixed params 0x01 0x02 0x03. From a reply without
 * error, it builds a map from a zero-based index to a UTF-8 string.
 */
package it.sellevan.app.instruments.commands;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ListOfStringsAssociatedToLevelMarkerCommand extends Command {


    private HashMap<Integer, String> payload;

    public ListOfStringsAssociatedToLevelMarkerCommand(CommandSchema schema) {

        ArrayList<Byte> params = new ArrayList<>();
        params.add((byte) 0x01);
        params.add((byte) 0x02);
        params.add((byte) 0x03);
        init(schema, params);
    }

    @Override
    public void setPayloadRX(byte[] data) {

        super.setPayloadRX(data);
        if (!inError()) {
            payload = new HashMap<>();
            // Reads the raw reply: data[2] is the string count and data[4] the length of each
            // string, doubled to get bytes. Each single byte is signed, so a count byte of 0x80 or
            // more is negative and leaves the map empty.
            final int totalNumberOfStrings = new BigInteger(new byte[]{data[2]}).intValue();
            final int lengthOfStrings = new BigInteger(new byte[]{data[4]}).intValue() * 2;
            for (int i = 0; i < totalNumberOfStrings; i++) {
                // Strings sit back to back from byte 5. With a count of 3 and data[4]=4, each
                // string is 8 bytes, and string 1 covers bytes 13 to 20. If the reply is shorter,
                // copyOfRange pads with zero bytes.
                final int readFrom = (i * lengthOfStrings) + 5;
                final int readTo = readFrom + lengthOfStrings;
                try {
                    byte[] copy = Arrays.copyOfRange(data, readFrom, readTo);
                    String str = new String(copy, "UTF-8");
                    payload.put(i, str);
                } catch (UnsupportedEncodingException e) {
                    Log.e(getClass().getSimpleName(), String.format("Error on parsing macrotest level string for index %d", i), e);
                }
            }
        }
    }

    public HashMap<Integer, String> getPayload() {
        return payload;
    }
}
