package it.sellevan.app.instruments.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.Phase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** A command's schema read from a metaprotocol, as the real-time data block command uses it. */
public class CommandSchemaTest {

    private static final String METAPROTOCOL = "{\"name\":\"PQA\",\"features\":[{\"name\":\"RECORDING_ANALYSIS\",\"commands\":["
            + "{\"name\":\"getNumDataBlocks\",\"hex\":\"42\",\"answer\":{\"payload\":{\"data\":[]}}},"
            + "{\"name\":\"getDataBlock\",\"hex\":\"44\",\"answer\":{"
            + "\"payload\":{\"data\":[{\"name\":\"recordindex\",\"len\":\"2\"},{\"name\":\"blockindex\",\"len\":\"4\"},{\"name\":\"datablock\",\"len\":\"0\"}]},"
            + "\"errorpayload\":{\"data\":{\"option\":[{\"name\":\"busy\",\"value\":\"2\"}]}}}}]}]}";

    @Test
    public void readsTheSchemaOfACommandFromTheMetaprotocol() throws Exception {
        // the command is looked up as InstrumentConnector does: feature, then command by name
        JSONArray commands = new MetaProtocol(new JSONObject(METAPROTOCOL)).getFeature("RECORDING_ANALYSIS").optJSONArray("commands");
        JSONObject jsonCommand = null;
        for (int i = 0; i < commands.length(); i++)
            if (commands.optJSONObject(i).optString("name").equals("getDataBlock")) jsonCommand = commands.optJSONObject(i);

        CommandSchema schema = new CommandSchema(jsonCommand);
        assertEquals("getDataBlock", schema.getName());
        assertArrayEquals(new byte[]{0x44}, schema.getHex());
        assertEquals(3, schema.getExpectedAnswer().size());
        assertEquals(1, schema.getErrors().size());
        assertEquals("2", schema.getErrors().get(0).getValueAsString());

        RealTimeDataBlockCommand command = new RealTimeDataBlockCommand(RealTimeDataBlockCommand.PhaseIndex.PHASE2, schema);
        assertEquals(0x44, command.getPayloadTX()[2]);

        // the data block starts after recordindex (2) and blockindex (4): descriptor at 6,
        // system type in the low nibble of 7, buffer number at 6 + 16
        byte[] reply = new byte[279];
        reply[6] = 0x01;
        reply[7] = 0x12;
        reply[22] = 5;
        command.setPayloadRX(reply);
        assertEquals(Phase.PHASE_3ph4w, command.getSysType());
        assertEquals(5, command.getBufferNumber());
    }
}
