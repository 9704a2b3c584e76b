/*
 * Builds a header and a data block for a continuity test (data type 1) field by field from
 * VerifyTestCollection's own list of enabled keys, so the schema and the bytes stay in step. It
 * then checks the parsed measure groups, their values, units and outcomes, and the collection's
 * overall status. Each schema entry names a "label:field" key, gives its byte length and carries
 * an extra of family|cid, and the data bytes are written in the same order as the entries.
 */
package it.sellevan.app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlvm.iphone.NSData;

/** A continuity test (data type 1) parsed from its header and data block into measure groups. */
@RunWith(RobolectricTestRunner.class)
public class VerifyTestCollectionTest {

    @Test
    public void parsesHeaderAndDataBlockIntoMeasureGroups() throws Exception {
        // header: type code 1 little-endian in bytes 1-2, then order number 7
        JSONArray headerScheme = new JSONArray("[{\"name\":\"type\",\"len\":\"3\"},{\"name\":\"ordernumber\",\"len\":\"2\"}]");
        // By the schema, bytes 0 to 2 are the type and bytes 3 to 4 the order number, and 0x00,
        // 0x07 reads as 7.
        VerifyHeader header = new VerifyHeader(new byte[]{0x00, 0x01, 0x00, 0x00, 0x07}, headerScheme);

        // outcome byte of each group's additional field; 0xE0 marks testtimeset as excluded
        HashMap<String, Integer> outcomes = new HashMap<>();
        outcomes.put("rlimit", 0xA0);              // parameter available
        outcomes.put("testtimeset", 0xE0);         // excluded
        outcomes.put("r+measured", 0x00);          // OK
        outcomes.put("testcurrent+measured", 0x62); // NO, 2 decimals
        outcomes.put("testtimemeasured+", 0x20);   // OK*
        outcomes.put("rcalmeasured", 0x00);        // OK

        // schema and data block built from the class's own key table for type 1; a field the table
        // does not list comes first and is skipped
        JSONArray schema = new JSONArray();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        schema.put(new JSONObject("{\"name\":\"unlisted:value\",\"len\":\"2\",\"extra\":\"meas|99\"}"));
        data.write(new byte[]{(byte) 0xFF, (byte) 0xFF});
        String[] keys = VerifyTestCollection.enabledKeysForDataType((short) 1);
        // The 16 keys cover the six labels in the map, each with several fields.
        assertEquals(16, keys.length);
        HashMap<String, Integer> cids = new HashMap<>();
        for (String key : keys) {
            String label = key.split(":")[0];
            // Cids are numbered from 1 by each label's first appearance, so every field of one
            // label carries the same cid in its extra.
            if (!cids.containsKey(label)) cids.put(label, cids.size() + 1);
            // Only the limit and the set test time are parameters; every other label is a
            // measurement.
            String family = label.equals("rlimit") || label.equals("testtimeset") ? "param" : "meas";
            JSONObject element = new JSONObject().put("name", key).put("extra", family + "|" + cids.get(label));
            if (key.endsWith(":measureunit")) {
                // The unit byte 2 selects the option "mOhm".
                element.put("len", "1").put("option", new JSONArray("[{\"value\":1,\"name\":\"Ohm\"},{\"value\":2,\"name\":\"mOhm\"}]"));
                data.write(2);
            } else if (key.equals("testcurrent+measured:value")) {
                element.put("len", "4"); // float, big-endian: 1.5
                // 0x3FC00000 is the IEEE 754 single-precision value 1.5.
                data.write(new byte[]{0x3F, (byte) 0xC0, 0x00, 0x00});
            } else if (key.endsWith(":value")) {
                element.put("len", "2").put("little", "1"); // 0x1234 little-endian
                // The bytes 0x34, 0x12 read little-endian as 0x1234, which is 4660.
                data.write(new byte[]{0x34, 0x12});
            } else {
                element.put("len", "1");
                data.write(outcomes.get(label));
            }
            schema.put(element);
        }

        // The header, the data wrapped as NSData and the schema are passed in, with null as the
        // third argument.
        VerifyTestCollection collection = new VerifyTestCollection(header, NSData.dataWithBytes(data.toByteArray()), null, schema);

        assertEquals(Integer.valueOf(7), header.getOrder());
        HashMap<String, VerifyTestMeasureGroup> groups = new HashMap<>();
        for (VerifyTestMeasureGroup g : collection.getMeasureGroups()) groups.put(g.getPrefix(), g);
        // Six labels less the excluded set test time leave five groups, keyed here by prefix.
        assertEquals(5, groups.size());
        assertNull(groups.get("testtimeset"));

        VerifyTestMeasureGroup r = groups.get("r+measured");
        assertEquals("meas", r.getFamily());
        assertEquals("4660", r.getVerifyValue().getValue());
        assertEquals("mOhm", r.getVerifyMeasureUnit().getValue());
        assertEquals("1.5", groups.get("testcurrent+measured").getVerifyValue().getValue());
        assertEquals(2, groups.get("testcurrent+measured").getVerifyAdditional().getOutcome().getNumDecimals());
        assertEquals(true, groups.get("rlimit").getVerifyAdditional().getOutcome().isParameterAvailable());

        // the lowest non-empty outcome decides the collection's status
        assertEquals(Outcome.OUTCOMESTATUS.OUTCOMESTATUS_NO, collection.getOutcomestatus());
        // Both spellings of the status getter must give the same result.
        assertEquals(Outcome.OUTCOMESTATUS.OUTCOMESTATUS_NO, collection.getOutcomeStatus());
    }
}
