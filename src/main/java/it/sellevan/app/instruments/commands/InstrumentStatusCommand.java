/*
 * Queries the instrument status. On a reply without error, it builds a StatusHeader from the
 * payload, laid out by the schema's answer.payload.data array.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.IStatusHeader;
import it.sellevan.app.core.StatusHeader;

import org.json.JSONArray;
import org.xmlvm.iphone.NSData;

public class InstrumentStatusCommand extends Command {

    protected IStatusHeader statusHeader;

    public InstrumentStatusCommand(CommandSchema schema) {
        // This status request sends null as its params.
        super(schema, null);
    }

    @Override
    public void setPayloadRX(byte[] data) {

        super.setPayloadRX(data);
        if(!inError()) {
            // optJSONObject returns null for a missing key, so the schema must contain both the
            // answer and payload objects, or the chained call fails.
            JSONArray dataStructureScheme = getSchema().getJson().optJSONObject("answer").optJSONObject("payload").optJSONArray("data");
            statusHeader = new StatusHeader(NSData.dataWithBytes(getPayloadRX()), dataStructureScheme);
        }
    }

    @Override
    public void freePayloadRX() {

        super.freePayloadRX();
        // Drops the parsed header along with the payload.
        statusHeader = null;
    }

    public IStatusHeader getStatusHeader() {
        return statusHeader;
    }
}
