/*
 * Decodes one check-record byte block into measurement readings, tolerances and pass/fail
 * outcomes, driven by a JSON scheme of named fields with byte lengths. The constructor stores the
 * header inherited from IVGenericCollection and then runs init. init walks the scheme once,
 * keeping a running byte offset, and decodes each recognised field at that offset. Getters expose
 * the decoded values; a field whose name never appears in the scheme keeps 0 or null.
 */
package it.sellevan.app.core;

import com.pelsavik.android.ByteUtils;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class IVCKCollection extends IVGenericCollection {

    private ModuleData.VerifyMediaData media;
    /**
     * Prefix of the input bytes, as long as Utils.schemeLenght reports for the scheme;
     * getRawDataCopy hands it out through ByteUtils.cloneArray.
     */
    private byte[] rawData;
    private JSONArray dataStructureScheme;

    /**
     * Outcome codes as they arrive in a single result byte. init matches that byte against getId,
     * so a byte equal to none of these ids leaves the result field null rather than
     * IVCKOUTCOME_UNDEFINED.
     */
    public enum IVCKOutcome {
        IVCKOUTCOME_OK(0),  //Buono per l'impiego - Good for the job
        IVCKOUTCOME_NO(3), //Non sufficiente - Not enough
        IVCKOUTCOME_UNAVAILABLE (6),
        IVCKOUTCOME_UNDEFINED(255);

        private final int id;

        IVCKOutcome(int id) { this.id = id; }
        public int getId() { return id; }
    };

    private float irradiance;
    private float temperature;
    private float vocMeanOc;
    private float iscMeanOc;
    private float vocMeasuredOc;
    private float iscMeasuredOc;
    private float vocMeasuredSc;
    private float iscMeasuredSc;

    private float toleranceVoc;
    private float toleranceIsc;

    /**
     * Holds the single-byte count from the nummeasures field, widened to float.
     */
    private float numMeasures;

    private IVCKOutcome resultVocOc;
    private IVCKOutcome resultIscOc;
    private IVCKOutcome resultVocSc;
    private IVCKOutcome resultIscSc;
    private IVCKOutcome resultTotal;


    /**
     * The header lands in the protected base field that compareTo and getMarkersExpression read.
     * The bytes are decoded immediately into primitives and a subarray, so later changes to
     * ivCKBytes do not alter this object.
     */
    public IVCKCollection(IVHeader header, byte[] ivCKBytes, JSONArray dataStructureScheme, ModuleData.VerifyMediaData media) {
        this.header = header;
        this.media = media;
        init(ivCKBytes, dataStructureScheme);
    }

    private void init(byte[] ivCollectionBytes, JSONArray dataStructureScheme) {
        int totalBytesToConsider = Utils.schemeLenght(dataStructureScheme);
        rawData = ArrayUtils.subarray(ivCollectionBytes, 0, totalBytesToConsider);
        this.dataStructureScheme = dataStructureScheme;

        // Offset of the current scheme item. It advances by each item's len, including items whose
        // name matches no branch, so unknown fields are stepped over instead of shifting later
        // ones. Example: irradiance len 3, result_total len 1 and tolerance_voc len 2 are read at
        // bytes 0, 3 and 4.
        int startIndex = 0;
        for (int i = 0; i < dataStructureScheme.length(); i++) {
            // Each scheme entry must be a JSON object: optJSONObject gives null otherwise, and the
            // next line then throws. A missing name yields an empty string, which matches no
            // branch.
            JSONObject item = dataStructureScheme.optJSONObject(i);
            String itemName = item.optString("name");

            if (itemName.equalsIgnoreCase("irradiance")) {
                // Every measurement is read as exactly three bytes from the offset, whatever the
                // scheme's len says; len only moves the offset. ArrayUtils.subarray clamps at the
                // array end, so a truncated block hands fewer bytes to the reader.
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 3);
                irradiance = (float) BinaryFile.readHTValueUnsigned(valueB);
            } else if (itemName.equalsIgnoreCase("temperature")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 3);
                // Temperature goes through the signed reader, as vocmean_oc does below; the other
                // three-byte values use readHTValueUnsigned.
                temperature = (float) BinaryFile.readHTValue(valueB);
            } else if (itemName.equalsIgnoreCase("vocmean_oc")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 3);
                vocMeanOc = (float) BinaryFile.readHTValue(valueB);
            } else if (itemName.equalsIgnoreCase("isccmean_oc")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 3);
                iscMeanOc = (float) BinaryFile.readHTValueUnsigned(valueB);
            } else if (itemName.equalsIgnoreCase("vocmeasured_oc")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 3);
                vocMeasuredOc = (float) BinaryFile.readHTValueUnsigned(valueB);
            } else if (itemName.equalsIgnoreCase("iscmeasured_oc")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 3);
                iscMeasuredOc = (float) BinaryFile.readHTValueUnsigned(valueB);
            } else if (itemName.equalsIgnoreCase("vocmeasured_sc")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 3);
                vocMeasuredSc = (float) BinaryFile.readHTValueUnsigned(valueB);
            } else if (itemName.equalsIgnoreCase("iscmeasured_sc")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 3);
                iscMeasuredSc = (float) BinaryFile.readHTValueUnsigned(valueB);
            } else if (itemName.equalsIgnoreCase("result_voc_oc")) {
                // Outcome fields are one byte. If the offset is at or past the end of the array,
                // subarray returns an empty array and valueB[0] throws
                // ArrayIndexOutOfBoundsException. Example: a byte of 3 selects IVCKOUTCOME_NO.
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 1);
                int resultValue = BinaryFile.readByte(valueB[0]);
                for (IVCKOutcome r : IVCKOutcome.values()) {
                    if (resultValue == r.getId()) {
                        resultVocOc = r;
                    }
                }
            } else if (itemName.equalsIgnoreCase("result_isc_oc")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 1);
                int resultValue = BinaryFile.readByte(valueB[0]);
                for (IVCKOutcome r : IVCKOutcome.values()) {
                    if (resultValue == r.getId()) {
                        resultIscOc = r;
                    }
                }
            } else if (itemName.equalsIgnoreCase("result_voc_sc")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 1);
                int resultValue = BinaryFile.readByte(valueB[0]);
                for (IVCKOutcome r : IVCKOutcome.values()) {
                    if (resultValue == r.getId()) {
                        resultVocSc = r;
                    }
                }
            } else if (itemName.equalsIgnoreCase("result_isc_sc")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 1);
                int resultValue = BinaryFile.readByte(valueB[0]);
                for (IVCKOutcome r : IVCKOutcome.values()) {
                    if (resultValue == r.getId()) {
                        resultIscSc = r;
                    }
                }
            } else if (itemName.equalsIgnoreCase("result_total")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 1);
                int resultValue = BinaryFile.readByte(valueB[0]);
                for (IVCKOutcome r : IVCKOutcome.values()) {
                    if (resultValue == r.getId()) {
                        resultTotal = r;
                    }
                }
            } else if (itemName.equalsIgnoreCase("tolerance_voc")) {
                // Tolerances are two-byte words read by BinaryFile.word and stored as float.
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 2);
                toleranceVoc = BinaryFile.word(valueB);
            } else if (itemName.equalsIgnoreCase("tolerance_isc")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 2);
                toleranceIsc = BinaryFile.word(valueB);
            } else if (itemName.equalsIgnoreCase("nummeasures")) {
                byte[] valueB = ArrayUtils.subarray(ivCollectionBytes, startIndex, startIndex + 1);
                numMeasures = BinaryFile.readByte(valueB[0]);
            }

            // optInt returns 0 when len is absent, so such an entry shares its offset with the
            // next entry.
            startIndex += item.optInt("len");
        }
    }

    public byte[] getRawDataCopy() {
        return ByteUtils.cloneArray(rawData);
    }

    /**
     * The float getters return 0 for any field the scheme did not name.
     */
    public float getIrradiance() {
        return this.irradiance;
    }

    public float getTemperature() {
        return this.temperature;
    }

    public float getVocMeanOc() {
        return this.vocMeanOc;
    }

    public float getIscMeanOc() {
        return this.iscMeanOc;
    }

    public float getVocMeasuredOc() {
        return this.vocMeasuredOc;
    }

    public float getIscMeasuredOc() {
        return this.iscMeasuredOc;
    }

    public float getVocMeasuredSc() {
        return this.vocMeasuredSc;
    }

    public float getIscMeasuredSc() {
        return this.iscMeasuredSc;
    }

    public float getToleranceVoc() {
        return this.toleranceVoc;
    }

    public float getToleranceIsc() {
        return this.toleranceIsc;
    }

    public float getNumMeasures() {
        return this.numMeasures;
    }

    /**
     * Each result getter returns null when its field was absent from the scheme or its byte
     * matched no IVCKOutcome id.
     */
    public IVCKOutcome getResultVocOc() {
        return this.resultVocOc;
    }

    public IVCKOutcome getResultIscOc() {
        return this.resultIscOc;
    }

    public IVCKOutcome getResultVocSc() {
        return this.resultVocSc;
    }

    public IVCKOutcome getResultIscSc() {
        return this.resultIscSc;
    }

    public IVCKOutcome getResultTotal() {
        return this.resultTotal;
    }
}
