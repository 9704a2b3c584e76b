/*
 * Decodes one binary test record into groups of named items keyed by an integer group id, using a
 * JSON schema that gives each field's name, byte length, byte order, option labels and grouping,
 * and keeps the record's header, media flags and loaded media bytes alongside. The constructor
 * hands the record bytes to buildCollection, which reads the fields back to back in schema order
 * and keeps only those whose names appear in the list enabledKeysForDataType returns for the
 * header's data structure type. buildCollection then folds the groups' outcome statuses into the
 * instance through the OutcomeStatusRetainer methods and drops excluded groups. loadMedia uses the
 * media flags and the header to pick archive entry names and fills the image, note, audio and
 * video byte fields from the cloud item's archive. Instances sort by the header's order value.
 */
package it.sellevan.app.core;

import android.util.Log;
import android.content.Context;
import android.support.annotation.NonNull;
import com.pelsavik.android.FloatUtils;

import com.chilkatsoft.CkString;
import com.chilkatsoft.CkZipEntry;
import com.pelsavik.android.DateUtils;

import it.sellevan.app.database.models.CachedVerifyCloudItem;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.utils.ZipUtils;

import java.math.BigInteger;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlvm.iphone.NSData;

/**
 * Acts as its own OutcomeStatusRetainer: the constructor passes this into buildCollection, so the
 * status that buildCollection settles on ends up in the outcomestatus field and is read back
 * through getOutcomeStatus or getOutcomestatus. Comparable lets a list of records be sorted by the
 * header's order value, as compareTo shows further down.
 */
public class VerifyTestCollection implements OutcomeStatusRetainer, Comparable<VerifyTestCollection> {

	/**
	 * The header is read in three places: its data structure type picks the enabled key list at
	 * construction, its measurement date builds the file name suffix in loadMedia, and its order
	 * value drives compareTo.
	 */
	private VerifyHeader header; // header del record
	/**
	 * Maps each group id, taken from the part after the pipe in a schema element's extra string,
	 * to the group holding that id's items. The map is built once in the constructor and is never
	 * reassigned by the shown code; getMeasureGroups hands out copies of its value list.
	 */
	private HashMap<Integer, VerifyTestMeasureGroup> collection;

	/**
	 * Holds the audio, note, image and video availability flags plus the cloud item whose archive
	 * loadMedia reads. It is dereferenced without a null check by every media getter and setter,
	 * by getCloudItem and by loadMedia, so a null value given to the constructor makes those calls
	 * throw NullPointerException.
	 */
	private ModuleData.VerifyMediaData media;
	
	/**
	 * Costruttore della classe
	 */
	public VerifyTestCollection(VerifyHeader header, NSData recData, ModuleData.VerifyMediaData media, JSONArray dataSchema) {

		// Header and media are stored before the collection is built; buildCollection is static
		// and does not read either field, so the order of these two assignments relative to the
		// build does not change the result.
		this.header = header;
		this.media = media;

		enabledKeysForDataType(header.getDataStructureType());

		// Passing this as the retainer makes buildCollection set outcomestatus on this instance.
		// Java runs the field initializer that sets outcomestatus to null before the constructor
		// body, so the status written here is the one that stays. The data structure type is read
		// from the header again here, so the same key list chosen by that type is the one used to
		// filter the fields.
		this.collection = buildCollection(recData.getBytes(), dataSchema, header.getDataStructureType(), this);
	}

	/**
	 * Works in three passes over one record. First it walks the schema in order, cutting a field
	 * of the stated length from the byte array for each element, turning it into text and, when
	 * the element's name is enabled for the data structure type, adding an item to the group named
	 * in the element's extra string. Second it sets the retainer to INVALID and lowers it to the
	 * smallest non-empty status among the groups' additional items, noting groups that ask to be
	 * excluded. Third it deletes those groups. A null retainer skips the status work but
	 * exclusions still apply, so the method can be called without an instance.
	 */
	@SuppressWarnings("unused")
	public static HashMap<Integer, VerifyTestMeasureGroup> buildCollection(byte[] data, JSONArray dataSchema, short dataStructureType, OutcomeStatusRetainer outcomeStatusRetainer) {

		// The key list is fetched once per call and only tested for membership. For a type code
		// with no case in the switch the list is empty, so every field is still read and position
		// still advances, but no item is created and the method returns an empty map after setting
		// the retainer to INVALID.
		String[] enabledKeys = enabledKeysForDataType(dataStructureType);

		// Keyed by group id; a HashMap gives no ordering, so groups come back in hash order rather
		// than schema order or id order.
		HashMap<Integer, VerifyTestMeasureGroup> collection = new HashMap<Integer, VerifyTestMeasureGroup>();

		byte[] bytes;
		int byteLen;
		int readValue;
		// Byte offset of the next field. It starts at 0 and grows by each element's length, so the
		// schema must list every field of the record, in record order and with no gaps, or every
		// later field is read from the wrong offset.
		int currentPos = 0;

		// The schema array is walked exactly once, index by index; its order is the byte layout of
		// the record. Reading past the end of data throws ArrayIndexOutOfBoundsException, which is
		// not caught here, so a schema describing more bytes than the record holds aborts the
		// whole build.
		for (int i = 0; i < dataSchema.length(); i++) {
			JSONObject element = null;
			try {
				// The element is parsed again from its own text so that the later put calls that
				// add "value" and "valuetype" land on a fresh object and leave the caller's schema
				// untouched, which lets the same schema be reused for the next record.
				element = new JSONObject(dataSchema.optJSONObject(i).toString());
			} catch (JSONException ignored) {
			}
			// Only a parsed element takes part; when this branch is skipped currentPos does not
			// move, so the element's bytes are not consumed.
			if (element != null) {

				// recupero informazioni sull'elemento dal JSON
				String elementName = element.optString("name", "");
				// A missing "len" gives 0: the byte array is empty, BigInteger of an empty
				// magnitude is zero, the offset does not move and no switch case matches, so an
				// enabled item of length 0 gets no value or value type from this method.
				byteLen = element.optInt("len", 0);
				bytes = new byte[byteLen];
				// Only the exact text "1" selects the reversed byte order; "0", a missing key or
				// any other text leaves the field in its stored order.
				boolean little = element.optString("little", "0").equals("1") ? true : false;

				// recupero i byte dal buffer
				for (int j = 0; j < byteLen; j++) {
					// Copies the field so that bytes always ends up most significant byte first.
					// Example with currentPos 10 and byteLen 2: big-endian reads data[10] then
					// data[11]; little reads index (2-1)+10-0 = 11 for j 0 and 10 for j 1, so a
					// stored pair 0x2C 0x01 becomes 0x01 0x2C. Every later step, including the
					// float decode, relies on this order.
					bytes[j] = data[((little) ? (byteLen-1)+currentPos-j : currentPos+j)];
				}
				// Signum 1 makes the magnitude unsigned, so 0xFF 0xFE decodes to 65534 and a
				// single 0xC8 to 200, never to a negative number.
				BigInteger currValue = new BigInteger(1, bytes);
				// The offset advances before the enabled-key test, so fields that are not enabled
				// still consume their bytes and keep the following fields aligned.
				currentPos += byteLen;

				// Stays null for every element except a one-byte field without options; that
				// value, null or not, is what the Outcome for an additional item receives a few
				// lines below.
				Byte byteValue = null;

				// converto in stringa il valore recuperato impostandolo come attributo del JSON
				switch (byteLen) {

					// Four-byte fields are always treated as floats. BIG_ENDIAN is correct for
					// both byte orders because the copy loop has already put the bytes most
					// significant first. Example: a little-endian record holding 00 00 80 3F is
					// copied as 3F 80 00 00, which as an IEEE 754 single is 1.0.
					case 4:
						// recupero come float
						try {
							// The float is stored as its Java text form, so 1.0 becomes "1.0"; a
							// JSONException from put is logged and the element simply lacks a
							// value.
							element.put("value", String.valueOf(FloatUtils.byteArrayToFloat(bytes, ByteOrder.BIG_ENDIAN)));
							element.put("valuetype", "float");
						} catch (JSONException e) {
							Log.e(VerifyTestCollection.class.getSimpleName(), e.getMessage(), e);
						}
						break;

					// Two-byte fields become integers through the unsigned BigInteger, so the
					// range is 0 to 65535 and no sign is ever applied.
					case 2:
						// recupero come intero
						try {
							// Example: bytes 0x01 0x2C give 256 + 44 = 300, stored as the text
							// "300" with value type "int".
							element.put("value", String.format("%d", currValue.intValue()));
							element.put("valuetype", "int");
						} catch (JSONException e) {
							Log.e(VerifyTestCollection.class.getSimpleName(), e.getMessage(), e);
						}
						break;

					// One-byte fields have two readings: a plain number when the element has no
					// "option" array, or an option's name when it does.
					case 1:
						// se ha le option lo recupero come la label associata al valore
						// altrimenti come intero
						JSONArray options = element.optJSONArray("option");
						// Without options the number is stored as text and the raw byte is also
						// kept in byteValue for an additional item's Outcome.
						if (options == null) {
							try {
								element.put("value", String.format("%d", currValue.intValue()));
								element.put("valuetype", "int");
								// byteValue narrows the unsigned value back to a signed Java byte,
								// so a read value of 200 is kept as -56 while the text value stays
								// "200".
								byteValue = new Byte(currValue.byteValue());
							} catch (JSONException e) {
								Log.e(VerifyTestCollection.class.getSimpleName(), e.getMessage(), e);
							}
						} else {
							// The unsigned value, 0 to 255, is what the option values are compared
							// against.
							readValue = currValue.intValue();
							// Options are tried in array order and the loop stops at the first
							// match, so if two options share a value the earlier one's name is
							// used. When none matches, no value or value type is put and byteValue
							// stays null.
							for (int o = 0; o < options.length(); o++) {
								JSONObject option = options.optJSONObject(o);
								// optInt returns 0 for an option without a "value" key, so such an
								// option matches a read value of 0. Null entries in the array are
								// skipped.
								if (option != null && option.optInt("value") == readValue) {
									try {
										element.put("value", option.optString("name"));
										element.put("valuetype", "string");
									} catch (JSONException e) {
										Log.e(VerifyTestCollection.class.getSimpleName(), e.getMessage(), e);
									}
									break;
								}
							}
						}
						// Lengths other than 1, 2 and 4 match no case, so such elements still
						// advance the offset but get no value or value type.
						break;
				}

				// inserisco l'elemento all'interno della collezione
				if (Arrays.asList(enabledKeys).indexOf(elementName) >= 0) {

					// Items are built only for enabled names; the element name is used as given,
					// including its suffix after the colon, since the key lists hold names in that
					// form.
					VerifyTestItem item = new VerifyTestItem(elementName);
					item.setValue(element.optString("value"));
					item.setValueType(element.optString("valuetype"));
					// Outcome starts null and is only set below for items whose type is
					// "additional"; every other item keeps a null outcome.
					item.setOutcome(null);

					// The extra string carries a family and a group id separated by a pipe, for
					// example "meas|12" gives family "meas" and id 12. The limit of 2 keeps any
					// further pipes in the second part, so "meas|12|x" leaves "12|x" and
					// Integer.valueOf throws NumberFormatException. A missing or pipe-less extra
					// yields a one-element array and the next line but one throws
					// ArrayIndexOutOfBoundsException.
					String[] extra = element.optString("extra", "").split("\\|", 2);
					String family = extra[0];
					// Boxed Integer so it can serve as the map key; equal ids map to the same
					// group however many elements name them.
					Integer groupCid = Integer.valueOf(extra[1]);
					// A group is created the first time its id appears, taking the family of that
					// element and the label of that item; later elements with the same id join it
					// without changing the family or label the group was built with.
					if (!collection.containsKey(groupCid)) {
						
						VerifyTestMeasureGroup mg = new VerifyTestMeasureGroup(family, groupCid, item.getItemLabel());
						collection.put(groupCid, mg);
					}
					// Only items whose type is "additional" receive an outcome; the type comes
					// from VerifyTestItem, built from the element name.
					if (item.getItemType().equals("additional")) {
						Outcome outcome = null;
						// The family string chooses the outcome kind; "param" and "meas" are the
						// only families handled, and the outcome wraps the byteValue read for this
						// element.
						if (family.equals("param")) {
							outcome = new Outcome(byteValue, Outcome.OUTCOMETYPE.OUTCOME_PARAMETER);
						} else if (family.equals("meas")) {
							outcome = new Outcome(byteValue, Outcome.OUTCOMETYPE.OUTCOME_MEASUREDVALUE);
						} else {
							Log.e(VerifyTestCollection.class.getSimpleName(), "Non so come trattare l'outcome per la key family "+ family);
						}
						// An unhandled family is logged and then stops the build with an
						// AssertionError; that is an Error rather than an Exception, so handlers
						// that catch Exception do not stop it and the constructor fails.
						if (outcome == null) {
							throw new AssertionError("NOOOO!");
						} else {
							item.setOutcome(outcome);
						}
					}

					// Fetching by id again works for both a freshly created and an existing group,
					// so each enabled element lands in the group its extra string names, in schema
					// order.
					collection.get(groupCid).addTest(item);
				}
			}
		}

		// scansiono la collezione per determinare un outcome status e segno i gruppi con status exclude
		ArrayList<Integer> groupsToRemove = new ArrayList<Integer>();
		// With a null retainer the status pass is skipped entirely, yet exclusions are still
		// collected and applied.
		if (outcomeStatusRetainer != null) {
			// INVALID is the starting point each status is compared against; if no group
			// qualifies, for example when the map is empty, the retainer is left at INVALID.
			outcomeStatusRetainer.setOutcomeStatus(Outcome.OUTCOMESTATUS.OUTCOMESTATUS_INVALID);
		}

		// An explicit iterator over the key set is used while removals are only recorded, since
		// the map must not change during the walk.
		Iterator<Integer> i = collection.keySet().iterator();
		while (i.hasNext()) {

			Integer groupCid = i.next();
			VerifyTestMeasureGroup group = collection.get(groupCid);
			VerifyTestItem verifyAdditional = group.getVerifyAdditional();

			// Groups without an additional item neither affect the status nor are ever excluded;
			// they stay in the returned map.
			if (verifyAdditional != null) {

				// An excluded group is recorded for removal and skips the status comparison, so an
				// excluded group never lowers the aggregated status.
				if (verifyAdditional.shouldBeExcluded()) {

					// elimino il gruppo dalla collezione
					groupsToRemove.add(groupCid);

				} else {
					// memorizzo l'outcome status, determinato dall'outcome con il punteggio piu' basso
					if (outcomeStatusRetainer != null) {
						// EMPTY statuses are ignored, so a group whose additional outcome is empty
						// cannot pull the aggregate below its current value.
						if (verifyAdditional.getOutcome().getStatus() != Outcome.OUTCOMESTATUS.OUTCOMESTATUS_EMPTY) {
							// The comparison is strict and uses getInt, so the lowest number wins
							// and ties keep the earlier status. Example: if groups report statuses
							// whose getInt values are 5 and 2, both below INVALID's, the retainer
							// first takes the 5 and then the 2, and ends at the status with value
							// 2 whatever the iteration order.
							if (verifyAdditional.getOutcome().getStatus().getInt() < outcomeStatusRetainer.getOutcomeStatus().getInt()) {
								// group.getVerifyAdditional() returns the same item held in
								// verifyAdditional, so the status stored is the one just compared.
								outcomeStatusRetainer.setOutcomeStatus(group.getVerifyAdditional().getOutcome().getStatus());
							}
						}
					}
				}
			}
		}

		// rimuovo i VerifyGroupTests contrassegnati come excludable
		for (Integer gcid : groupsToRemove) {
			// Removal happens only after the iteration ends because structurally changing a
			// HashMap while iterating its key set, other than through the iterator, makes the
			// iterator throw ConcurrentModificationException.
			collection.remove(gcid);
		}

		// The caller receives the live map; the constructor stores it directly in the collection
		// field.
		return collection;
	}

	/**
	 * Returns the stored header itself; compareTo reads its order through this getter on both
	 * sides.
	 */
	public VerifyHeader getHeader() {
		return header;
	}

	/**
	 * Reads the same outcomestatus field as getOutcomeStatus, so both names always give the same
	 * value.
	 */
	public Outcome.OUTCOMESTATUS getOutcomestatus() {
		return outcomestatus;
	}

    /**
     * Returns the keys enabled for the given data type code.
     * An unknown code is logged and gets an empty array.
     */
    public static String[] enabledKeysForDataType(short datatype)
        {

        // Starting from an empty array means every path through the switch returns a non-null
        // array, so callers such as buildCollection can wrap it in Arrays.asList without a null
        // check.
        String[] keysOfTest = new String[]{};

        // The short code is widened to int for the switch; every case constant here, the largest
        // being 10068, lies within the short range of up to 32767, so each can actually be
        // matched.
        switch(datatype)
            {

            // Seven triples of measure unit, value and additional keys: rlimit, r+measured,
            // testcurrent+measured, r-measured, testcurrent-measured, rmeasured and rcalmeasured,
            // 21 keys in all. Any schema element whose name is not one of these is still read and
            // still advances the offset but produces no item.
            case 0:

                keysOfTest = new String[]{"rlimit:measureunit","rlimit:value","rlimit:additional",
                        "r+measured:measureunit","r+measured:value","r+measured:additional",
                        "testcurrent+measured:measureunit","testcurrent+measured:value","testcurrent+measured:additional",
                        "r-measured:measureunit","r-measured:value","r-measured:additional",
                        "testcurrent-measured:measureunit","testcurrent-measured:value","testcurrent-measured:additional",
                        "rmeasured:measureunit","rmeasured:value","rmeasured:additional",
                        "rcalmeasured:measureunit","rcalmeasured:value","rcalmeasured:additional"};

                break;
            // Keeps rlimit, r+measured, testcurrent+measured and rcalmeasured from type 0, drops
            // the minus-side keys and rmeasured, and adds testtimeset and testtimemeasured+ with
            // only value and additional keys, 16 keys in all. Fields named without a measure unit
            // key produce no measure unit item for those names.
            case 1:

                keysOfTest = new String[]{"rlimit:measureunit","rlimit:value","rlimit:additional",
                        "testtimeset:value","testtimeset:additional",
                        "r+measured:measureunit","r+measured:value","r+measured:additional",
                        "testcurrent+measured:measureunit","testcurrent+measured:value","testcurrent+measured:additional",
                        "testtimemeasured+:value","testtimemeasured+:additional",
                        "rcalmeasured:measureunit","rcalmeasured:value","rcalmeasured:additional"};

                break;
            // rlimit, nominalvoltagev0, testvoltagevtest+, insulationresistanceri and v_p-n as
            // full triples, plus effectivetotaltesttime with only value and additional, 17 keys in
            // all.
            case 21:

                keysOfTest = new String[]{"rlimit:measureunit","rlimit:value","rlimit:additional",
                        "nominalvoltagev0:measureunit","nominalvoltagev0:value","nominalvoltagev0:additional",
                        "testvoltagevtest+:measureunit","testvoltagevtest+:value","testvoltagevtest+:additional",
                        "insulationresistanceri:measureunit","insulationresistanceri:value","insulationresistanceri:additional",
                        "effectivetotaltesttime:value","effectivetotaltesttime:additional",
                        "v_p-n:measureunit","v_p-n:value","v_p-n:additional"};

                break;
            // The type 21 list with testtimeset_t0 value and additional inserted after rlimit, 19
            // keys in all; order inside the list does not matter for filtering because
            // buildCollection only tests membership.
            case 29:

                keysOfTest = new String[]{"rlimit:measureunit","rlimit:value","rlimit:additional",
                        "testtimeset_t0:value","testtimeset_t0:additional",
                        "nominalvoltagev0:measureunit","nominalvoltagev0:value","nominalvoltagev0:additional",
                        "testvoltagevtest+:measureunit","testvoltagevtest+:value","testvoltagevtest+:additional",
                        "insulationresistanceri:measureunit","insulationresistanceri:value","insulationresistanceri:additional",
                        "effectivetotaltesttime:value","effectivetotaltesttime:additional",
                        "v_p-n:measureunit","v_p-n:value","v_p-n:additional"};

                break;
            // Splits the insulation resistance into insulationresistanceri+ and
            // insulationresistanceri- triples, adds a vtest- triple and has no
            // effectivetotaltesttime keys, giving 21 keys in all alongside rlimit,
            // nominalvoltagev0, testvoltagevtest+ and v_p-n.
            case 30:

                keysOfTest = new String[]{"rlimit:measureunit","rlimit:value","rlimit:additional",
                        "nominalvoltagev0:measureunit","nominalvoltagev0:value","nominalvoltagev0:additional",
                        "testvoltagevtest+:measureunit","testvoltagevtest+:value","testvoltagevtest+:additional",
                        "insulationresistanceri+:measureunit","insulationresistanceri+:value","insulationresistanceri+:additional",
                        "insulationresistanceri-:measureunit","insulationresistanceri-:value","insulationresistanceri-:additional",
                        "v_p-n:measureunit","v_p-n:value","v_p-n:additional",
                        "vtest-:measureunit","vtest-:value","vtest-:additional"};

                break;

            // rcdtype, testcurrentwaveform, testcurrentphase, limitforcontactvoltage and
            // distributionsystemtype with only value and additional, plus full triples for
            // timedelay, idn, trippingtime, contactvoltage, VP-N_voltage, VP-PE_voltage and
            // frequency, 31 keys in all. Matching is case-sensitive, so the capitalised VP names
            // must be spelled the same way in the schema.
            case 40:

                keysOfTest = new String[]{"rcdtype:value","rcdtype:additional",
                        "timedelay:measureunit","timedelay:value","timedelay:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "testcurrentphase:value","testcurrentphase:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "trippingtime:measureunit","trippingtime:value","trippingtime:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;

            // Holds the same keys, in the same order, as the type 40 list; the array is written
            // out again rather than shared through a fall-through label.
            case 41:

                keysOfTest = new String[]{"rcdtype:value","rcdtype:additional",
                        "timedelay:measureunit","timedelay:value","timedelay:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "testcurrentphase:value","testcurrentphase:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "trippingtime:measureunit","trippingtime:value","trippingtime:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;
            // Again the same keys as type 40, so records of types 40 to 44 keep an identical set
            // of fields.
            case 42:

                keysOfTest = new String[]{"rcdtype:value","rcdtype:additional",
                        "timedelay:measureunit","timedelay:value","timedelay:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "testcurrentphase:value","testcurrentphase:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "trippingtime:measureunit","trippingtime:value","trippingtime:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;
            // Same keys as type 40.
            case 43:

                keysOfTest = new String[]{"rcdtype:value","rcdtype:additional",
                        "timedelay:measureunit","timedelay:value","timedelay:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "testcurrentphase:value","testcurrentphase:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "trippingtime:measureunit","trippingtime:value","trippingtime:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;
            // Same keys as type 40; the next type, 45, is the first in this range whose list
            // differs.
            case 44:

                keysOfTest = new String[]{"rcdtype:value","rcdtype:additional",
                        "timedelay:measureunit","timedelay:value","timedelay:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "testcurrentphase:value","testcurrentphase:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "trippingtime:measureunit","trippingtime:value","trippingtime:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;
            // The type 40 list with a trippingcurrent triple added after trippingtime, 34 keys in
            // all; records of this type keep both the time and the current fields.
            case 45:

                keysOfTest = new String[]{"rcdtype:value","rcdtype:additional",
                        "timedelay:measureunit","timedelay:value","timedelay:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "testcurrentphase:value","testcurrentphase:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "trippingtime:measureunit","trippingtime:value","trippingtime:additional",
                        "trippingcurrent:measureunit","trippingcurrent:value","trippingcurrent:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;

            // Keeps rcdtype, timedelay, idn, testcurrentwaveform, limitforcontactvoltage and
            // distributionsystemtype from type 40 but has no testcurrentphase or trippingtime
            // keys; adds k with value and additional and six triples x1/2_0, x1/2_180, x1_0,
            // x1_180, xk_0 and xk_180, then contactvoltage, VP-N_voltage, VP-PE_voltage and
            // frequency.
            case 46:

                keysOfTest = new String[]{"rcdtype:value","rcdtype:additional",
                        "timedelay:measureunit","timedelay:value","timedelay:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "k:value","k:additional",
                        "x1/2_0:measureunit","x1/2_0:value","x1/2_0:additional",
                        "x1/2_180:measureunit","x1/2_180:value","x1/2_180:additional",
                        "x1_0:measureunit","x1_0:value","x1_0:additional",
                        "x1_180:measureunit","x1_180:value","x1_180:additional",
                        "xk_0:measureunit","xk_0:value","xk_0:additional",
                        "xk_180:measureunit","xk_180:value","xk_180:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;
            // Differs from type 46 by having no timedelay and no contactvoltage keys, by adding
            // ramp_0 and ramp_180 triples, and by using lower-case vp-n and vp-pe triples instead
            // of VP-N_voltage and VP-PE_voltage; since matching is exact, a schema for this type
            // must use the lower-case names.
            case 47:

                keysOfTest = new String[]{"rcdtype:value","rcdtype:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "k:value","k:additional",
                        "x1/2_0:measureunit","x1/2_0:value","x1/2_0:additional",
                        "x1/2_180:measureunit","x1/2_180:value","x1/2_180:additional",
                        "x1_0:measureunit","x1_0:value","x1_0:additional",
                        "x1_180:measureunit","x1_180:value","x1_180:additional",
                        "xk_0:measureunit","xk_0:value","xk_0:additional",
                        "xk_180:measureunit","xk_180:value","xk_180:additional",
                        "ramp_0:measureunit","ramp_0:value","ramp_0:additional",
                        "ramp_180:measureunit","ramp_180:value","ramp_180:additional",
                        "vp-n:measureunit","vp-n:value","vp-n:additional",
                        "vp-pe:measureunit","vp-pe:value","vp-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;

            // testtype, limitforcontactvoltage, distributionsystemtype, typeofprospectiveisc and
            // numberofconductorsinparallel with value and additional, plus triples for impedance,
            // resistance, reactance, prospectiveshortcircuitcurrent, voltage_l-l and frequency, 28
            // keys in all. Types 60 to 72 vary this base by the voltage key and by extra
            // protection keys.
            case 60:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-l:measureunit","voltage_l-l:value","voltage_l-l:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // The type 60 list with a nominalbreakingcapacity triple after testtype, 31 keys in
            // all.
            case 61:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalbreakingcapacity:measureunit","nominalbreakingcapacity:value","nominalbreakingcapacity:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-l:measureunit","voltage_l-l:value","voltage_l-l:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // The type 60 list with nominalcurrent and crosssectionalarea triples and
            // protectiontype, conductortype and coatingmaterial value and additional pairs after
            // testtype, 40 keys in all.
            case 62:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "conductortype:value","conductortype:additional",
                        "crosssectionalarea:measureunit","crosssectionalarea:value","crosssectionalarea:additional",
                        "coatingmaterial:value","coatingmaterial:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-l:measureunit","voltage_l-l:value","voltage_l-l:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // The type 60 list with a nominalcurrent triple, a protectiontype pair and a
            // maxtrippingtime triple after testtype, 36 keys in all.
            case 63:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "maxtrippingtime:measureunit","maxtrippingtime:value","maxtrippingtime:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-l:measureunit","voltage_l-l:value","voltage_l-l:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Same shape as type 60 but with voltage_l-n in place of voltage_l-l; types 64 to 67
            // repeat 60 to 63 with that one swap.
            case 64:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-n:measureunit","voltage_l-n:value","voltage_l-n:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Type 61's keys with voltage_l-n instead of voltage_l-l.
            case 65:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalbreakingcapacity:measureunit","nominalbreakingcapacity:value","nominalbreakingcapacity:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-n:measureunit","voltage_l-n:value","voltage_l-n:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Type 62's keys with voltage_l-n instead of voltage_l-l.
            case 66:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "conductortype:value","conductortype:additional",
                        "crosssectionalarea:measureunit","crosssectionalarea:value","crosssectionalarea:additional",
                        "coatingmaterial:value","coatingmaterial:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-n:measureunit","voltage_l-n:value","voltage_l-n:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Type 63's keys with voltage_l-n instead of voltage_l-l.
            case 67:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "maxtrippingtime:measureunit","maxtrippingtime:value","maxtrippingtime:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-n:measureunit","voltage_l-n:value","voltage_l-n:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Same shape as type 60 with voltage_l-pe in place of voltage_l-l; types 68 to 71
            // repeat 60 to 63 with that swap.
            case 68:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-pe:measureunit","voltage_l-pe:value","voltage_l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Type 61's keys with voltage_l-pe.
            case 69:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalbreakingcapacity:measureunit","nominalbreakingcapacity:value","nominalbreakingcapacity:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-pe:measureunit","voltage_l-pe:value","voltage_l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Type 62's keys with voltage_l-pe.
            case 70:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "conductortype:value","conductortype:additional",
                        "crosssectionalarea:measureunit","crosssectionalarea:value","crosssectionalarea:additional",
                        "coatingmaterial:value","coatingmaterial:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-pe:measureunit","voltage_l-pe:value","voltage_l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Type 63's keys with voltage_l-pe.
            case 71:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "maxtrippingtime:measureunit","maxtrippingtime:value","maxtrippingtime:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-pe:measureunit","voltage_l-pe:value","voltage_l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Holds exactly the same keys as type 71, written out as a separate array.
            case 72:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "maxtrippingtime:measureunit","maxtrippingtime:value","maxtrippingtime:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-pe:measureunit","voltage_l-pe:value","voltage_l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Keeps the testtype, limitforcontactvoltage, distributionsystemtype,
            // typeofprospectiveisc and numberofconductorsinparallel pairs and the
            // prospectiveshortcircuitcurrent, voltage_l-pe and frequency triples, has no
            // impedance, resistance or reactance keys and adds a contactvoltage triple, 22 keys in
            // all.
            case 73:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "voltage_l-pe:measureunit","voltage_l-pe:value","voltage_l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;

            // The type 63 list, with voltage_l-l, plus a kfactor value and additional pair after
            // protectiontype, 38 keys in all.
            case 74:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "kfactor:value","kfactor:additional",
                        "maxtrippingtime:measureunit","maxtrippingtime:value","maxtrippingtime:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-l:measureunit","voltage_l-l:value","voltage_l-l:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Same as type 74 with voltage_l-n in place of voltage_l-l.
            case 75:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "kfactor:value","kfactor:additional",
                        "maxtrippingtime:measureunit","maxtrippingtime:value","maxtrippingtime:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-n:measureunit","voltage_l-n:value","voltage_l-n:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // Same as type 74 with voltage_l-pe in place of voltage_l-l.
            case 76:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "kfactor:value","kfactor:additional",
                        "maxtrippingtime:measureunit","maxtrippingtime:value","maxtrippingtime:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedance:measureunit","impedance:value","impedance:additional",
                        "resistance:measureunit","resistance:value","resistance:additional",
                        "reactance:measureunit","reactance:value","reactance:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "voltage_l-pe:measureunit","voltage_l-pe:value","voltage_l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "numberofconductorsinparallel:value","numberofconductorsinparallel:additional"};

                break;
            // nominalrcdcurrent, rameasured, contactvoltagemeasured, l-pe and frequency triples
            // with limitforcontactvoltage and distributionsystemtype pairs, 19 keys in all.
            case 80:
                keysOfTest = new String[]{"nominalrcdcurrent:measureunit","nominalrcdcurrent:value","nominalrcdcurrent:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "rameasured:measureunit","rameasured:value","rameasured:additional",
                        "contactvoltagemeasured:measureunit","contactvoltagemeasured:value","contactvoltagemeasured:additional",
                        "l-pe:measureunit","l-pe:value","l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;
            // Shares nominalrcdcurrent, the two pairs, l-pe and frequency with type 80 but
            // replaces rameasured and contactvoltagemeasured with l-pe_impendace, l-pn_impendace,
            // prospectiveshortcircuitcurrent and l-n triples, 25 keys in all. The names are
            // matched exactly as spelled here.
            case 81:

                keysOfTest = new String[]{"nominalrcdcurrent:measureunit","nominalrcdcurrent:value","nominalrcdcurrent:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "l-pe_impendace:measureunit","l-pe_impendace:value","l-pe_impendace:additional",
                        "l-pn_impendace:measureunit","l-pn_impendace:value","l-pn_impendace:additional",
                        "prospectiveshortcircuitcurrent:measureunit","prospectiveshortcircuitcurrent:value","prospectiveshortcircuitcurrent:additional",
                        "l-n:measureunit","l-n:value","l-n:additional",
                        "l-pe:measureunit","l-pe:value","l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;

            // Holds exactly the same keys as type 80.
            case 82:
                keysOfTest = new String[]{"nominalrcdcurrent:measureunit","nominalrcdcurrent:value","nominalrcdcurrent:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "rameasured:measureunit","rameasured:value","rameasured:additional",
                        "contactvoltagemeasured:measureunit","contactvoltagemeasured:value","contactvoltagemeasured:additional",
                        "l-pe:measureunit","l-pe:value","l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};
                break;

            // Types 83 and 84 fall through to one shared list: testtype, nominalcurrent,
            // protectiontype, maxtrippingtime and the usual pairs, then separate ln and lpe
            // triples for impedance and prospective short circuit current, voltage_l-n,
            // voltage_l-pe and frequency, 37 keys in all, with no numberofconductorsinparallel
            // keys.
            case 83:
            case 84:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "protectiontype:value","protectiontype:additional",
                        "maxtrippingtime:measureunit","maxtrippingtime:value","maxtrippingtime:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "distributionsystemtype:value","distributionsystemtype:additional",
                        "typeofprospectiveisc:value","typeofprospectiveisc:additional",
                        "impedanceln:measureunit","impedanceln:value","impedanceln:additional",
                        "impedancelpe:measureunit","impedancelpe:value","impedancelpe:additional",
                        "prospectiveshortcircuitcurrentln:measureunit","prospectiveshortcircuitcurrentln:value","prospectiveshortcircuitcurrentln:additional",
                        "prospectiveshortcircuitcurrentlpe:measureunit","prospectiveshortcircuitcurrentlpe:value","prospectiveshortcircuitcurrentlpe:additional",
                        "voltage_l-n:measureunit","voltage_l-n:value","voltage_l-n:additional",
                        "voltage_l-pe:measureunit","voltage_l-pe:value","voltage_l-pe:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};

                break;

            // measurementmode, limitforcontactvoltage and electricalsystemtype pairs with
            // distancebetweenspikes, voltage_vh-e, voltage_vs-es and resistivity triples. Types in
            // the 100 range name the system with electricalsystemtype rather than
            // distributionsystemtype, so a schema using the other name keeps nothing for that
            // field.
            case 100:

                keysOfTest = new String[]{"measurementmode:value","measurementmode:additional",
                        "distancebetweenspikes:measureunit","distancebetweenspikes:value","distancebetweenspikes:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "electricalsystemtype:value","electricalsystemtype:additional",
                        "voltage_vh-e:measureunit","voltage_vh-e:value","voltage_vh-e:additional",
                        "voltage_vs-es:measureunit","voltage_vs-es:value","voltage_vs-es:additional",
                        "resistivity:measureunit","resistivity:value","resistivity:additional"};

                break;
            // measurementmode, limitforcontactvoltage and electricalsystemtype pairs with
            // nominalrcdcurrent, rameasured, rsmeasured, rhmeasured, contactvoltagemeasured,
            // voltage_vh-e and voltage_vs-es triples.
            case 101:

                keysOfTest = new String[]{"measurementmode:value","measurementmode:additional",
                        "nominalrcdcurrent:measureunit","nominalrcdcurrent:value","nominalrcdcurrent:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "electricalsystemtype:value","electricalsystemtype:additional",
                        "rameasured:measureunit","rameasured:value","rameasured:additional",
                        "rsmeasured:measureunit","rsmeasured:value","rsmeasured:additional",
                        "rhmeasured:measureunit","rhmeasured:value","rhmeasured:additional",
                        "contactvoltagemeasured:measureunit","contactvoltagemeasured:value","contactvoltagemeasured:additional",
                        "voltage_vh-e:measureunit","voltage_vh-e:value","voltage_vh-e:additional",
                        "voltage_vs-es:measureunit","voltage_vs-es:value","voltage_vs-es:additional"};

                break;
            // Type 101's keys with nominalrcdcurrent replaced by a faultcurrent triple and a
            // trippingtime value and additional pair; here trippingtime has no measure unit key.
            case 102:

                keysOfTest = new String[]{"measurementmode:value","measurementmode:additional",
                        "faultcurrent:measureunit","faultcurrent:value","faultcurrent:additional",
                        "trippingtime:value","trippingtime:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "electricalsystemtype:value","electricalsystemtype:additional",
                        "rameasured:measureunit","rameasured:value","rameasured:additional",
                        "rsmeasured:measureunit","rsmeasured:value","rsmeasured:additional",
                        "rhmeasured:measureunit","rhmeasured:value","rhmeasured:additional",
                        "contactvoltagemeasured:measureunit","contactvoltagemeasured:value","contactvoltagemeasured:additional",
                        "voltage_vh-e:measureunit","voltage_vh-e:value","voltage_vh-e:additional",
                        "voltage_vs-es:measureunit","voltage_vs-es:value","voltage_vs-es:additional"};

                break;
            // Type 101's keys with nominalrcdcurrent replaced by an rlim triple after
            // electricalsystemtype.
            case 103:

                keysOfTest = new String[]{"measurementmode:value","measurementmode:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "electricalsystemtype:value","electricalsystemtype:additional",
                        "rlim:measureunit","rlim:value","rlim:additional",
                        "rameasured:measureunit","rameasured:value","rameasured:additional",
                        "rsmeasured:measureunit","rsmeasured:value","rsmeasured:additional",
                        "rhmeasured:measureunit","rhmeasured:value","rhmeasured:additional",
                        "contactvoltagemeasured:measureunit","contactvoltagemeasured:value","contactvoltagemeasured:additional",
                        "voltage_vh-e:measureunit","voltage_vh-e:value","voltage_vh-e:additional",
                        "voltage_vs-es:measureunit","voltage_vs-es:value","voltage_vs-es:additional"};

                break;
            // The type 101 setup keys, then numberoftestexecutedtogetrpparallel with value and
            // spare keys, an rpparallelcalculated triple, 99 triples rspike1 to rspike99 and a
            // contactvoltage triple, 314 keys in all. An element named with the spare suffix is
            // kept like any other; whether it gets an outcome depends only on its item type.
            case 110:

                keysOfTest = new String[]{"measurementmode:value","measurementmode:additional",
                        "nominalrcdcurrent:measureunit","nominalrcdcurrent:value","nominalrcdcurrent:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "electricalsystemtype:value","electricalsystemtype:additional",
                        "numberoftestexecutedtogetrpparallel:value","numberoftestexecutedtogetrpparallel:spare",
                        "rpparallelcalculated:measureunit","rpparallelcalculated:value","rpparallelcalculated:additional",
                        "rspike1:measureunit","rspike1:value","rspike1:additional",
                        "rspike2:measureunit","rspike2:value","rspike2:additional",
                        "rspike3:measureunit","rspike3:value","rspike3:additional",
                        "rspike4:measureunit","rspike4:value","rspike4:additional",
                        "rspike5:measureunit","rspike5:value","rspike5:additional",
                        "rspike6:measureunit","rspike6:value","rspike6:additional",
                        "rspike7:measureunit","rspike7:value","rspike7:additional",
                        "rspike8:measureunit","rspike8:value","rspike8:additional",
                        "rspike9:measureunit","rspike9:value","rspike9:additional",
                        "rspike10:measureunit","rspike10:value","rspike10:additional",
                        "rspike11:measureunit","rspike11:value","rspike11:additional",
                        "rspike12:measureunit","rspike12:value","rspike12:additional",
                        "rspike13:measureunit","rspike13:value","rspike13:additional",
                        "rspike14:measureunit","rspike14:value","rspike14:additional",
                        "rspike15:measureunit","rspike15:value","rspike15:additional",
                        "rspike16:measureunit","rspike16:value","rspike16:additional",
                        "rspike17:measureunit","rspike17:value","rspike17:additional",
                        "rspike18:measureunit","rspike18:value","rspike18:additional",
                        "rspike19:measureunit","rspike19:value","rspike19:additional",
                        "rspike20:measureunit","rspike20:value","rspike20:additional",
                        "rspike21:measureunit","rspike21:value","rspike21:additional",
                        "rspike22:measureunit","rspike22:value","rspike22:additional",
                        "rspike23:measureunit","rspike23:value","rspike23:additional",
                        "rspike24:measureunit","rspike24:value","rspike24:additional",
                        "rspike25:measureunit","rspike25:value","rspike25:additional",
                        "rspike26:measureunit","rspike26:value","rspike26:additional",
                        "rspike27:measureunit","rspike27:value","rspike27:additional",
                        "rspike28:measureunit","rspike28:value","rspike28:additional",
                        "rspike29:measureunit","rspike29:value","rspike29:additional",
                        "rspike30:measureunit","rspike30:value","rspike30:additional",
                        "rspike31:measureunit","rspike31:value","rspike31:additional",
                        "rspike32:measureunit","rspike32:value","rspike32:additional",
                        "rspike33:measureunit","rspike33:value","rspike33:additional",
                        "rspike34:measureunit","rspike34:value","rspike34:additional",
                        "rspike35:measureunit","rspike35:value","rspike35:additional",
                        "rspike36:measureunit","rspike36:value","rspike36:additional",
                        "rspike37:measureunit","rspike37:value","rspike37:additional",
                        "rspike38:measureunit","rspike38:value","rspike38:additional",
                        "rspike39:measureunit","rspike39:value","rspike39:additional",
                        "rspike40:measureunit","rspike40:value","rspike40:additional",
                        "rspike41:measureunit","rspike41:value","rspike41:additional",
                        "rspike42:measureunit","rspike42:value","rspike42:additional",
                        "rspike43:measureunit","rspike43:value","rspike43:additional",
                        "rspike44:measureunit","rspike44:value","rspike44:additional",
                        "rspike45:measureunit","rspike45:value","rspike45:additional",
                        "rspike46:measureunit","rspike46:value","rspike46:additional",
                        "rspike47:measureunit","rspike47:value","rspike47:additional",
                        "rspike48:measureunit","rspike48:value","rspike48:additional",
                        "rspike49:measureunit","rspike49:value","rspike49:additional",
                        "rspike50:measureunit","rspike50:value","rspike50:additional",
                        "rspike51:measureunit","rspike51:value","rspike51:additional",
                        "rspike52:measureunit","rspike52:value","rspike52:additional",
                        "rspike53:measureunit","rspike53:value","rspike53:additional",
                        "rspike54:measureunit","rspike54:value","rspike54:additional",
                        "rspike55:measureunit","rspike55:value","rspike55:additional",
                        "rspike56:measureunit","rspike56:value","rspike56:additional",
                        "rspike57:measureunit","rspike57:value","rspike57:additional",
                        "rspike58:measureunit","rspike58:value","rspike58:additional",
                        "rspike59:measureunit","rspike59:value","rspike59:additional",
                        "rspike60:measureunit","rspike60:value","rspike60:additional",
                        "rspike61:measureunit","rspike61:value","rspike61:additional",
                        "rspike62:measureunit","rspike62:value","rspike62:additional",
                        "rspike63:measureunit","rspike63:value","rspike63:additional",
                        "rspike64:measureunit","rspike64:value","rspike64:additional",
                        "rspike65:measureunit","rspike65:value","rspike65:additional",
                        "rspike66:measureunit","rspike66:value","rspike66:additional",
                        "rspike67:measureunit","rspike67:value","rspike67:additional",
                        "rspike68:measureunit","rspike68:value","rspike68:additional",
                        "rspike69:measureunit","rspike69:value","rspike69:additional",
                        "rspike70:measureunit","rspike70:value","rspike70:additional",
                        "rspike71:measureunit","rspike71:value","rspike71:additional",
                        "rspike72:measureunit","rspike72:value","rspike72:additional",
                        "rspike73:measureunit","rspike73:value","rspike73:additional",
                        "rspike74:measureunit","rspike74:value","rspike74:additional",
                        "rspike75:measureunit","rspike75:value","rspike75:additional",
                        "rspike76:measureunit","rspike76:value","rspike76:additional",
                        "rspike77:measureunit","rspike77:value","rspike77:additional",
                        "rspike78:measureunit","rspike78:value","rspike78:additional",
                        "rspike79:measureunit","rspike79:value","rspike79:additional",
                        "rspike80:measureunit","rspike80:value","rspike80:additional",
                        "rspike81:measureunit","rspike81:value","rspike81:additional",
                        "rspike82:measureunit","rspike82:value","rspike82:additional",
                        "rspike83:measureunit","rspike83:value","rspike83:additional",
                        "rspike84:measureunit","rspike84:value","rspike84:additional",
                        "rspike85:measureunit","rspike85:value","rspike85:additional",
                        "rspike86:measureunit","rspike86:value","rspike86:additional",
                        "rspike87:measureunit","rspike87:value","rspike87:additional",
                        "rspike88:measureunit","rspike88:value","rspike88:additional",
                        "rspike89:measureunit","rspike89:value","rspike89:additional",
                        "rspike90:measureunit","rspike90:value","rspike90:additional",
                        "rspike91:measureunit","rspike91:value","rspike91:additional",
                        "rspike92:measureunit","rspike92:value","rspike92:additional",
                        "rspike93:measureunit","rspike93:value","rspike93:additional",
                        "rspike94:measureunit","rspike94:value","rspike94:additional",
                        "rspike95:measureunit","rspike95:value","rspike95:additional",
                        "rspike96:measureunit","rspike96:value","rspike96:additional",
                        "rspike97:measureunit","rspike97:value","rspike97:additional",
                        "rspike98:measureunit","rspike98:value","rspike98:additional",
                        "rspike99:measureunit","rspike99:value","rspike99:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional"};

                break;
            // The type 102 setup keys, faultcurrent triple and trippingtime pair, followed by the
            // same spike block as type 110, 316 keys in all. Each buildCollection element is
            // checked against this array with a linear scan, so long lists cost more per field.
            case 111:

                keysOfTest = new String[]{"measurementmode:value","measurementmode:additional",
                        "faultcurrent:measureunit","faultcurrent:value","faultcurrent:additional",
                        "trippingtime:value","trippingtime:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "electricalsystemtype:value","electricalsystemtype:additional",
                        "numberoftestexecutedtogetrpparallel:value","numberoftestexecutedtogetrpparallel:spare",
                        "rpparallelcalculated:measureunit","rpparallelcalculated:value","rpparallelcalculated:additional",
                        "rspike1:measureunit","rspike1:value","rspike1:additional",
                        "rspike2:measureunit","rspike2:value","rspike2:additional",
                        "rspike3:measureunit","rspike3:value","rspike3:additional",
                        "rspike4:measureunit","rspike4:value","rspike4:additional",
                        "rspike5:measureunit","rspike5:value","rspike5:additional",
                        "rspike6:measureunit","rspike6:value","rspike6:additional",
                        "rspike7:measureunit","rspike7:value","rspike7:additional",
                        "rspike8:measureunit","rspike8:value","rspike8:additional",
                        "rspike9:measureunit","rspike9:value","rspike9:additional",
                        "rspike10:measureunit","rspike10:value","rspike10:additional",
                        "rspike11:measureunit","rspike11:value","rspike11:additional",
                        "rspike12:measureunit","rspike12:value","rspike12:additional",
                        "rspike13:measureunit","rspike13:value","rspike13:additional",
                        "rspike14:measureunit","rspike14:value","rspike14:additional",
                        "rspike15:measureunit","rspike15:value","rspike15:additional",
                        "rspike16:measureunit","rspike16:value","rspike16:additional",
                        "rspike17:measureunit","rspike17:value","rspike17:additional",
                        "rspike18:measureunit","rspike18:value","rspike18:additional",
                        "rspike19:measureunit","rspike19:value","rspike19:additional",
                        "rspike20:measureunit","rspike20:value","rspike20:additional",
                        "rspike21:measureunit","rspike21:value","rspike21:additional",
                        "rspike22:measureunit","rspike22:value","rspike22:additional",
                        "rspike23:measureunit","rspike23:value","rspike23:additional",
                        "rspike24:measureunit","rspike24:value","rspike24:additional",
                        "rspike25:measureunit","rspike25:value","rspike25:additional",
                        "rspike26:measureunit","rspike26:value","rspike26:additional",
                        "rspike27:measureunit","rspike27:value","rspike27:additional",
                        "rspike28:measureunit","rspike28:value","rspike28:additional",
                        "rspike29:measureunit","rspike29:value","rspike29:additional",
                        "rspike30:measureunit","rspike30:value","rspike30:additional",
                        "rspike31:measureunit","rspike31:value","rspike31:additional",
                        "rspike32:measureunit","rspike32:value","rspike32:additional",
                        "rspike33:measureunit","rspike33:value","rspike33:additional",
                        "rspike34:measureunit","rspike34:value","rspike34:additional",
                        "rspike35:measureunit","rspike35:value","rspike35:additional",
                        "rspike36:measureunit","rspike36:value","rspike36:additional",
                        "rspike37:measureunit","rspike37:value","rspike37:additional",
                        "rspike38:measureunit","rspike38:value","rspike38:additional",
                        "rspike39:measureunit","rspike39:value","rspike39:additional",
                        "rspike40:measureunit","rspike40:value","rspike40:additional",
                        "rspike41:measureunit","rspike41:value","rspike41:additional",
                        "rspike42:measureunit","rspike42:value","rspike42:additional",
                        "rspike43:measureunit","rspike43:value","rspike43:additional",
                        "rspike44:measureunit","rspike44:value","rspike44:additional",
                        "rspike45:measureunit","rspike45:value","rspike45:additional",
                        "rspike46:measureunit","rspike46:value","rspike46:additional",
                        "rspike47:measureunit","rspike47:value","rspike47:additional",
                        "rspike48:measureunit","rspike48:value","rspike48:additional",
                        "rspike49:measureunit","rspike49:value","rspike49:additional",
                        "rspike50:measureunit","rspike50:value","rspike50:additional",
                        "rspike51:measureunit","rspike51:value","rspike51:additional",
                        "rspike52:measureunit","rspike52:value","rspike52:additional",
                        "rspike53:measureunit","rspike53:value","rspike53:additional",
                        "rspike54:measureunit","rspike54:value","rspike54:additional",
                        "rspike55:measureunit","rspike55:value","rspike55:additional",
                        "rspike56:measureunit","rspike56:value","rspike56:additional",
                        "rspike57:measureunit","rspike57:value","rspike57:additional",
                        "rspike58:measureunit","rspike58:value","rspike58:additional",
                        "rspike59:measureunit","rspike59:value","rspike59:additional",
                        "rspike60:measureunit","rspike60:value","rspike60:additional",
                        "rspike61:measureunit","rspike61:value","rspike61:additional",
                        "rspike62:measureunit","rspike62:value","rspike62:additional",
                        "rspike63:measureunit","rspike63:value","rspike63:additional",
                        "rspike64:measureunit","rspike64:value","rspike64:additional",
                        "rspike65:measureunit","rspike65:value","rspike65:additional",
                        "rspike66:measureunit","rspike66:value","rspike66:additional",
                        "rspike67:measureunit","rspike67:value","rspike67:additional",
                        "rspike68:measureunit","rspike68:value","rspike68:additional",
                        "rspike69:measureunit","rspike69:value","rspike69:additional",
                        "rspike70:measureunit","rspike70:value","rspike70:additional",
                        "rspike71:measureunit","rspike71:value","rspike71:additional",
                        "rspike72:measureunit","rspike72:value","rspike72:additional",
                        "rspike73:measureunit","rspike73:value","rspike73:additional",
                        "rspike74:measureunit","rspike74:value","rspike74:additional",
                        "rspike75:measureunit","rspike75:value","rspike75:additional",
                        "rspike76:measureunit","rspike76:value","rspike76:additional",
                        "rspike77:measureunit","rspike77:value","rspike77:additional",
                        "rspike78:measureunit","rspike78:value","rspike78:additional",
                        "rspike79:measureunit","rspike79:value","rspike79:additional",
                        "rspike80:measureunit","rspike80:value","rspike80:additional",
                        "rspike81:measureunit","rspike81:value","rspike81:additional",
                        "rspike82:measureunit","rspike82:value","rspike82:additional",
                        "rspike83:measureunit","rspike83:value","rspike83:additional",
                        "rspike84:measureunit","rspike84:value","rspike84:additional",
                        "rspike85:measureunit","rspike85:value","rspike85:additional",
                        "rspike86:measureunit","rspike86:value","rspike86:additional",
                        "rspike87:measureunit","rspike87:value","rspike87:additional",
                        "rspike88:measureunit","rspike88:value","rspike88:additional",
                        "rspike89:measureunit","rspike89:value","rspike89:additional",
                        "rspike90:measureunit","rspike90:value","rspike90:additional",
                        "rspike91:measureunit","rspike91:value","rspike91:additional",
                        "rspike92:measureunit","rspike92:value","rspike92:additional",
                        "rspike93:measureunit","rspike93:value","rspike93:additional",
                        "rspike94:measureunit","rspike94:value","rspike94:additional",
                        "rspike95:measureunit","rspike95:value","rspike95:additional",
                        "rspike96:measureunit","rspike96:value","rspike96:additional",
                        "rspike97:measureunit","rspike97:value","rspike97:additional",
                        "rspike98:measureunit","rspike98:value","rspike98:additional",
                        "rspike99:measureunit","rspike99:value","rspike99:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional"};

                break;
            // The type 103 setup keys with rlim, followed by the same spike block as type 110, 314
            // keys in all.
            case 112:

                keysOfTest = new String[]{"measurementmode:value","measurementmode:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "electricalsystemtype:value","electricalsystemtype:additional",
                        "rlim:measureunit","rlim:value","rlim:additional",
                        "numberoftestexecutedtogetrpparallel:value","numberoftestexecutedtogetrpparallel:spare",
                        "rpparallelcalculated:measureunit","rpparallelcalculated:value","rpparallelcalculated:additional",
                        "rspike1:measureunit","rspike1:value","rspike1:additional",
                        "rspike2:measureunit","rspike2:value","rspike2:additional",
                        "rspike3:measureunit","rspike3:value","rspike3:additional",
                        "rspike4:measureunit","rspike4:value","rspike4:additional",
                        "rspike5:measureunit","rspike5:value","rspike5:additional",
                        "rspike6:measureunit","rspike6:value","rspike6:additional",
                        "rspike7:measureunit","rspike7:value","rspike7:additional",
                        "rspike8:measureunit","rspike8:value","rspike8:additional",
                        "rspike9:measureunit","rspike9:value","rspike9:additional",
                        "rspike10:measureunit","rspike10:value","rspike10:additional",
                        "rspike11:measureunit","rspike11:value","rspike11:additional",
                        "rspike12:measureunit","rspike12:value","rspike12:additional",
                        "rspike13:measureunit","rspike13:value","rspike13:additional",
                        "rspike14:measureunit","rspike14:value","rspike14:additional",
                        "rspike15:measureunit","rspike15:value","rspike15:additional",
                        "rspike16:measureunit","rspike16:value","rspike16:additional",
                        "rspike17:measureunit","rspike17:value","rspike17:additional",
                        "rspike18:measureunit","rspike18:value","rspike18:additional",
                        "rspike19:measureunit","rspike19:value","rspike19:additional",
                        "rspike20:measureunit","rspike20:value","rspike20:additional",
                        "rspike21:measureunit","rspike21:value","rspike21:additional",
                        "rspike22:measureunit","rspike22:value","rspike22:additional",
                        "rspike23:measureunit","rspike23:value","rspike23:additional",
                        "rspike24:measureunit","rspike24:value","rspike24:additional",
                        "rspike25:measureunit","rspike25:value","rspike25:additional",
                        "rspike26:measureunit","rspike26:value","rspike26:additional",
                        "rspike27:measureunit","rspike27:value","rspike27:additional",
                        "rspike28:measureunit","rspike28:value","rspike28:additional",
                        "rspike29:measureunit","rspike29:value","rspike29:additional",
                        "rspike30:measureunit","rspike30:value","rspike30:additional",
                        "rspike31:measureunit","rspike31:value","rspike31:additional",
                        "rspike32:measureunit","rspike32:value","rspike32:additional",
                        "rspike33:measureunit","rspike33:value","rspike33:additional",
                        "rspike34:measureunit","rspike34:value","rspike34:additional",
                        "rspike35:measureunit","rspike35:value","rspike35:additional",
                        "rspike36:measureunit","rspike36:value","rspike36:additional",
                        "rspike37:measureunit","rspike37:value","rspike37:additional",
                        "rspike38:measureunit","rspike38:value","rspike38:additional",
                        "rspike39:measureunit","rspike39:value","rspike39:additional",
                        "rspike40:measureunit","rspike40:value","rspike40:additional",
                        "rspike41:measureunit","rspike41:value","rspike41:additional",
                        "rspike42:measureunit","rspike42:value","rspike42:additional",
                        "rspike43:measureunit","rspike43:value","rspike43:additional",
                        "rspike44:measureunit","rspike44:value","rspike44:additional",
                        "rspike45:measureunit","rspike45:value","rspike45:additional",
                        "rspike46:measureunit","rspike46:value","rspike46:additional",
                        "rspike47:measureunit","rspike47:value","rspike47:additional",
                        "rspike48:measureunit","rspike48:value","rspike48:additional",
                        "rspike49:measureunit","rspike49:value","rspike49:additional",
                        "rspike50:measureunit","rspike50:value","rspike50:additional",
                        "rspike51:measureunit","rspike51:value","rspike51:additional",
                        "rspike52:measureunit","rspike52:value","rspike52:additional",
                        "rspike53:measureunit","rspike53:value","rspike53:additional",
                        "rspike54:measureunit","rspike54:value","rspike54:additional",
                        "rspike55:measureunit","rspike55:value","rspike55:additional",
                        "rspike56:measureunit","rspike56:value","rspike56:additional",
                        "rspike57:measureunit","rspike57:value","rspike57:additional",
                        "rspike58:measureunit","rspike58:value","rspike58:additional",
                        "rspike59:measureunit","rspike59:value","rspike59:additional",
                        "rspike60:measureunit","rspike60:value","rspike60:additional",
                        "rspike61:measureunit","rspike61:value","rspike61:additional",
                        "rspike62:measureunit","rspike62:value","rspike62:additional",
                        "rspike63:measureunit","rspike63:value","rspike63:additional",
                        "rspike64:measureunit","rspike64:value","rspike64:additional",
                        "rspike65:measureunit","rspike65:value","rspike65:additional",
                        "rspike66:measureunit","rspike66:value","rspike66:additional",
                        "rspike67:measureunit","rspike67:value","rspike67:additional",
                        "rspike68:measureunit","rspike68:value","rspike68:additional",
                        "rspike69:measureunit","rspike69:value","rspike69:additional",
                        "rspike70:measureunit","rspike70:value","rspike70:additional",
                        "rspike71:measureunit","rspike71:value","rspike71:additional",
                        "rspike72:measureunit","rspike72:value","rspike72:additional",
                        "rspike73:measureunit","rspike73:value","rspike73:additional",
                        "rspike74:measureunit","rspike74:value","rspike74:additional",
                        "rspike75:measureunit","rspike75:value","rspike75:additional",
                        "rspike76:measureunit","rspike76:value","rspike76:additional",
                        "rspike77:measureunit","rspike77:value","rspike77:additional",
                        "rspike78:measureunit","rspike78:value","rspike78:additional",
                        "rspike79:measureunit","rspike79:value","rspike79:additional",
                        "rspike80:measureunit","rspike80:value","rspike80:additional",
                        "rspike81:measureunit","rspike81:value","rspike81:additional",
                        "rspike82:measureunit","rspike82:value","rspike82:additional",
                        "rspike83:measureunit","rspike83:value","rspike83:additional",
                        "rspike84:measureunit","rspike84:value","rspike84:additional",
                        "rspike85:measureunit","rspike85:value","rspike85:additional",
                        "rspike86:measureunit","rspike86:value","rspike86:additional",
                        "rspike87:measureunit","rspike87:value","rspike87:additional",
                        "rspike88:measureunit","rspike88:value","rspike88:additional",
                        "rspike89:measureunit","rspike89:value","rspike89:additional",
                        "rspike90:measureunit","rspike90:value","rspike90:additional",
                        "rspike91:measureunit","rspike91:value","rspike91:additional",
                        "rspike92:measureunit","rspike92:value","rspike92:additional",
                        "rspike93:measureunit","rspike93:value","rspike93:additional",
                        "rspike94:measureunit","rspike94:value","rspike94:additional",
                        "rspike95:measureunit","rspike95:value","rspike95:additional",
                        "rspike96:measureunit","rspike96:value","rspike96:additional",
                        "rspike97:measureunit","rspike97:value","rspike97:additional",
                        "rspike98:measureunit","rspike98:value","rspike98:additional",
                        "rspike99:measureunit","rspike99:value","rspike99:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional"};

                break;

            // Three triples only: clampfullscale, leakagecurrentthresold and
            // snapshotvalueofrmsleakagecurrent, 9 keys; the names are matched exactly as spelled.
            case 142:

                keysOfTest = new String[]{
                        "clampfullscale:measureunit","clampfullscale:value","clampfullscale:additional",
                        "leakagecurrentthresold:measureunit","leakagecurrentthresold:value","leakagecurrentthresold:additional",
                        "snapshotvalueofrmsleakagecurrent:measureunit","snapshotvalueofrmsleakagecurrent:value","snapshotvalueofrmsleakagecurrent:additional"
                };

                break;

            // A single snapshotvalueofrmschannel triple, so a record of this type yields at most
            // one group's worth of three items.
            case 160:

                keysOfTest = new String[]{
                        "snapshotvalueofrmschannel:measureunit","snapshotvalueofrmschannel:value","snapshotvalueofrmschannel:additional"};
                break;

            // distributionsystemtype, rcdtype, testcurrentwaveform and limitforcontactvoltage
            // pairs with idn, nominalvoltage, rlimit, three phase voltages, frequency,
            // trippingtime, contactvoltage, l-n and l-pe impedance, two prospective short circuit
            // currents, and test voltage with insulation resistance for both lpe and npe.
            case 202:

                keysOfTest = new String[]{"distributionsystemtype:value","distributionsystemtype:additional",
                        "rcdtype:value","rcdtype:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "nominalvoltage:measureunit","nominalvoltage:value","nominalvoltage:additional",
                        "rlimit:measureunit","rlimit:value","rlimit:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "VN-PE_voltage:measureunit","VN-PE_voltage:value","VN-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "trippingtime:measureunit","trippingtime:value","trippingtime:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "l-n_impendace:measureunit","l-n_impendace:value","l-n_impendace:additional",
                        "l-pe_impendace:measureunit","l-pe_impendace:value","l-pe_impendace:additional",
                        "prospectiveshortcircuitcurrent-ln:measureunit","prospectiveshortcircuitcurrent-ln:value","prospectiveshortcircuitcurrent-ln:additional",
                        "prospectiveshortcircuitcurrent-lpe:measureunit","prospectiveshortcircuitcurrent-lpe:value","prospectiveshortcircuitcurrent-lpe:additional",
                        "testvoltage-lpe:measureunit","testvoltage-lpe:value","testvoltage-lpe:additional",
                        "insulationresistanceri-lpe:measureunit","insulationresistanceri-lpe:value","insulationresistanceri-lpe:additional",
                        "testvoltage-npe:measureunit","testvoltage-npe:value","testvoltage-npe:additional",
                        "insulationresistanceri-npe:measureunit","insulationresistanceri-npe:value","insulationresistanceri-npe:additional"
                };

                break;
            // Type 202's keys with trippingcurrent in place of trippingtime.
            case 203:

                keysOfTest = new String[]{"distributionsystemtype:value","distributionsystemtype:additional",
                        "rcdtype:value","rcdtype:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "nominalvoltage:measureunit","nominalvoltage:value","nominalvoltage:additional",
                        "rlimit:measureunit","rlimit:value","rlimit:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "VN-PE_voltage:measureunit","VN-PE_voltage:value","VN-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "trippingcurrent:measureunit","trippingcurrent:value","trippingcurrent:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "l-n_impendace:measureunit","l-n_impendace:value","l-n_impendace:additional",
                        "l-pe_impendace:measureunit","l-pe_impendace:value","l-pe_impendace:additional",
                        "prospectiveshortcircuitcurrent-ln:measureunit","prospectiveshortcircuitcurrent-ln:value","prospectiveshortcircuitcurrent-ln:additional",
                        "prospectiveshortcircuitcurrent-lpe:measureunit","prospectiveshortcircuitcurrent-lpe:value","prospectiveshortcircuitcurrent-lpe:additional",
                        "testvoltage-lpe:measureunit","testvoltage-lpe:value","testvoltage-lpe:additional",
                        "insulationresistanceri-lpe:measureunit","insulationresistanceri-lpe:value","insulationresistanceri-lpe:additional",
                        "testvoltage-npe:measureunit","testvoltage-npe:value","testvoltage-npe:additional",
                        "insulationresistanceri-npe:measureunit","insulationresistanceri-npe:value","insulationresistanceri-npe:additional"
                };

                break;

            // Type 202's keys with the two impedance triples and the two prospective short circuit
            // current triples replaced by a single rameasured triple.
            case 204:

                keysOfTest = new String[]{"distributionsystemtype:value","distributionsystemtype:additional",
                        "rcdtype:value","rcdtype:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "nominalvoltage:measureunit","nominalvoltage:value","nominalvoltage:additional",
                        "rlimit:measureunit","rlimit:value","rlimit:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "VN-PE_voltage:measureunit","VN-PE_voltage:value","VN-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "trippingtime:measureunit","trippingtime:value","trippingtime:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "rameasured:measureunit","rameasured:value","rameasured:additional",
                        "testvoltage-lpe:measureunit","testvoltage-lpe:value","testvoltage-lpe:additional",
                        "insulationresistanceri-lpe:measureunit","insulationresistanceri-lpe:value","insulationresistanceri-lpe:additional",
                        "testvoltage-npe:measureunit","testvoltage-npe:value","testvoltage-npe:additional",
                        "insulationresistanceri-npe:measureunit","insulationresistanceri-npe:value","insulationresistanceri-npe:additional"
                };

                break;
            // Type 204's keys with trippingcurrent in place of trippingtime.
            case 205:
                keysOfTest = new String[]{"distributionsystemtype:value","distributionsystemtype:additional",
                        "rcdtype:value","rcdtype:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "nominalvoltage:measureunit","nominalvoltage:value","nominalvoltage:additional",
                        "rlimit:measureunit","rlimit:value","rlimit:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "VN-PE_voltage:measureunit","VN-PE_voltage:value","VN-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "trippingcurrent:measureunit","trippingcurrent:value","trippingcurrent:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "rameasured:measureunit","rameasured:value","rameasured:additional",
                        "testvoltage-lpe:measureunit","testvoltage-lpe:value","testvoltage-lpe:additional",
                        "insulationresistanceri-lpe:measureunit","insulationresistanceri-lpe:value","insulationresistanceri-lpe:additional",
                        "testvoltage-npe:measureunit","testvoltage-npe:value","testvoltage-npe:additional",
                        "insulationresistanceri-npe:measureunit","insulationresistanceri-npe:value","insulationresistanceri-npe:additional"
                };

                break;

            // No rcdtype, nominalvoltage, rlimit, trippingtime or insulation keys; keeps
            // distributionsystemtype, idn, testcurrentwaveform, limitforcontactvoltage, the three
            // phase voltages, frequency, the impedance and prospective short circuit current pairs
            // and contactvoltage, and adds the six x triples plus ramp_0 and ramp_180.
            case 206:

                keysOfTest = new String[]{"distributionsystemtype:value","distributionsystemtype:additional",
                        "idn:measureunit","idn:value","idn:additional",
                        "testcurrentwaveform:value","testcurrentwaveform:additional",
                        "limitforcontactvoltage:value","limitforcontactvoltage:additional",
                        "VP-N_voltage:measureunit","VP-N_voltage:value","VP-N_voltage:additional",
                        "VP-PE_voltage:measureunit","VP-PE_voltage:value","VP-PE_voltage:additional",
                        "VN-PE_voltage:measureunit","VN-PE_voltage:value","VN-PE_voltage:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "l-n_impendace:measureunit","l-n_impendace:value","l-n_impendace:additional",
                        "l-pe_impendace:measureunit","l-pe_impendace:value","l-pe_impendace:additional",
                        "prospectiveshortcircuitcurrent-ln:measureunit","prospectiveshortcircuitcurrent-ln:value","prospectiveshortcircuitcurrent-ln:additional",
                        "prospectiveshortcircuitcurrent-lpe:measureunit","prospectiveshortcircuitcurrent-lpe:value","prospectiveshortcircuitcurrent-lpe:additional",
                        "contactvoltage:measureunit","contactvoltage:value","contactvoltage:additional",
                        "x1/2_0:measureunit","x1/2_0:value","x1/2_0:additional",
                        "x1/2_180:measureunit","x1/2_180:value","x1/2_180:additional",
                        "x1_0:measureunit","x1_0:value","x1_0:additional",
                        "x1_180:measureunit","x1_180:value","x1_180:additional",
                        "xk_0:measureunit","xk_0:value","xk_0:additional",
                        "xk_180:measureunit","xk_180:value","xk_180:additional",
                        "ramp_0:measureunit","ramp_0:value","ramp_0:additional",
                        "ramp_180:measureunit","ramp_180:value","ramp_180:additional"
                };

                break;

            // Only phasesequence value and additional, two keys.
            case 262:

                keysOfTest = new String[]{"phasesequence:value","phasesequence:additional"};
                break;
            // The same two phasesequence keys as type 262.
            case 263:

                keysOfTest = new String[]{"phasesequence:value","phasesequence:additional"};
                break;

            // testtype and zoffsettype pairs with nominalcurrent, maxdeltav, impedance1,
            // impedance2, deltav, voltage_l-l2 and frequency triples.
            case 302:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "maxdeltav:measureunit","maxdeltav:value","maxdeltav:additional",
                        "zoffsettype:value","zoffsettype:additional",
                        "impedance1:measureunit","impedance1:value","impedance1:additional",
                        "impedance2:measureunit","impedance2:value","impedance2:additional",
                        "deltav:measureunit","deltav:value","deltav:additional",
                        "voltage_l-l2:measureunit","voltage_l-l2:value","voltage_l-l2:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};
                break;
            // Type 302's keys with voltage_l-n2 in place of voltage_l-l2.
            case 303:

                keysOfTest = new String[]{"testtype:value","testtype:additional",
                        "nominalcurrent:measureunit","nominalcurrent:value","nominalcurrent:additional",
                        "maxdeltav:measureunit","maxdeltav:value","maxdeltav:additional",
                        "zoffsettype:value","zoffsettype:additional",
                        "impedance1:measureunit","impedance1:value","impedance1:additional",
                        "impedance2:measureunit","impedance2:value","impedance2:additional",
                        "deltav:measureunit","deltav:value","deltav:additional",
                        "voltage_l-n2:measureunit","voltage_l-n2:value","voltage_l-n2:additional",
                        "frequency:measureunit","frequency:value","frequency:additional"};
                break;

            // The setup keys shared by the 10000 range (electricalsystemtype, phasenumber,
            // phaseclamptype, phaseclampfs) plus the neutral clamp keys (neutralclamptype,
            // neutralclampfs, neutralcurrentmeasurementmode), then frequency and one triple each
            // for v1n, i1, p1, q1, s1, pf1 and cosphi1.
            case 10000:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "v1n:measureunit","v1n:value","v1n:additional",
                        "i1:measureunit","i1:value","i1:additional",
                        "p1:measureunit","p1:value","p1:additional",
                        "q1:measureunit","q1:value","q1:additional",
                        "s1:measureunit","s1:value","s1:additional",
                        "pf1:measureunit","pf1:value","pf1:additional",
                        "cosphi1:measureunit","cosphi1:value","cosphi1:additional"};
                break;
            // No neutral clamp keys; frequency, v12 and v23, currents i1 to i3, and totals plus
            // phases 1 and 3 for p, q, s, pf and cosphi, with invsequence and phaseseq. There are
            // no phase 2 power keys in this list.
            case 10001:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "v12:measureunit","v12:value","v12:additional",
                        "v23:measureunit","v23:value","v23:additional",
                        "i1:measureunit","i1:value","i1:additional",
                        "i2:measureunit","i2:value","i2:additional",
                        "i3:measureunit","i3:value","i3:additional",
                        "pt:measureunit","pt:value","pt:additional",
                        "p1:measureunit","p1:value","p1:additional",
                        "p3:measureunit","p3:value","p3:additional",
                        "qt:measureunit","qt:value","qt:additional",
                        "q1:measureunit","q1:value","q1:additional",
                        "q3:measureunit","q3:value","q3:additional",
                        "st:measureunit","st:value","st:additional",
                        "s1:measureunit","s1:value","s1:additional",
                        "s3:measureunit","s3:value","s3:additional",
                        "pft:measureunit","pft:value","pft:additional",
                        "pf1:measureunit","pf1:value","pf1:additional",
                        "pf3:measureunit","pf3:value","pf3:additional",
                        "cosphit:measureunit","cosphit:value","cosphit:additional",
                        "cosphi1:measureunit","cosphi1:value","cosphi1:additional",
                        "cosphi3:measureunit","cosphi3:value","cosphi3:additional",
                        "invsequence:measureunit","invsequence:value","invsequence:additional",
                        "phaseseq:measureunit","phaseseq:value","phaseseq:additional"};

                break;

            // With neutral clamp keys: three phase-to-neutral and three line-to-line voltages,
            // currents i1 to i3 and in, totals plus phases 1 to 3 for p, q, s, pf and cosphi, and
            // invsequence, zerosequence and phaseseq.
            case 10002:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "v1n:measureunit","v1n:value","v1n:additional",
                        "v2n:measureunit","v2n:value","v2n:additional",
                        "v3n:measureunit","v3n:value","v3n:additional",
                        "v12:measureunit","v12:value","v12:additional",
                        "v23:measureunit","v23:value","v23:additional",
                        "v31:measureunit","v31:value","v31:additional",
                        "i1:measureunit","i1:value","i1:additional",
                        "i2:measureunit","i2:value","i2:additional",
                        "i3:measureunit","i3:value","i3:additional",
                        "in:measureunit","in:value","in:additional",
                        "pt:measureunit","pt:value","pt:additional",
                        "p1:measureunit","p1:value","p1:additional",
                        "p2:measureunit","p2:value","p2:additional",
                        "p3:measureunit","p3:value","p3:additional",
                        "qt:measureunit","qt:value","qt:additional",
                        "q1:measureunit","q1:value","q1:additional",
                        "q2:measureunit","q2:value","q2:additional",
                        "q3:measureunit","q3:value","q3:additional",
                        "st:measureunit","st:value","st:additional",
                        "s1:measureunit","s1:value","s1:additional",
                        "s2:measureunit","s2:value","s2:additional",
                        "s3:measureunit","s3:value","s3:additional",
                        "pft:measureunit","pft:value","pft:additional",
                        "pf1:measureunit","pf1:value","pf1:additional",
                        "pf2:measureunit","pf2:value","pf2:additional",
                        "pf3:measureunit","pf3:value","pf3:additional",
                        "cosphit:measureunit","cosphit:value","cosphit:additional",
                        "cosphi1:measureunit","cosphi1:value","cosphi1:additional",
                        "cosphi2:measureunit","cosphi2:value","cosphi2:additional",
                        "cosphi3:measureunit","cosphi3:value","cosphi3:additional",
                        "invsequence:measureunit","invsequence:value","invsequence:additional",
                        "zerosequence:measureunit","zerosequence:value","zerosequence:additional",
                        "phaseseq:measureunit","phaseseq:value","phaseseq:additional"};

                break;
            // No neutral clamp keys; uses v1pe, v2pe and v3pe instead of the phase-to-neutral
            // voltages, otherwise the type 10002 measurements without zerosequence.
            case 10003:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "v1pe:measureunit","v1pe:value","v1pe:additional",
                        "v2pe:measureunit","v2pe:value","v2pe:additional",
                        "v3pe:measureunit","v3pe:value","v3pe:additional",
                        "v12:measureunit","v12:value","v12:additional",
                        "v23:measureunit","v23:value","v23:additional",
                        "v31:measureunit","v31:value","v31:additional",
                        "i1:measureunit","i1:value","i1:additional",
                        "i2:measureunit","i2:value","i2:additional",
                        "i3:measureunit","i3:value","i3:additional",
                        "in:measureunit","in:value","in:additional",
                        "pt:measureunit","pt:value","pt:additional",
                        "p1:measureunit","p1:value","p1:additional",
                        "p2:measureunit","p2:value","p2:additional",
                        "p3:measureunit","p3:value","p3:additional",
                        "qt:measureunit","qt:value","qt:additional",
                        "q1:measureunit","q1:value","q1:additional",
                        "q2:measureunit","q2:value","q2:additional",
                        "q3:measureunit","q3:value","q3:additional",
                        "st:measureunit","st:value","st:additional",
                        "s1:measureunit","s1:value","s1:additional",
                        "s2:measureunit","s2:value","s2:additional",
                        "s3:measureunit","s3:value","s3:additional",
                        "pft:measureunit","pft:value","pft:additional",
                        "pf1:measureunit","pf1:value","pf1:additional",
                        "pf2:measureunit","pf2:value","pf2:additional",
                        "pf3:measureunit","pf3:value","pf3:additional",
                        "cosphit:measureunit","cosphit:value","cosphit:additional",
                        "cosphi1:measureunit","cosphi1:value","cosphi1:additional",
                        "cosphi2:measureunit","cosphi2:value","cosphi2:additional",
                        "cosphi3:measureunit","cosphi3:value","cosphi3:additional",
                        "invsequence:measureunit","invsequence:value","invsequence:additional",
                        "phaseseq:measureunit","phaseseq:value","phaseseq:additional"};

                break;
            // With neutral clamp keys: v1n, v2n and v12, currents i1, i2 and in, and totals plus
            // phases 1 and 2 for p, q, s, pf and cosphi, with no sequence keys.
            case 10004:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "v1n:measureunit","v1n:value","v1n:additional",
                        "v2n:measureunit","v2n:value","v2n:additional",
                        "v12:measureunit","v12:value","v12:additional",
                        "i1:measureunit","i1:value","i1:additional",
                        "i2:measureunit","i2:value","i2:additional",
                        "in:measureunit","in:value","in:additional",
                        "pt:measureunit","pt:value","pt:additional",
                        "p1:measureunit","p1:value","p1:additional",
                        "p2:measureunit","p2:value","p2:additional",
                        "qt:measureunit","qt:value","qt:additional",
                        "q1:measureunit","q1:value","q1:additional",
                        "q2:measureunit","q2:value","q2:additional",
                        "st:measureunit","st:value","st:additional",
                        "s1:measureunit","s1:value","s1:additional",
                        "s2:measureunit","s2:value","s2:additional",
                        "pft:measureunit","pft:value","pft:additional",
                        "pf1:measureunit","pf1:value","pf1:additional",
                        "pf2:measureunit","pf2:value","pf2:additional",
                        "cosphit:measureunit","cosphit:value","cosphit:additional",
                        "cosphi1:measureunit","cosphi1:value","cosphi1:additional",
                        "cosphi2:measureunit","cosphi2:value","cosphi2:additional"};
                break;

            // The type 10001 list with a v31 triple added after v23.
            case 10005:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "v12:measureunit","v12:value","v12:additional",
                        "v23:measureunit","v23:value","v23:additional",
                        "v31:measureunit","v31:value","v31:additional",
                        "i1:measureunit","i1:value","i1:additional",
                        "i2:measureunit","i2:value","i2:additional",
                        "i3:measureunit","i3:value","i3:additional",
                        "pt:measureunit","pt:value","pt:additional",
                        "p1:measureunit","p1:value","p1:additional",
                        "p3:measureunit","p3:value","p3:additional",
                        "qt:measureunit","qt:value","qt:additional",
                        "q1:measureunit","q1:value","q1:additional",
                        "q3:measureunit","q3:value","q3:additional",
                        "st:measureunit","st:value","st:additional",
                        "s1:measureunit","s1:value","s1:additional",
                        "s3:measureunit","s3:value","s3:additional",
                        "pft:measureunit","pft:value","pft:additional",
                        "pf1:measureunit","pf1:value","pf1:additional",
                        "pf3:measureunit","pf3:value","pf3:additional",
                        "cosphit:measureunit","cosphit:value","cosphit:additional",
                        "cosphi1:measureunit","cosphi1:value","cosphi1:additional",
                        "cosphi3:measureunit","cosphi3:value","cosphi3:additional",
                        "invsequence:measureunit","invsequence:value","invsequence:additional",
                        "phaseseq:measureunit","phaseseq:value","phaseseq:additional"};

                break;

            // Holds exactly the same keys as type 10004.
            case 10006:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "v1n:measureunit","v1n:value","v1n:additional",
                        "v2n:measureunit","v2n:value","v2n:additional",
                        "v12:measureunit","v12:value","v12:additional",
                        "i1:measureunit","i1:value","i1:additional",
                        "i2:measureunit","i2:value","i2:additional",
                        "in:measureunit","in:value","in:additional",
                        "pt:measureunit","pt:value","pt:additional",
                        "p1:measureunit","p1:value","p1:additional",
                        "p2:measureunit","p2:value","p2:additional",
                        "qt:measureunit","qt:value","qt:additional",
                        "q1:measureunit","q1:value","q1:additional",
                        "q2:measureunit","q2:value","q2:additional",
                        "st:measureunit","st:value","st:additional",
                        "s1:measureunit","s1:value","s1:additional",
                        "s2:measureunit","s2:value","s2:additional",
                        "pft:measureunit","pft:value","pft:additional",
                        "pf1:measureunit","pf1:value","pf1:additional",
                        "pf2:measureunit","pf2:value","pf2:additional",
                        "cosphit:measureunit","cosphit:value","cosphit:additional",
                        "cosphi1:measureunit","cosphi1:value","cosphi1:additional",
                        "cosphi2:measureunit","cosphi2:value","cosphi2:additional"};
                break;

            // Also the same keys as type 10004.
            case 10007:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "v1n:measureunit","v1n:value","v1n:additional",
                        "v2n:measureunit","v2n:value","v2n:additional",
                        "v12:measureunit","v12:value","v12:additional",
                        "i1:measureunit","i1:value","i1:additional",
                        "i2:measureunit","i2:value","i2:additional",
                        "in:measureunit","in:value","in:additional",
                        "pt:measureunit","pt:value","pt:additional",
                        "p1:measureunit","p1:value","p1:additional",
                        "p2:measureunit","p2:value","p2:additional",
                        "qt:measureunit","qt:value","qt:additional",
                        "q1:measureunit","q1:value","q1:additional",
                        "q2:measureunit","q2:value","q2:additional",
                        "st:measureunit","st:value","st:additional",
                        "s1:measureunit","s1:value","s1:additional",
                        "s2:measureunit","s2:value","s2:additional",
                        "pft:measureunit","pft:value","pft:additional",
                        "pf1:measureunit","pf1:value","pf1:additional",
                        "pf2:measureunit","pf2:value","pf2:additional",
                        "cosphit:measureunit","cosphit:value","cosphit:additional",
                        "cosphi1:measureunit","cosphi1:value","cosphi1:additional",
                        "cosphi2:measureunit","cosphi2:value","cosphi2:additional"};
                break;

            // The type 10002 list without the zerosequence triple.
            case 10008:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "v1n:measureunit","v1n:value","v1n:additional",
                        "v2n:measureunit","v2n:value","v2n:additional",
                        "v3n:measureunit","v3n:value","v3n:additional",
                        "v12:measureunit","v12:value","v12:additional",
                        "v23:measureunit","v23:value","v23:additional",
                        "v31:measureunit","v31:value","v31:additional",
                        "i1:measureunit","i1:value","i1:additional",
                        "i2:measureunit","i2:value","i2:additional",
                        "i3:measureunit","i3:value","i3:additional",
                        "in:measureunit","in:value","in:additional",
                        "pt:measureunit","pt:value","pt:additional",
                        "p1:measureunit","p1:value","p1:additional",
                        "p2:measureunit","p2:value","p2:additional",
                        "p3:measureunit","p3:value","p3:additional",
                        "qt:measureunit","qt:value","qt:additional",
                        "q1:measureunit","q1:value","q1:additional",
                        "q2:measureunit","q2:value","q2:additional",
                        "q3:measureunit","q3:value","q3:additional",
                        "st:measureunit","st:value","st:additional",
                        "s1:measureunit","s1:value","s1:additional",
                        "s2:measureunit","s2:value","s2:additional",
                        "s3:measureunit","s3:value","s3:additional",
                        "pft:measureunit","pft:value","pft:additional",
                        "pf1:measureunit","pf1:value","pf1:additional",
                        "pf2:measureunit","pf2:value","pf2:additional",
                        "pf3:measureunit","pf3:value","pf3:additional",
                        "cosphit:measureunit","cosphit:value","cosphit:additional",
                        "cosphi1:measureunit","cosphi1:value","cosphi1:additional",
                        "cosphi2:measureunit","cosphi2:value","cosphi2:additional",
                        "cosphi3:measureunit","cosphi3:value","cosphi3:additional",
                        "invsequence:measureunit","invsequence:value","invsequence:additional",
                        "phaseseq:measureunit","phaseseq:value","phaseseq:additional"};

                break;

            // With neutral clamp keys, then frequency, v12, i3 and the totals pt, qt, st, pft and
            // cosphit only.
            case 10011:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "v12:measureunit","v12:value","v12:additional",
                        "i3:measureunit","i3:value","i3:additional",
                        "pt:measureunit","pt:value","pt:additional",
                        "qt:measureunit","qt:value","qt:additional",
                        "st:measureunit","st:value","st:additional",
                        "pft:measureunit","pft:value","pft:additional",
                        "cosphit:measureunit","cosphit:value","cosphit:additional"};

                break;

            // Types 10020 and 10031 share this list: the setup and neutral clamp keys, frequency,
            // thdv, fifty voltage triples v1h00 to v1h49, thdi and fifty current triples i1h00 to
            // i1h49. The frequency triple appears twice; buildCollection only asks whether a name
            // is present, so the repeat has no effect on which fields are kept.
            case 10020:
            case 10031:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "thdv:measureunit","thdv:value","thdv:additional",
                        "v1h00:measureunit","v1h00:value","v1h00:additional",
                        "v1h01:measureunit","v1h01:value","v1h01:additional",
                        "v1h02:measureunit","v1h02:value","v1h02:additional",
                        "v1h03:measureunit","v1h03:value","v1h03:additional",
                        "v1h04:measureunit","v1h04:value","v1h04:additional",
                        "v1h05:measureunit","v1h05:value","v1h05:additional",
                        "v1h06:measureunit","v1h06:value","v1h06:additional",
                        "v1h07:measureunit","v1h07:value","v1h07:additional",
                        "v1h08:measureunit","v1h08:value","v1h08:additional",
                        "v1h09:measureunit","v1h09:value","v1h09:additional",
                        "v1h10:measureunit","v1h10:value","v1h10:additional",
                        "v1h11:measureunit","v1h11:value","v1h11:additional",
                        "v1h12:measureunit","v1h12:value","v1h12:additional",
                        "v1h13:measureunit","v1h13:value","v1h13:additional",
                        "v1h14:measureunit","v1h14:value","v1h14:additional",
                        "v1h15:measureunit","v1h15:value","v1h15:additional",
                        "v1h16:measureunit","v1h16:value","v1h16:additional",
                        "v1h17:measureunit","v1h17:value","v1h17:additional",
                        "v1h18:measureunit","v1h18:value","v1h18:additional",
                        "v1h19:measureunit","v1h19:value","v1h19:additional",
                        "v1h20:measureunit","v1h20:value","v1h20:additional",
                        "v1h21:measureunit","v1h21:value","v1h21:additional",
                        "v1h22:measureunit","v1h22:value","v1h22:additional",
                        "v1h23:measureunit","v1h23:value","v1h23:additional",
                        "v1h24:measureunit","v1h24:value","v1h24:additional",
                        "v1h25:measureunit","v1h25:value","v1h25:additional",
                        "v1h26:measureunit","v1h26:value","v1h26:additional",
                        "v1h27:measureunit","v1h27:value","v1h27:additional",
                        "v1h28:measureunit","v1h28:value","v1h28:additional",
                        "v1h29:measureunit","v1h29:value","v1h29:additional",
                        "v1h30:measureunit","v1h30:value","v1h30:additional",
                        "v1h31:measureunit","v1h31:value","v1h31:additional",
                        "v1h32:measureunit","v1h32:value","v1h32:additional",
                        "v1h33:measureunit","v1h33:value","v1h33:additional",
                        "v1h34:measureunit","v1h34:value","v1h34:additional",
                        "v1h35:measureunit","v1h35:value","v1h35:additional",
                        "v1h36:measureunit","v1h36:value","v1h36:additional",
                        "v1h37:measureunit","v1h37:value","v1h37:additional",
                        "v1h38:measureunit","v1h38:value","v1h38:additional",
                        "v1h39:measureunit","v1h39:value","v1h39:additional",
                        "v1h40:measureunit","v1h40:value","v1h40:additional",
                        "v1h41:measureunit","v1h41:value","v1h41:additional",
                        "v1h42:measureunit","v1h42:value","v1h42:additional",
                        "v1h43:measureunit","v1h43:value","v1h43:additional",
                        "v1h44:measureunit","v1h44:value","v1h44:additional",
                        "v1h45:measureunit","v1h45:value","v1h45:additional",
                        "v1h46:measureunit","v1h46:value","v1h46:additional",
                        "v1h47:measureunit","v1h47:value","v1h47:additional",
                        "v1h48:measureunit","v1h48:value","v1h48:additional",
                        "v1h49:measureunit","v1h49:value","v1h49:additional",
                        "thdi:measureunit","thdi:value","thdi:additional",
                        "i1h00:measureunit","i1h00:value","i1h00:additional",
                        "i1h01:measureunit","i1h01:value","i1h01:additional",
                        "i1h02:measureunit","i1h02:value","i1h02:additional",
                        "i1h03:measureunit","i1h03:value","i1h03:additional",
                        "i1h04:measureunit","i1h04:value","i1h04:additional",
                        "i1h05:measureunit","i1h05:value","i1h05:additional",
                        "i1h06:measureunit","i1h06:value","i1h06:additional",
                        "i1h07:measureunit","i1h07:value","i1h07:additional",
                        "i1h08:measureunit","i1h08:value","i1h08:additional",
                        "i1h09:measureunit","i1h09:value","i1h09:additional",
                        "i1h10:measureunit","i1h10:value","i1h10:additional",
                        "i1h11:measureunit","i1h11:value","i1h11:additional",
                        "i1h12:measureunit","i1h12:value","i1h12:additional",
                        "i1h13:measureunit","i1h13:value","i1h13:additional",
                        "i1h14:measureunit","i1h14:value","i1h14:additional",
                        "i1h15:measureunit","i1h15:value","i1h15:additional",
                        "i1h16:measureunit","i1h16:value","i1h16:additional",
                        "i1h17:measureunit","i1h17:value","i1h17:additional",
                        "i1h18:measureunit","i1h18:value","i1h18:additional",
                        "i1h19:measureunit","i1h19:value","i1h19:additional",
                        "i1h20:measureunit","i1h20:value","i1h20:additional",
                        "i1h21:measureunit","i1h21:value","i1h21:additional",
                        "i1h22:measureunit","i1h22:value","i1h22:additional",
                        "i1h23:measureunit","i1h23:value","i1h23:additional",
                        "i1h24:measureunit","i1h24:value","i1h24:additional",
                        "i1h25:measureunit","i1h25:value","i1h25:additional",
                        "i1h26:measureunit","i1h26:value","i1h26:additional",
                        "i1h27:measureunit","i1h27:value","i1h27:additional",
                        "i1h28:measureunit","i1h28:value","i1h28:additional",
                        "i1h29:measureunit","i1h29:value","i1h29:additional",
                        "i1h30:measureunit","i1h30:value","i1h30:additional",
                        "i1h31:measureunit","i1h31:value","i1h31:additional",
                        "i1h32:measureunit","i1h32:value","i1h32:additional",
                        "i1h33:measureunit","i1h33:value","i1h33:additional",
                        "i1h34:measureunit","i1h34:value","i1h34:additional",
                        "i1h35:measureunit","i1h35:value","i1h35:additional",
                        "i1h36:measureunit","i1h36:value","i1h36:additional",
                        "i1h37:measureunit","i1h37:value","i1h37:additional",
                        "i1h38:measureunit","i1h38:value","i1h38:additional",
                        "i1h39:measureunit","i1h39:value","i1h39:additional",
                        "i1h40:measureunit","i1h40:value","i1h40:additional",
                        "i1h41:measureunit","i1h41:value","i1h41:additional",
                        "i1h42:measureunit","i1h42:value","i1h42:additional",
                        "i1h43:measureunit","i1h43:value","i1h43:additional",
                        "i1h44:measureunit","i1h44:value","i1h44:additional",
                        "i1h45:measureunit","i1h45:value","i1h45:additional",
                        "i1h46:measureunit","i1h46:value","i1h46:additional",
                        "i1h47:measureunit","i1h47:value","i1h47:additional",
                        "i1h48:measureunit","i1h48:value","i1h48:additional",
                        "i1h49:measureunit","i1h49:value","i1h49:additional"};

                break;

            // Types 10021, 10023 and 10025 share the harmonic list without neutral clamp keys and
            // with frequency listed once, 318 keys in all.
            case 10021:
            case 10023:
            case 10025:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "thdv:measureunit","thdv:value","thdv:additional",
                        "v1h00:measureunit","v1h00:value","v1h00:additional",
                        "v1h01:measureunit","v1h01:value","v1h01:additional",
                        "v1h02:measureunit","v1h02:value","v1h02:additional",
                        "v1h03:measureunit","v1h03:value","v1h03:additional",
                        "v1h04:measureunit","v1h04:value","v1h04:additional",
                        "v1h05:measureunit","v1h05:value","v1h05:additional",
                        "v1h06:measureunit","v1h06:value","v1h06:additional",
                        "v1h07:measureunit","v1h07:value","v1h07:additional",
                        "v1h08:measureunit","v1h08:value","v1h08:additional",
                        "v1h09:measureunit","v1h09:value","v1h09:additional",
                        "v1h10:measureunit","v1h10:value","v1h10:additional",
                        "v1h11:measureunit","v1h11:value","v1h11:additional",
                        "v1h12:measureunit","v1h12:value","v1h12:additional",
                        "v1h13:measureunit","v1h13:value","v1h13:additional",
                        "v1h14:measureunit","v1h14:value","v1h14:additional",
                        "v1h15:measureunit","v1h15:value","v1h15:additional",
                        "v1h16:measureunit","v1h16:value","v1h16:additional",
                        "v1h17:measureunit","v1h17:value","v1h17:additional",
                        "v1h18:measureunit","v1h18:value","v1h18:additional",
                        "v1h19:measureunit","v1h19:value","v1h19:additional",
                        "v1h20:measureunit","v1h20:value","v1h20:additional",
                        "v1h21:measureunit","v1h21:value","v1h21:additional",
                        "v1h22:measureunit","v1h22:value","v1h22:additional",
                        "v1h23:measureunit","v1h23:value","v1h23:additional",
                        "v1h24:measureunit","v1h24:value","v1h24:additional",
                        "v1h25:measureunit","v1h25:value","v1h25:additional",
                        "v1h26:measureunit","v1h26:value","v1h26:additional",
                        "v1h27:measureunit","v1h27:value","v1h27:additional",
                        "v1h28:measureunit","v1h28:value","v1h28:additional",
                        "v1h29:measureunit","v1h29:value","v1h29:additional",
                        "v1h30:measureunit","v1h30:value","v1h30:additional",
                        "v1h31:measureunit","v1h31:value","v1h31:additional",
                        "v1h32:measureunit","v1h32:value","v1h32:additional",
                        "v1h33:measureunit","v1h33:value","v1h33:additional",
                        "v1h34:measureunit","v1h34:value","v1h34:additional",
                        "v1h35:measureunit","v1h35:value","v1h35:additional",
                        "v1h36:measureunit","v1h36:value","v1h36:additional",
                        "v1h37:measureunit","v1h37:value","v1h37:additional",
                        "v1h38:measureunit","v1h38:value","v1h38:additional",
                        "v1h39:measureunit","v1h39:value","v1h39:additional",
                        "v1h40:measureunit","v1h40:value","v1h40:additional",
                        "v1h41:measureunit","v1h41:value","v1h41:additional",
                        "v1h42:measureunit","v1h42:value","v1h42:additional",
                        "v1h43:measureunit","v1h43:value","v1h43:additional",
                        "v1h44:measureunit","v1h44:value","v1h44:additional",
                        "v1h45:measureunit","v1h45:value","v1h45:additional",
                        "v1h46:measureunit","v1h46:value","v1h46:additional",
                        "v1h47:measureunit","v1h47:value","v1h47:additional",
                        "v1h48:measureunit","v1h48:value","v1h48:additional",
                        "v1h49:measureunit","v1h49:value","v1h49:additional",
                        "thdi:measureunit","thdi:value","thdi:additional",
                        "i1h00:measureunit","i1h00:value","i1h00:additional",
                        "i1h01:measureunit","i1h01:value","i1h01:additional",
                        "i1h02:measureunit","i1h02:value","i1h02:additional",
                        "i1h03:measureunit","i1h03:value","i1h03:additional",
                        "i1h04:measureunit","i1h04:value","i1h04:additional",
                        "i1h05:measureunit","i1h05:value","i1h05:additional",
                        "i1h06:measureunit","i1h06:value","i1h06:additional",
                        "i1h07:measureunit","i1h07:value","i1h07:additional",
                        "i1h08:measureunit","i1h08:value","i1h08:additional",
                        "i1h09:measureunit","i1h09:value","i1h09:additional",
                        "i1h10:measureunit","i1h10:value","i1h10:additional",
                        "i1h11:measureunit","i1h11:value","i1h11:additional",
                        "i1h12:measureunit","i1h12:value","i1h12:additional",
                        "i1h13:measureunit","i1h13:value","i1h13:additional",
                        "i1h14:measureunit","i1h14:value","i1h14:additional",
                        "i1h15:measureunit","i1h15:value","i1h15:additional",
                        "i1h16:measureunit","i1h16:value","i1h16:additional",
                        "i1h17:measureunit","i1h17:value","i1h17:additional",
                        "i1h18:measureunit","i1h18:value","i1h18:additional",
                        "i1h19:measureunit","i1h19:value","i1h19:additional",
                        "i1h20:measureunit","i1h20:value","i1h20:additional",
                        "i1h21:measureunit","i1h21:value","i1h21:additional",
                        "i1h22:measureunit","i1h22:value","i1h22:additional",
                        "i1h23:measureunit","i1h23:value","i1h23:additional",
                        "i1h24:measureunit","i1h24:value","i1h24:additional",
                        "i1h25:measureunit","i1h25:value","i1h25:additional",
                        "i1h26:measureunit","i1h26:value","i1h26:additional",
                        "i1h27:measureunit","i1h27:value","i1h27:additional",
                        "i1h28:measureunit","i1h28:value","i1h28:additional",
                        "i1h29:measureunit","i1h29:value","i1h29:additional",
                        "i1h30:measureunit","i1h30:value","i1h30:additional",
                        "i1h31:measureunit","i1h31:value","i1h31:additional",
                        "i1h32:measureunit","i1h32:value","i1h32:additional",
                        "i1h33:measureunit","i1h33:value","i1h33:additional",
                        "i1h34:measureunit","i1h34:value","i1h34:additional",
                        "i1h35:measureunit","i1h35:value","i1h35:additional",
                        "i1h36:measureunit","i1h36:value","i1h36:additional",
                        "i1h37:measureunit","i1h37:value","i1h37:additional",
                        "i1h38:measureunit","i1h38:value","i1h38:additional",
                        "i1h39:measureunit","i1h39:value","i1h39:additional",
                        "i1h40:measureunit","i1h40:value","i1h40:additional",
                        "i1h41:measureunit","i1h41:value","i1h41:additional",
                        "i1h42:measureunit","i1h42:value","i1h42:additional",
                        "i1h43:measureunit","i1h43:value","i1h43:additional",
                        "i1h44:measureunit","i1h44:value","i1h44:additional",
                        "i1h45:measureunit","i1h45:value","i1h45:additional",
                        "i1h46:measureunit","i1h46:value","i1h46:additional",
                        "i1h47:measureunit","i1h47:value","i1h47:additional",
                        "i1h48:measureunit","i1h48:value","i1h48:additional",
                        "i1h49:measureunit","i1h49:value","i1h49:additional"};

                break;

            // Five types share the harmonic list with neutral clamp keys and frequency listed
            // once, 325 keys in all.
            case 10022:
            case 10024:
            case 10026:
            case 10027:
            case 10028:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "thdv:measureunit","thdv:value","thdv:additional",
                        "v1h00:measureunit","v1h00:value","v1h00:additional",
                        "v1h01:measureunit","v1h01:value","v1h01:additional",
                        "v1h02:measureunit","v1h02:value","v1h02:additional",
                        "v1h03:measureunit","v1h03:value","v1h03:additional",
                        "v1h04:measureunit","v1h04:value","v1h04:additional",
                        "v1h05:measureunit","v1h05:value","v1h05:additional",
                        "v1h06:measureunit","v1h06:value","v1h06:additional",
                        "v1h07:measureunit","v1h07:value","v1h07:additional",
                        "v1h08:measureunit","v1h08:value","v1h08:additional",
                        "v1h09:measureunit","v1h09:value","v1h09:additional",
                        "v1h10:measureunit","v1h10:value","v1h10:additional",
                        "v1h11:measureunit","v1h11:value","v1h11:additional",
                        "v1h12:measureunit","v1h12:value","v1h12:additional",
                        "v1h13:measureunit","v1h13:value","v1h13:additional",
                        "v1h14:measureunit","v1h14:value","v1h14:additional",
                        "v1h15:measureunit","v1h15:value","v1h15:additional",
                        "v1h16:measureunit","v1h16:value","v1h16:additional",
                        "v1h17:measureunit","v1h17:value","v1h17:additional",
                        "v1h18:measureunit","v1h18:value","v1h18:additional",
                        "v1h19:measureunit","v1h19:value","v1h19:additional",
                        "v1h20:measureunit","v1h20:value","v1h20:additional",
                        "v1h21:measureunit","v1h21:value","v1h21:additional",
                        "v1h22:measureunit","v1h22:value","v1h22:additional",
                        "v1h23:measureunit","v1h23:value","v1h23:additional",
                        "v1h24:measureunit","v1h24:value","v1h24:additional",
                        "v1h25:measureunit","v1h25:value","v1h25:additional",
                        "v1h26:measureunit","v1h26:value","v1h26:additional",
                        "v1h27:measureunit","v1h27:value","v1h27:additional",
                        "v1h28:measureunit","v1h28:value","v1h28:additional",
                        "v1h29:measureunit","v1h29:value","v1h29:additional",
                        "v1h30:measureunit","v1h30:value","v1h30:additional",
                        "v1h31:measureunit","v1h31:value","v1h31:additional",
                        "v1h32:measureunit","v1h32:value","v1h32:additional",
                        "v1h33:measureunit","v1h33:value","v1h33:additional",
                        "v1h34:measureunit","v1h34:value","v1h34:additional",
                        "v1h35:measureunit","v1h35:value","v1h35:additional",
                        "v1h36:measureunit","v1h36:value","v1h36:additional",
                        "v1h37:measureunit","v1h37:value","v1h37:additional",
                        "v1h38:measureunit","v1h38:value","v1h38:additional",
                        "v1h39:measureunit","v1h39:value","v1h39:additional",
                        "v1h40:measureunit","v1h40:value","v1h40:additional",
                        "v1h41:measureunit","v1h41:value","v1h41:additional",
                        "v1h42:measureunit","v1h42:value","v1h42:additional",
                        "v1h43:measureunit","v1h43:value","v1h43:additional",
                        "v1h44:measureunit","v1h44:value","v1h44:additional",
                        "v1h45:measureunit","v1h45:value","v1h45:additional",
                        "v1h46:measureunit","v1h46:value","v1h46:additional",
                        "v1h47:measureunit","v1h47:value","v1h47:additional",
                        "v1h48:measureunit","v1h48:value","v1h48:additional",
                        "v1h49:measureunit","v1h49:value","v1h49:additional",
                        "thdi:measureunit","thdi:value","thdi:additional",
                        "i1h00:measureunit","i1h00:value","i1h00:additional",
                        "i1h01:measureunit","i1h01:value","i1h01:additional",
                        "i1h02:measureunit","i1h02:value","i1h02:additional",
                        "i1h03:measureunit","i1h03:value","i1h03:additional",
                        "i1h04:measureunit","i1h04:value","i1h04:additional",
                        "i1h05:measureunit","i1h05:value","i1h05:additional",
                        "i1h06:measureunit","i1h06:value","i1h06:additional",
                        "i1h07:measureunit","i1h07:value","i1h07:additional",
                        "i1h08:measureunit","i1h08:value","i1h08:additional",
                        "i1h09:measureunit","i1h09:value","i1h09:additional",
                        "i1h10:measureunit","i1h10:value","i1h10:additional",
                        "i1h11:measureunit","i1h11:value","i1h11:additional",
                        "i1h12:measureunit","i1h12:value","i1h12:additional",
                        "i1h13:measureunit","i1h13:value","i1h13:additional",
                        "i1h14:measureunit","i1h14:value","i1h14:additional",
                        "i1h15:measureunit","i1h15:value","i1h15:additional",
                        "i1h16:measureunit","i1h16:value","i1h16:additional",
                        "i1h17:measureunit","i1h17:value","i1h17:additional",
                        "i1h18:measureunit","i1h18:value","i1h18:additional",
                        "i1h19:measureunit","i1h19:value","i1h19:additional",
                        "i1h20:measureunit","i1h20:value","i1h20:additional",
                        "i1h21:measureunit","i1h21:value","i1h21:additional",
                        "i1h22:measureunit","i1h22:value","i1h22:additional",
                        "i1h23:measureunit","i1h23:value","i1h23:additional",
                        "i1h24:measureunit","i1h24:value","i1h24:additional",
                        "i1h25:measureunit","i1h25:value","i1h25:additional",
                        "i1h26:measureunit","i1h26:value","i1h26:additional",
                        "i1h27:measureunit","i1h27:value","i1h27:additional",
                        "i1h28:measureunit","i1h28:value","i1h28:additional",
                        "i1h29:measureunit","i1h29:value","i1h29:additional",
                        "i1h30:measureunit","i1h30:value","i1h30:additional",
                        "i1h31:measureunit","i1h31:value","i1h31:additional",
                        "i1h32:measureunit","i1h32:value","i1h32:additional",
                        "i1h33:measureunit","i1h33:value","i1h33:additional",
                        "i1h34:measureunit","i1h34:value","i1h34:additional",
                        "i1h35:measureunit","i1h35:value","i1h35:additional",
                        "i1h36:measureunit","i1h36:value","i1h36:additional",
                        "i1h37:measureunit","i1h37:value","i1h37:additional",
                        "i1h38:measureunit","i1h38:value","i1h38:additional",
                        "i1h39:measureunit","i1h39:value","i1h39:additional",
                        "i1h40:measureunit","i1h40:value","i1h40:additional",
                        "i1h41:measureunit","i1h41:value","i1h41:additional",
                        "i1h42:measureunit","i1h42:value","i1h42:additional",
                        "i1h43:measureunit","i1h43:value","i1h43:additional",
                        "i1h44:measureunit","i1h44:value","i1h44:additional",
                        "i1h45:measureunit","i1h45:value","i1h45:additional",
                        "i1h46:measureunit","i1h46:value","i1h46:additional",
                        "i1h47:measureunit","i1h47:value","i1h47:additional",
                        "i1h48:measureunit","i1h48:value","i1h48:additional",
                        "i1h49:measureunit","i1h49:value","i1h49:additional"};

                break;

            // Four types share this list: setup keys without neutral clamp, voltagecalibration,
            // currentcalibration and samplesnumber pairs, frequency, voltagerms and currentrms
            // triples, then 128 vsample and 128 isample keys that carry only a value suffix, 280
            // keys in all. Sample fields therefore produce only value items.
            case 10040:
            case 10041:
            case 10043:
            case 10045:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "voltagecalibration:value","voltagecalibration:additional",
                        "currentcalibration:value","currentcalibration:additional",
                        "samplesnumber:value","samplesnumber:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "voltagerms:measureunit","voltagerms:value","voltagerms:additional",
                        "currentrms:measureunit","currentrms:value","currentrms:additional",
                        "vsample1:value",
                        "vsample2:value",
                        "vsample3:value",
                        "vsample4:value",
                        "vsample5:value",
                        "vsample6:value",
                        "vsample7:value",
                        "vsample8:value",
                        "vsample9:value",
                        "vsample10:value",
                        "vsample11:value",
                        "vsample12:value",
                        "vsample13:value",
                        "vsample14:value",
                        "vsample15:value",
                        "vsample16:value",
                        "vsample17:value",
                        "vsample18:value",
                        "vsample19:value",
                        "vsample20:value",
                        "vsample21:value",
                        "vsample22:value",
                        "vsample23:value",
                        "vsample24:value",
                        "vsample25:value",
                        "vsample26:value",
                        "vsample27:value",
                        "vsample28:value",
                        "vsample29:value",
                        "vsample30:value",
                        "vsample31:value",
                        "vsample32:value",
                        "vsample33:value",
                        "vsample34:value",
                        "vsample35:value",
                        "vsample36:value",
                        "vsample37:value",
                        "vsample38:value",
                        "vsample39:value",
                        "vsample40:value",
                        "vsample41:value",
                        "vsample42:value",
                        "vsample43:value",
                        "vsample44:value",
                        "vsample45:value",
                        "vsample46:value",
                        "vsample47:value",
                        "vsample48:value",
                        "vsample49:value",
                        "vsample50:value",
                        "vsample51:value",
                        "vsample52:value",
                        "vsample53:value",
                        "vsample54:value",
                        "vsample55:value",
                        "vsample56:value",
                        "vsample57:value",
                        "vsample58:value",
                        "vsample59:value",
                        "vsample60:value",
                        "vsample61:value",
                        "vsample62:value",
                        "vsample63:value",
                        "vsample64:value",
                        "vsample65:value",
                        "vsample66:value",
                        "vsample67:value",
                        "vsample68:value",
                        "vsample69:value",
                        "vsample70:value",
                        "vsample71:value",
                        "vsample72:value",
                        "vsample73:value",
                        "vsample74:value",
                        "vsample75:value",
                        "vsample76:value",
                        "vsample77:value",
                        "vsample78:value",
                        "vsample79:value",
                        "vsample80:value",
                        "vsample81:value",
                        "vsample82:value",
                        "vsample83:value",
                        "vsample84:value",
                        "vsample85:value",
                        "vsample86:value",
                        "vsample87:value",
                        "vsample88:value",
                        "vsample89:value",
                        "vsample90:value",
                        "vsample91:value",
                        "vsample92:value",
                        "vsample93:value",
                        "vsample94:value",
                        "vsample95:value",
                        "vsample96:value",
                        "vsample97:value",
                        "vsample98:value",
                        "vsample99:value",
                        "vsample100:value",
                        "vsample101:value",
                        "vsample102:value",
                        "vsample103:value",
                        "vsample104:value",
                        "vsample105:value",
                        "vsample106:value",
                        "vsample107:value",
                        "vsample108:value",
                        "vsample109:value",
                        "vsample110:value",
                        "vsample111:value",
                        "vsample112:value",
                        "vsample113:value",
                        "vsample114:value",
                        "vsample115:value",
                        "vsample116:value",
                        "vsample117:value",
                        "vsample118:value",
                        "vsample119:value",
                        "vsample120:value",
                        "vsample121:value",
                        "vsample122:value",
                        "vsample123:value",
                        "vsample124:value",
                        "vsample125:value",
                        "vsample126:value",
                        "vsample127:value",
                        "vsample128:value",

                        "isample1:value",
                        "isample2:value",
                        "isample3:value",
                        "isample4:value",
                        "isample5:value",
                        "isample6:value",
                        "isample7:value",
                        "isample8:value",
                        "isample9:value",
                        "isample10:value",
                        "isample11:value",
                        "isample12:value",
                        "isample13:value",
                        "isample14:value",
                        "isample15:value",
                        "isample16:value",
                        "isample17:value",
                        "isample18:value",
                        "isample19:value",
                        "isample20:value",
                        "isample21:value",
                        "isample22:value",
                        "isample23:value",
                        "isample24:value",
                        "isample25:value",
                        "isample26:value",
                        "isample27:value",
                        "isample28:value",
                        "isample29:value",
                        "isample30:value",
                        "isample31:value",
                        "isample32:value",
                        "isample33:value",
                        "isample34:value",
                        "isample35:value",
                        "isample36:value",
                        "isample37:value",
                        "isample38:value",
                        "isample39:value",
                        "isample40:value",
                        "isample41:value",
                        "isample42:value",
                        "isample43:value",
                        "isample44:value",
                        "isample45:value",
                        "isample46:value",
                        "isample47:value",
                        "isample48:value",
                        "isample49:value",
                        "isample50:value",
                        "isample51:value",
                        "isample52:value",
                        "isample53:value",
                        "isample54:value",
                        "isample55:value",
                        "isample56:value",
                        "isample57:value",
                        "isample58:value",
                        "isample59:value",
                        "isample60:value",
                        "isample61:value",
                        "isample62:value",
                        "isample63:value",
                        "isample64:value",
                        "isample65:value",
                        "isample66:value",
                        "isample67:value",
                        "isample68:value",
                        "isample69:value",
                        "isample70:value",
                        "isample71:value",
                        "isample72:value",
                        "isample73:value",
                        "isample74:value",
                        "isample75:value",
                        "isample76:value",
                        "isample77:value",
                        "isample78:value",
                        "isample79:value",
                        "isample80:value",
                        "isample81:value",
                        "isample82:value",
                        "isample83:value",
                        "isample84:value",
                        "isample85:value",
                        "isample86:value",
                        "isample87:value",
                        "isample88:value",
                        "isample89:value",
                        "isample90:value",
                        "isample91:value",
                        "isample92:value",
                        "isample93:value",
                        "isample94:value",
                        "isample95:value",
                        "isample96:value",
                        "isample97:value",
                        "isample98:value",
                        "isample99:value",
                        "isample100:value",
                        "isample101:value",
                        "isample102:value",
                        "isample103:value",
                        "isample104:value",
                        "isample105:value",
                        "isample106:value",
                        "isample107:value",
                        "isample108:value",
                        "isample109:value",
                        "isample110:value",
                        "isample111:value",
                        "isample112:value",
                        "isample113:value",
                        "isample114:value",
                        "isample115:value",
                        "isample116:value",
                        "isample117:value",
                        "isample118:value",
                        "isample119:value",
                        "isample120:value",
                        "isample121:value",
                        "isample122:value",
                        "isample123:value",
                        "isample124:value",
                        "isample125:value",
                        "isample126:value",
                        "isample127:value",
                        "isample128:value"};

                break;

            // Five types share the sample list with the neutral clamp keys added, 287 keys in all.
            case 10042:
            case 10044:
            case 10046:
            case 10047:
            case 10048:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "voltagecalibration:value","voltagecalibration:additional",
                        "currentcalibration:value","currentcalibration:additional",
                        "samplesnumber:value","samplesnumber:additional",
                        "frequency:measureunit","frequency:value","frequency:additional",
                        "voltagerms:measureunit","voltagerms:value","voltagerms:additional",
                        "currentrms:measureunit","currentrms:value","currentrms:additional",

                        "vsample1:value",
                        "vsample2:value",
                        "vsample3:value",
                        "vsample4:value",
                        "vsample5:value",
                        "vsample6:value",
                        "vsample7:value",
                        "vsample8:value",
                        "vsample9:value",
                        "vsample10:value",
                        "vsample11:value",
                        "vsample12:value",
                        "vsample13:value",
                        "vsample14:value",
                        "vsample15:value",
                        "vsample16:value",
                        "vsample17:value",
                        "vsample18:value",
                        "vsample19:value",
                        "vsample20:value",
                        "vsample21:value",
                        "vsample22:value",
                        "vsample23:value",
                        "vsample24:value",
                        "vsample25:value",
                        "vsample26:value",
                        "vsample27:value",
                        "vsample28:value",
                        "vsample29:value",
                        "vsample30:value",
                        "vsample31:value",
                        "vsample32:value",
                        "vsample33:value",
                        "vsample34:value",
                        "vsample35:value",
                        "vsample36:value",
                        "vsample37:value",
                        "vsample38:value",
                        "vsample39:value",
                        "vsample40:value",
                        "vsample41:value",
                        "vsample42:value",
                        "vsample43:value",
                        "vsample44:value",
                        "vsample45:value",
                        "vsample46:value",
                        "vsample47:value",
                        "vsample48:value",
                        "vsample49:value",
                        "vsample50:value",
                        "vsample51:value",
                        "vsample52:value",
                        "vsample53:value",
                        "vsample54:value",
                        "vsample55:value",
                        "vsample56:value",
                        "vsample57:value",
                        "vsample58:value",
                        "vsample59:value",
                        "vsample60:value",
                        "vsample61:value",
                        "vsample62:value",
                        "vsample63:value",
                        "vsample64:value",
                        "vsample65:value",
                        "vsample66:value",
                        "vsample67:value",
                        "vsample68:value",
                        "vsample69:value",
                        "vsample70:value",
                        "vsample71:value",
                        "vsample72:value",
                        "vsample73:value",
                        "vsample74:value",
                        "vsample75:value",
                        "vsample76:value",
                        "vsample77:value",
                        "vsample78:value",
                        "vsample79:value",
                        "vsample80:value",
                        "vsample81:value",
                        "vsample82:value",
                        "vsample83:value",
                        "vsample84:value",
                        "vsample85:value",
                        "vsample86:value",
                        "vsample87:value",
                        "vsample88:value",
                        "vsample89:value",
                        "vsample90:value",
                        "vsample91:value",
                        "vsample92:value",
                        "vsample93:value",
                        "vsample94:value",
                        "vsample95:value",
                        "vsample96:value",
                        "vsample97:value",
                        "vsample98:value",
                        "vsample99:value",
                        "vsample100:value",
                        "vsample101:value",
                        "vsample102:value",
                        "vsample103:value",
                        "vsample104:value",
                        "vsample105:value",
                        "vsample106:value",
                        "vsample107:value",
                        "vsample108:value",
                        "vsample109:value",
                        "vsample110:value",
                        "vsample111:value",
                        "vsample112:value",
                        "vsample113:value",
                        "vsample114:value",
                        "vsample115:value",
                        "vsample116:value",
                        "vsample117:value",
                        "vsample118:value",
                        "vsample119:value",
                        "vsample120:value",
                        "vsample121:value",
                        "vsample122:value",
                        "vsample123:value",
                        "vsample124:value",
                        "vsample125:value",
                        "vsample126:value",
                        "vsample127:value",
                        "vsample128:value",

                        "isample1:value",
                        "isample2:value",
                        "isample3:value",
                        "isample4:value",
                        "isample5:value",
                        "isample6:value",
                        "isample7:value",
                        "isample8:value",
                        "isample9:value",
                        "isample10:value",
                        "isample11:value",
                        "isample12:value",
                        "isample13:value",
                        "isample14:value",
                        "isample15:value",
                        "isample16:value",
                        "isample17:value",
                        "isample18:value",
                        "isample19:value",
                        "isample20:value",
                        "isample21:value",
                        "isample22:value",
                        "isample23:value",
                        "isample24:value",
                        "isample25:value",
                        "isample26:value",
                        "isample27:value",
                        "isample28:value",
                        "isample29:value",
                        "isample30:value",
                        "isample31:value",
                        "isample32:value",
                        "isample33:value",
                        "isample34:value",
                        "isample35:value",
                        "isample36:value",
                        "isample37:value",
                        "isample38:value",
                        "isample39:value",
                        "isample40:value",
                        "isample41:value",
                        "isample42:value",
                        "isample43:value",
                        "isample44:value",
                        "isample45:value",
                        "isample46:value",
                        "isample47:value",
                        "isample48:value",
                        "isample49:value",
                        "isample50:value",
                        "isample51:value",
                        "isample52:value",
                        "isample53:value",
                        "isample54:value",
                        "isample55:value",
                        "isample56:value",
                        "isample57:value",
                        "isample58:value",
                        "isample59:value",
                        "isample60:value",
                        "isample61:value",
                        "isample62:value",
                        "isample63:value",
                        "isample64:value",
                        "isample65:value",
                        "isample66:value",
                        "isample67:value",
                        "isample68:value",
                        "isample69:value",
                        "isample70:value",
                        "isample71:value",
                        "isample72:value",
                        "isample73:value",
                        "isample74:value",
                        "isample75:value",
                        "isample76:value",
                        "isample77:value",
                        "isample78:value",
                        "isample79:value",
                        "isample80:value",
                        "isample81:value",
                        "isample82:value",
                        "isample83:value",
                        "isample84:value",
                        "isample85:value",
                        "isample86:value",
                        "isample87:value",
                        "isample88:value",
                        "isample89:value",
                        "isample90:value",
                        "isample91:value",
                        "isample92:value",
                        "isample93:value",
                        "isample94:value",
                        "isample95:value",
                        "isample96:value",
                        "isample97:value",
                        "isample98:value",
                        "isample99:value",
                        "isample100:value",
                        "isample101:value",
                        "isample102:value",
                        "isample103:value",
                        "isample104:value",
                        "isample105:value",
                        "isample106:value",
                        "isample107:value",
                        "isample108:value",
                        "isample109:value",
                        "isample110:value",
                        "isample111:value",
                        "isample112:value",
                        "isample113:value",
                        "isample114:value",
                        "isample115:value",
                        "isample116:value",
                        "isample117:value",
                        "isample118:value",
                        "isample119:value",
                        "isample120:value",
                        "isample121:value",
                        "isample122:value",
                        "isample123:value",
                        "isample124:value",
                        "isample125:value",
                        "isample126:value",
                        "isample127:value",
                        "isample128:value"};

                break;

            // Setup keys without neutral clamp and triples for amplitude_v1, angle_v1,
            // amplitude_i1, angle_i1 and angle_v1i1.
            case 10060:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "amplitude_v1:measureunit","amplitude_v1:value","amplitude_v1:additional",
                        "angle_v1:measureunit","angle_v1:value","angle_v1:additional",
                        "amplitude_i1:measureunit","amplitude_i1:value","amplitude_i1:additional",
                        "angle_i1:measureunit","angle_i1:value","angle_i1:additional",
                        "angle_v1i1:measureunit","angle_v1i1:value","angle_v1i1:additional"};

                break;

            // Types 10061, 10063 and 10065: no neutral clamp keys, a revsequence triple, amplitude
            // and angle triples for v1 to v3 and i1 to i3, and angle_v1i1, angle_v2i2, angle_v3i3,
            // angle_v1v2, angle_v2v3 and angle_v3v1.
            case 10061:
            case 10063:
            case 10065:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "revsequence:measureunit","revsequence:value","revsequence:additional",
                        "amplitude_v1:measureunit","amplitude_v1:value","amplitude_v1:additional",
                        "angle_v1:measureunit","angle_v1:value","angle_v1:additional",
                        "amplitude_i1:measureunit","amplitude_i1:value","amplitude_i1:additional",
                        "angle_i1:measureunit","angle_i1:value","angle_i1:additional",
                        "amplitude_v2:measureunit","amplitude_v2:value","amplitude_v2:additional",
                        "angle_v2:measureunit","angle_v2:value","angle_v2:additional",
                        "amplitude_i2:measureunit","amplitude_i2:value","amplitude_i2:additional",
                        "angle_i2:measureunit","angle_i2:value","angle_i2:additional",
                        "amplitude_v3:measureunit","amplitude_v3:value","amplitude_v3:additional",
                        "angle_v3:measureunit","angle_v3:value","angle_v3:additional",
                        "amplitude_i3:measureunit","amplitude_i3:value","amplitude_i3:additional",
                        "angle_i3:measureunit","angle_i3:value","angle_i3:additional",
                        "angle_v1i1:measureunit","angle_v1i1:value","angle_v1i1:additional",
                        "angle_v2i2:measureunit","angle_v2i2:value","angle_v2i2:additional",
                        "angle_v3i3:measureunit","angle_v3i3:value","angle_v3i3:additional",
                        "angle_v1v2:measureunit","angle_v1v2:value","angle_v1v2:additional",
                        "angle_v2v3:measureunit","angle_v2v3:value","angle_v2v3:additional",
                        "angle_v3v1:measureunit","angle_v3v1:value","angle_v3v1:additional"};

                break;

            // Neutral clamp keys, revsequence and zerosequence, the three-phase amplitudes and
            // angles of types 10061 onward, plus amplitude_in and angle_in.
            case 10062:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "revsequence:measureunit","revsequence:value","revsequence:additional",
                        "zerosequence:measureunit","zerosequence:value","zerosequence:additional",
                        "amplitude_v1:measureunit","amplitude_v1:value","amplitude_v1:additional",
                        "angle_v1:measureunit","angle_v1:value","angle_v1:additional",
                        "amplitude_i1:measureunit","amplitude_i1:value","amplitude_i1:additional",
                        "angle_i1:measureunit","angle_i1:value","angle_i1:additional",
                        "amplitude_v2:measureunit","amplitude_v2:value","amplitude_v2:additional",
                        "angle_v2:measureunit","angle_v2:value","angle_v2:additional",
                        "amplitude_i2:measureunit","amplitude_i2:value","amplitude_i2:additional",
                        "angle_i2:measureunit","angle_i2:value","angle_i2:additional",
                        "amplitude_v3:measureunit","amplitude_v3:value","amplitude_v3:additional",
                        "angle_v3:measureunit","angle_v3:value","angle_v3:additional",
                        "amplitude_i3:measureunit","amplitude_i3:value","amplitude_i3:additional",
                        "angle_i3:measureunit","angle_i3:value","angle_i3:additional",
                        "amplitude_in:measureunit","amplitude_in:value","amplitude_in:additional",
                        "angle_in:measureunit","angle_in:value","angle_in:additional",
                        "angle_v1i1:measureunit","angle_v1i1:value","angle_v1i1:additional",
                        "angle_v2i2:measureunit","angle_v2i2:value","angle_v2i2:additional",
                        "angle_v3i3:measureunit","angle_v3i3:value","angle_v3i3:additional",
                        "angle_v1v2:measureunit","angle_v1v2:value","angle_v1v2:additional",
                        "angle_v2v3:measureunit","angle_v2v3:value","angle_v2v3:additional",
                        "angle_v3v1:measureunit","angle_v3v1:value","angle_v3v1:additional"};

                break;

            // Three types with neutral clamp keys, no sequence keys, amplitudes and angles for v1,
            // v2, i1, i2 and in, and angle_v1i1, angle_v2i2 and angle_v1v2.
            case 10064:
            case 10066:
            case 10067:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "amplitude_v1:measureunit","amplitude_v1:value","amplitude_v1:additional",
                        "angle_v1:measureunit","angle_v1:value","angle_v1:additional",
                        "amplitude_i1:measureunit","amplitude_i1:value","amplitude_i1:additional",
                        "angle_i1:measureunit","angle_i1:value","angle_i1:additional",
                        "amplitude_v2:measureunit","amplitude_v2:value","amplitude_v2:additional",
                        "angle_v2:measureunit","angle_v2:value","angle_v2:additional",
                        "amplitude_i2:measureunit","amplitude_i2:value","amplitude_i2:additional",
                        "angle_i2:measureunit","angle_i2:value","angle_i2:additional",
                        "amplitude_in:measureunit","amplitude_in:value","amplitude_in:additional",
                        "angle_in:measureunit","angle_in:value","angle_in:additional",
                        "angle_v1i1:measureunit","angle_v1i1:value","angle_v1i1:additional",
                        "angle_v2i2:measureunit","angle_v2i2:value","angle_v2i2:additional",
                        "angle_v1v2:measureunit","angle_v1v2:value","angle_v1v2:additional"};

                break;

            // The type 10062 list without the zerosequence triple.
            case 10068:

                keysOfTest = new String[]{"electricalsystemtype:value","electricalsystemtype:additional",
                        "phasenumber:value","phasenumber:additional",
                        "phaseclamptype:value","phaseclamptype:additional",
                        "phaseclampfs:measureunit","phaseclampfs:value","phaseclampfs:additional",
                        "neutralclamptype:value","neutralclamptype:additional",
                        "neutralclampfs:measureunit","neutralclampfs:value","neutralclampfs:additional",
                        "neutralcurrentmeasurementmode:value","neutralcurrentmeasurementmode:additional",
                        "revsequence:measureunit","revsequence:value","revsequence:additional",
                        "amplitude_v1:measureunit","amplitude_v1:value","amplitude_v1:additional",
                        "angle_v1:measureunit","angle_v1:value","angle_v1:additional",
                        "amplitude_i1:measureunit","amplitude_i1:value","amplitude_i1:additional",
                        "angle_i1:measureunit","angle_i1:value","angle_i1:additional",
                        "amplitude_v2:measureunit","amplitude_v2:value","amplitude_v2:additional",
                        "angle_v2:measureunit","angle_v2:value","angle_v2:additional",
                        "amplitude_i2:measureunit","amplitude_i2:value","amplitude_i2:additional",
                        "angle_i2:measureunit","angle_i2:value","angle_i2:additional",
                        "amplitude_v3:measureunit","amplitude_v3:value","amplitude_v3:additional",
                        "angle_v3:measureunit","angle_v3:value","angle_v3:additional",
                        "amplitude_i3:measureunit","amplitude_i3:value","amplitude_i3:additional",
                        "angle_i3:measureunit","angle_i3:value","angle_i3:additional",
                        "amplitude_in:measureunit","amplitude_in:value","amplitude_in:additional",
                        "angle_in:measureunit","angle_in:value","angle_in:additional",
                        "angle_v1i1:measureunit","angle_v1i1:value","angle_v1i1:additional",
                        "angle_v2i2:measureunit","angle_v2i2:value","angle_v2i2:additional",
                        "angle_v3i3:measureunit","angle_v3i3:value","angle_v3i3:additional",
                        "angle_v1v2:measureunit","angle_v1v2:value","angle_v1v2:additional",
                        "angle_v2v3:measureunit","angle_v2v3:value","angle_v2v3:additional",
                        "angle_v3v1:measureunit","angle_v3v1:value","angle_v3v1:additional"};

                break;

            // Every code not listed above, including any new structure type added to the records,
            // lands here; for such a record buildCollection keeps no items.
            default:
                // The message shows the code through the Utils conversion helpers, turning the
                // short into bytes and then into hexadecimal text, and keysOfTest keeps its empty
                // starting value.
                Log.e(VerifyTestCollection.class.getSimpleName(), "Non so come gestire il datatype " +Utils.byteArrayToStringHex(Utils.shortToByteArray(datatype)));
                break;
            }

        // Each call to a listed case builds a new array literal, so callers get their own array
        // and changing it does not alter later results.
        return keysOfTest;

        }



    /**
     * Reads the shared media object's flag; the same flag decides in loadMedia whether the movie
     * entry is extracted.
     */
    public boolean hasVideo() {
        return media.isVideoAvailable();
    }

    /**
     * Reads the audio flag that also gates extraction of the audio entry in loadMedia.
     */
    public boolean hasAudio() {
        return media.isAudioAvailable();
    }

    /**
     * Changes the flag on the shared media object, so setting it before loadMedia adds or removes
     * the audio entry from the extraction list.
     */
    public void setHasAudio(boolean isAvailable) {
        media.setAudioAvailable(isAvailable);
    }

    /**
     * Reads the note flag that gates extraction of the note entry.
     */
    public boolean hasNote() {
        return media.isNoteAvailable();
    }

    /**
     * Toggles the note flag; like the other setters it takes effect on the next loadMedia.
     */
    public void setHasNote(boolean isAvailable) {
        media.setNoteAvailable(isAvailable);
    }

    /**
     * Reads the image flag, named as a photo here, that gates extraction of the image entry.
     */
    public boolean hasFoto() {
        return media.isImageAvailable();
    }

    /**
     * Toggles the image flag on the media object.
     */
    public void setHasFoto(boolean hasFoto) {
        media.setImageAvailable(hasFoto);
    }

    /**
     * Toggles the video flag on the media object.
     */
    public void setHasVideo(boolean hasVideo) {
        media.setVideoAvailable(hasVideo);
    }

    /**
     * Not filled by the constructor or by loadMedia; it stays null until setNormalizedMarkers is
     * called.
     */
    private int[] normalizedMarkers;

    /**
     * Returns the stored array itself, so changes through the returned array are seen by every
     * later caller.
     */
    public int[] getNormalizedMarkers() {
        return normalizedMarkers;
    }

    /**
     * Keeps the caller's array reference as given.
     */
    public void setNormalizedMarkers(int[] normalizedMarkers) {
        this.normalizedMarkers = normalizedMarkers;
    }

    /**
     * Raw bytes of the image entry; null until loadMedia finds the entry or setImgdata is called.
     */
    private byte[] imgdata;

    /**
     * Raw bytes of the note entry, filled the same way as the image bytes.
     */
    private byte[] commentdata;

    /**
     * Raw bytes of the audio entry.
     */
    private byte[] audiodata;

    /**
     * Raw bytes of the movie entry.
     */
    private byte[] videodata;

    /**
     * Builds the four candidate entry names from the header and an optional date suffix, keeps
     * only those whose media flags are set, then walks every file in the cloud item's archive and
     * copies the bytes of each wanted entry into the matching field. Fields whose entry is not
     * flagged or not found keep their previous value. The fields are written from inside the
     * callback, not by this method's own code.
     */
    public void loadMedia(final Context context, final boolean realTimeContext) {
        String suffix = "";
        // In a real-time context the names carry a date suffix; otherwise the suffix stays empty
        // and the base names from CachedVerifyCloudItem are used.
        if ( realTimeContext ) {
            // The suffix is a dash followed by the text DateUtils gives for the header's
            // measurement date with the pattern "ddMMYYHHmm", so two records with the same header
            // data but different measurement minutes get different entry names.
            suffix = String.format("-%s", DateUtils.formatDate(header.getMeasurementDate(), "ddMMYYHHmm"));
        }
        // Only names whose flag is set go into this list, so an archive entry for an unflagged
        // medium is skipped even when it is present.
        final ArrayList<String> arrFilesToExtract = new ArrayList<>();
        final String imageFilename = CachedVerifyCloudItem.getImageFilename(header, suffix);
        final String noteFilename = CachedVerifyCloudItem.getNoteFilename(header, suffix);
        final String audioFilename = CachedVerifyCloudItem.getAudioFilename(header, suffix);
        final String movieFilename = CachedVerifyCloudItem.getMovieFilename(header, suffix);
        // Inside the anonymous runnable below, this refers to the runnable, so the outer instance
        // is captured here to reach its media fields.
        final VerifyTestCollection collection = this;
        // The four flag checks are independent; any combination of media, including none, can be
        // requested, and with none the archive is still walked but nothing is read.
        if ( media.isImageAvailable() ) {
            arrFilesToExtract.add(imageFilename);
        }
        if ( media.isNoteAvailable() ) {
            arrFilesToExtract.add(noteFilename);
        }
        if ( media.isAudioAvailable() ) {
            arrFilesToExtract.add(audioFilename);
        }
        if ( media.isVideoAvailable() ) {
            arrFilesToExtract.add(movieFilename);
        }

        // The callback receives each archive entry in turn through ZipUtils.FileEntryRunnable; the
        // list and the four names are final so the anonymous class can use them.
        media.getCloudItem().iterateAllFiles(context, new ZipUtils.FileEntryRunnable() {
            @Override
            public void run(CkZipEntry fileEntry) {
                // The Chilkat API returns the entry name through an output CkString argument
                // rather than a return value.
                CkString fName = new CkString();
                fileEntry.get_FileName(fName);
                String filename = fName.getString();
                // A linear search over at most four names; entries not requested are never read.
                if ( arrFilesToExtract.contains(filename) ) {
                    // Entry data is read only for requested names, so large unwanted entries such
                    // as a movie with its flag off cost nothing beyond the name lookup.
                    byte[] data = ZipUtils.readEntryData(fileEntry);
                    // The name is matched against image, note, audio and movie in that order; if
                    // two names were equal, the first matching field would receive the data and
                    // the later one would not.
                    if ( filename.equals(imageFilename) ) {
                        collection.imgdata = data;
                    } else if ( filename.equals(noteFilename) ) {
                        collection.commentdata = data;
                    } else if ( filename.equals(audioFilename) ) {
                        collection.audiodata = data;
                    } else if ( filename.equals(movieFilename) ) {
                        collection.videodata = data;
                    }
                }
            }
        });
    }

    /**
     * Returns the stored array itself; null until loadMedia or setImgdata sets it.
     */
    public byte[] getImgdata() {
        return imgdata;
    }

    /**
     * Replaces the image bytes directly, bypassing the archive.
     */
    public void setImgdata(byte[] imgdata) {
        this.imgdata = imgdata;
    }

    /**
     * Note bytes, null until set.
     */
    public byte[] getCommentdata() {
        return commentdata;
    }

    /**
     * Replaces the note bytes.
     */
    public void setCommentdata(byte[] comment) {
        this.commentdata = comment;
    }

    /**
     * Audio bytes, null until set.
     */
    public byte[] getAudiodata() {
        return audiodata;
    }

    /**
     * Replaces the audio bytes.
     */
    public void setAudiodata(byte[] audiodata) {
        this.audiodata = audiodata;
    }

    /**
     * Movie bytes, null until set.
     */
    public byte[] getVideodata() {
        return videodata;
    }

    /**
     * Replaces the movie bytes; the parameter name differs in case from the field but refers to
     * the same data.
     */
    public void setVideoData(byte[] videoData) {
        this.videodata = videoData;
    }

    /**
     * Gives the same cloud item that loadMedia walks.
     */
    public CloudItem getCloudItem() {
        return media.getCloudItem();
    }

    /**
     * Aggregated outcome status; set during construction by buildCollection, starting from INVALID
     * and lowered to the smallest qualifying status.
     */
    private Outcome.OUTCOMESTATUS outcomestatus = null;

    /**
     * The retainer read used by buildCollection while comparing statuses; after construction it
     * returns the final aggregate.
     */
    @Override
    public Outcome.OUTCOMESTATUS getOutcomeStatus() {
        return outcomestatus;
    }

    /**
     * The retainer write used by buildCollection; calling it later overwrites the aggregate
     * computed at construction.
     */
    @Override
    public void setOutcomeStatus(Outcome.OUTCOMESTATUS outcomestatus) {
        this.outcomestatus = outcomestatus;
    }

    /**
     * Builds a new list on each call from the map's values, so adding or removing entries in the
     * list does not change the collection, while the groups inside are the same objects. The order
     * follows the HashMap, not group ids.
     */
    public ArrayList<VerifyTestMeasureGroup> getMeasureGroups() {
        return new ArrayList<VerifyTestMeasureGroup>(collection.values());
    }

    /**
     * Orders by the header's order value when both sides have a header and an order; otherwise
     * returns 0.
     */
    @Override
    public int compareTo(@NonNull VerifyTestCollection collection) {
        // Both headers and both order values are checked for null before comparing, so a missing
        // order never causes a NullPointerException here.
        if ( getHeader() != null && collection.getHeader() != null ) {
         if ( getHeader().getOrder() != null && collection.getHeader().getOrder() != null ) {
             return getHeader().getOrder().compareTo(collection.getHeader().getOrder());
         }
        }
        // Any pair with a missing header or order compares as equal, so such a record sorts as
        // equal to every other record.
        return 0;
    }

}
