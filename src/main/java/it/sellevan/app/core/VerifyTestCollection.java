package it.sellevan.app.core;

import android.util.Log;
import com.pelsavik.android.FloatUtils;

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

public class VerifyTestCollection implements OutcomeStatusRetainer, Comparable<VerifyTestCollection> {

	private VerifyHeader header; // header del record
	private HashMap<Integer, VerifyTestMeasureGroup> collection;
	private int[] normalizedMarkers;
	private Outcome.OUTCOMESTATUS outcomestatus;
	
	private byte[] imgdata, audiodata, videodata, commentdata;

	private ModuleData.VerifyMediaData media;
	
	/**
	 * Costruttore della classe
	 */
	public VerifyTestCollection(VerifyHeader header, NSData recData, ModuleData.VerifyMediaData media, JSONArray dataSchema) {

		this.header = header;
		this.media = media;

		enabledKeysForDataType(header.getDataStructureType());

		// Passing this as the retainer stores the computed outcome status on this instance.
		this.collection = buildCollection(recData.getBytes(), dataSchema, header.getDataStructureType(), this);
	}

	@SuppressWarnings("unused")
	public static HashMap<Integer, VerifyTestMeasureGroup> buildCollection(byte[] data, JSONArray dataSchema, short dataStructureType, OutcomeStatusRetainer outcomeStatusRetainer) {

		String[] enabledKeys = enabledKeysForDataType(dataStructureType);

		HashMap<Integer, VerifyTestMeasureGroup> collection = new HashMap<Integer, VerifyTestMeasureGroup>();

		byte[] bytes;
		int byteLen;
		int readValue;
		int currentPos = 0;

		for (int i = 0; i < dataSchema.length(); i++) {
			JSONObject element = null;
			try {
				// Re-parsing from text gives a separate object, so the "value" and "valuetype"
				// written below do not alter dataSchema.
				element = new JSONObject(dataSchema.optJSONObject(i).toString());
			} catch (JSONException ignored) {
			}
			if (element != null) {

				// recupero informazioni sull'elemento dal JSON
				String elementName = element.optString("name", "");
				byteLen = element.optInt("len", 0);
				bytes = new byte[byteLen];
				boolean little = element.optString("little", "0").equals("1") ? true : false;

				// recupero i byte dal buffer
				for (int j = 0; j < byteLen; j++) {
					// For a little-endian field the bytes are copied in reverse, so bytes[] ends
					// up most-significant first. With len 2 at position 4, bytes[0] = data[5] and
					// bytes[1] = data[4].
					bytes[j] = data[((little) ? (byteLen-1)+currentPos-j : currentPos+j)];
				}
				// Signum 1 reads the bytes as unsigned, so 0xFFFF gives 65535, not -1.
				BigInteger currValue = new BigInteger(1, bytes);
				// The offset advances for every parsed schema entry, enabled or not. Schema
				// entries must therefore follow the buffer layout exactly.
				currentPos += byteLen;

				Byte byteValue = null;

				// converto in stringa il valore recuperato impostandolo come attributo del JSON
				switch (byteLen) {

					case 4:
						// recupero come float
						try {
							element.put("value", String.valueOf(FloatUtils.byteArrayToFloat(bytes, (little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN))));
							element.put("valuetype", "float");
						} catch (JSONException e) {
							Log.e(VerifyTestCollection.class.getSimpleName(), e.getMessage(), e);
						}
						break;

					case 2:
						// recupero come intero
						try {
							element.put("value", String.format("%d", currValue.intValue()));
							element.put("valuetype", "int");
						} catch (JSONException e) {
							Log.e(VerifyTestCollection.class.getSimpleName(), e.getMessage(), e);
						}
						break;

					case 1:
						// se ha le option lo recupero come la label associata al valore
						// altrimenti come intero
						JSONArray options = element.optJSONArray("option");
						if (options == null) {
							try {
								element.put("value", String.format("%d", currValue.intValue()));
								element.put("valuetype", "int");
								// byteValue is set only for a 1-byte field without options. Every
								// other item's Outcome gets null.
								byteValue = new Byte(currValue.byteValue());
							} catch (JSONException e) {
								Log.e(VerifyTestCollection.class.getSimpleName(), e.getMessage(), e);
							}
						} else {
							readValue = currValue.intValue();
							for (int o = 0; o < options.length(); o++) {
								JSONObject option = options.optJSONObject(o);
								// If no option matches, "value" stays unset and the item receives
								// an empty string.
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
						break;
				}

				// inserisco l'elemento all'interno della collezione
				if (Arrays.asList(enabledKeys).indexOf(elementName) >= 0) {

					VerifyTestItem item = new VerifyTestItem(elementName);
					item.setValue(element.optString("value"));
					item.setValueType(element.optString("valuetype"));
					item.setOutcome(null);

					// "extra" must be "family|cid" with a numeric cid. Without a pipe, extra[1] is
					// out of bounds. Any text after the first pipe goes into cid and makes valueOf
					// throw.
					String[] extra = element.optString("extra", "").split("\\|", 2);
					String family = extra[0];
					Integer groupCid = Integer.valueOf(extra[1]);
					if (!collection.containsKey(groupCid)) {
						
						// The group label comes from the first enabled item seen with this cid.
						VerifyTestMeasureGroup mg = new VerifyTestMeasureGroup(family, groupCid, item.getItemLabel());
						collection.put(groupCid, mg);
					}
					if (item.getItemType().equals("additional")) {
						Outcome outcome = null;
						if (family.equals("param")) {
							outcome = new Outcome(byteValue, Outcome.OUTCOMETYPE.OUTCOME_PARAMETER);
						} else if (family.equals("meas")) {
							outcome = new Outcome(byteValue, Outcome.OUTCOMETYPE.OUTCOME_MEASUREDVALUE);
						} else {
							Log.e(VerifyTestCollection.class.getSimpleName(), "Non so come trattare l'outcome per la key family "+ family);
						}
						if (outcome == null) {
							// An additional item whose family is neither "param" nor "meas" aborts
							// the whole build.
							throw new AssertionError("NOOOO!");
						} else {
							item.setOutcome(outcome);
						}
					}

					collection.get(groupCid).addTest(item);
				}
			}
		}

		// scansiono la collezione per determinare un outcome status e segno i gruppi con status exclude
		ArrayList<Integer> groupsToRemove = new ArrayList<Integer>();
		if (outcomeStatusRetainer != null) {
			// The status starts at INVALID and can only be lowered by a group's non-empty outcome.
			// With no such group, it stays INVALID.
			outcomeStatusRetainer.setOutcomeStatus(Outcome.OUTCOMESTATUS.OUTCOMESTATUS_INVALID);
		}

		// Excluded groups are only collected here and removed after the loop, because removing
		// from the map while iterating its keySet would throw ConcurrentModificationException.
		Iterator<Integer> i = collection.keySet().iterator();
		while (i.hasNext()) {

			Integer groupCid = i.next();
			VerifyTestMeasureGroup group = collection.get(groupCid);
			VerifyTestItem verifyAdditional = group.getVerifyAdditional();

			if (verifyAdditional != null) {

				if (verifyAdditional.shouldBeExcluded()) {

					// elimino il gruppo dalla collezione
					groupsToRemove.add(groupCid);

				} else {
					// memorizzo l'outcome status, determinato dall'outcome con il punteggio piu' basso
					if (outcomeStatusRetainer != null) {
						if (verifyAdditional.getOutcome().getStatus() != Outcome.OUTCOMESTATUS.OUTCOMESTATUS_EMPTY) {
							if (verifyAdditional.getOutcome().getStatus().getInt() < outcomeStatusRetainer.getOutcomeStatus().getInt()) {
								outcomeStatusRetainer.setOutcomeStatus(group.getVerifyAdditional().getOutcome().getStatus());
							}
						}
					}
				}
			}
		}

		// rimuovo i VerifyGroupTests contrassegnati come excludable
		for (Integer gcid : groupsToRemove) {
			collection.remove(gcid);
		}

		return collection;
	}

	public VerifyHeader getHeader() {
		return header;
	}

	public Outcome.OUTCOMESTATUS getOutcomestatus() {
		return outcomestatus;
	}
}
