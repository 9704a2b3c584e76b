/*
 * Decodes a measurement header block into an order number, markers, a label, a date, calibration
 * constants and setup values. The constructor keeps the Android Resources, builds an
 * IVPanelConfiguration from the same bytes and scheme, and then calls init. init reads a type word
 * from bytes 1 and 2, tokenises the bytes with HeaderParser and assigns each token by name,
 * multiplying scaled constants by a correction parsed from the token's formula when one is
 * available. It ends by formatting localized marker labels. setRawData and cloneHeader both go
 * back through init.
 */
package it.sellevan.app.core;

import android.content.res.Resources;

import com.pelsavik.android.ByteUtils;

import it.sellevan.app.R;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;

public class IVHeader extends GenericHeader {

    /**
     * Built once in the constructor; setRawData does not rebuild it, and only
     * setIvPanelConfiguration replaces it.
     */
    private IVPanelConfiguration ivPanelConfiguration;

    /**
     * Kept because init formats the marker labels from string resources, and cloneHeader passes it
     * on to the new header.
     */
    private Resources resources;

    private String labelIVCurve;
    private Date measurementDate;

    private int order;
    private int marker1, marker2, marker3;
    private int alreadyDowloadedFlag;

    private int[] markers;
    private String marker1label, marker2label, marker3label;
    private String[] markerLabels;

    private int numberOfPanelsInString;
    private float kappaCellReference;
    private float precisionRCell;
    private int language;
    private float alphaCell;
    private int cellType;
    private float kappaPiranometric;
    private double kappaVoltage;
    private double kappaCurrent;
    private int pulse;

    private boolean measureMadeWithSolar;

    private float ageOfService;
    private float efficiency;
    private int irradiance;
    private String temperatureMeasurementMode;

    private int contactResistanceAppliedToModule;

    private short dataStructureType;
    private byte[] rawData;
    private JSONArray dataStructureScheme;

    public IVHeader(byte[] hivBytes, JSONArray dataStructureScheme, Resources resources) {
        // resources must be assigned before init runs, because init ends with resources.getString
        // calls; swapping these lines would throw a NullPointerException.
        this.resources = resources;
        ivPanelConfiguration = new IVPanelConfiguration(hivBytes, dataStructureScheme, resources);
        init(hivBytes, dataStructureScheme);
    }

    private void init(byte[] hivBytes, JSONArray dataStructureScheme) {
        // rawData keeps only the scheme-length prefix, which is what getRawDataCopy returns and
        // cloneHeader re-parses.
        int totalBytesToConsider = Utils.schemeLenght(dataStructureScheme);
        rawData = ArrayUtils.subarray(hivBytes, 0, totalBytesToConsider);
        this.dataStructureScheme = dataStructureScheme;

        // Byte 2 is passed as the high byte and byte 1 as the low byte, so the pair is read
        // little-endian as a signed 16-bit value: byte 1 = 0x05 and byte 2 = 0x01 give 0x0105 =
        // 261. The block needs at least three bytes.
        dataStructureType = new BigInteger(new byte[]{hivBytes[2], hivBytes[1]}).shortValue();

        HeaderParser headerParser = new HeaderParser();
        ArrayList<DataToken> tokens = headerParser.parse(hivBytes, dataStructureScheme);
        int totalReadBytes=0;

        // Each branch assigns only when its token appears. On a re-parse through setRawData, any
        // field missing from the new tokens keeps its previous value.
        for (DataToken dataToken : tokens) {
            String tokenName = dataToken.getName();
            int tokenLength = dataToken.getLength();
            totalReadBytes+=tokenLength;

            switch(tokenName) {
                case "ordernumber":
                    order = dataToken.getIntValue();
                    break;

                case "alreadydownloaded":
                    alreadyDowloadedFlag = dataToken.getIntValue();

                    break;

                case "marker1":
                    marker1 = dataToken.getIntValue();

                    break;

                case "marker2":
                    marker2 = dataToken.getIntValue();

                    break;

                case "marker3":
                    marker3 = dataToken.getIntValue();

                    break;

                case "labelivcurve":
                    labelIVCurve = clearStringValue(dataToken);

                    break;

                case "measurementdate":

                    // Sub-tokens are taken in the order year, month, day, hour, minute. The year
                    // value is offset by 2000 and the month is reduced by one, so a stored month
                    // of 1 is passed as 0. At least five sub-tokens are required.
                    ArrayList<DataToken> dateTimeTokens = dataToken.getSubdata();

                    measurementDate = com.pelsavik.android.Utils.buildDate (dateTimeTokens.get(0).getIntValue() + 2000,
                                                        dateTimeTokens.get(1).getIntValue() - 1,
                                                        dateTimeTokens.get(2).getIntValue(),
                                                        dateTimeTokens.get(3).getIntValue(),
                                                        dateTimeTokens.get(4).getIntValue());

                    break;

                case "measdate":
                    // Depends on measurementdate having come earlier in the token list. Otherwise,
                    // on a first parse, measurementDate is still null and this line throws a
                    // NullPointerException.
                    measurementDate.setSeconds(dataToken.getIntValue());

                    break;

                case "numberofpvinstring":
                    numberOfPanelsInString = dataToken.getIntValue();

                    break;

                case "kappacellreference":
                    float kcellRefValue = dataToken.getFloatValue();

                    // The correction factor defaults to 1 and is replaced by the formula text
                    // parsed as a number when the token allows it. For example, a raw 1500 with
                    // formula "0.001" yields 1.5. A formula that is not a plain number makes
                    // Float.valueOf throw NumberFormatException out of the constructor.
                    float kcellRefCorr = 1;
                    if (dataToken.canCalculateValueWithForumula()) {
                        kcellRefCorr = Float.valueOf(dataToken.getFormula()).floatValue();
                    }

                    kappaCellReference = kcellRefValue * kcellRefCorr;

                    break;

                case "precisionrcellreference":
                    // Read as an int, then scaled as a float by the same formula-derived factor.
                    int precisionRRefValue = dataToken.getIntValue();

                    float precisionRRefValueCorr=1;
                    if (dataToken.canCalculateValueWithForumula()) {
                        precisionRRefValueCorr = Float.valueOf(dataToken.getFormula()).floatValue();
                    }

                    //precisionRcell
                    precisionRCell = precisionRRefValue * precisionRRefValueCorr;

                    break;

                case "language":

                    this.language = dataToken.getIntValue();
                    break;

                case "alphacellht304":
                    float alphaCellValue = dataToken.getFloatValue();

                    float alphaCellCorr = 1;
                    if (dataToken.canCalculateValueWithForumula()) {
                        alphaCellCorr = Float.valueOf(dataToken.getFormula()).floatValue();
                    }

                    //alphacell
                    alphaCell = alphaCellValue * alphaCellCorr;

                    break;

                case "celltype":

                    cellType = dataToken.getIntValue();
                    break;

                case "kappapiranom":
                    float kappaPiranometricValue = dataToken.getFloatValue();

                    float kappaPiranometricCorr = 1;
                    if (dataToken.canCalculateValueWithForumula()) {
                        kappaPiranometricCorr = Float.valueOf(dataToken.getFormula()).floatValue();
                    }

                    //kappaPirometric
                    kappaPiranometric = kappaPiranometricValue * kappaPiranometricCorr;

                    break;

                case "kappavoltage":

                    // The raw long goes through Utils.complementoDueDoubleWord before scaling, and
                    // this value and its correction use double precision instead of float.
                    double kVoltageValue =  Double.valueOf (Utils.complementoDueDoubleWord(new Long(dataToken.getLongValue())));

                    double kVoltageCorr = 1;
                    if (dataToken.canCalculateValueWithForumula()) {
                        kVoltageCorr = Double.valueOf(dataToken.getFormula()).doubleValue();
                    }

                    //kappaVoltage
                    kappaVoltage = kVoltageValue * kVoltageCorr;

                    break;

                case "kappacurrent":

                    double kCurrentValue = Double.valueOf (Utils.complementoDueDoubleWord (new Long(dataToken.getLongValue())));

                    double kCurrentCorr = 1;
                    if (dataToken.canCalculateValueWithForumula()) {
                        kCurrentCorr = Double.valueOf(dataToken.getFormula()).doubleValue();
                    }

                    //kappaCurrent
                    kappaCurrent = kCurrentValue * kCurrentCorr;

                    break;

                case "pulse":

                    pulse = dataToken.getIntValue();

                    break;

                case "ageofservice":
                    float ageOfServiceValue = dataToken.getFloatValue();

                    float ageOfServiceCorr = 1;
                    if (dataToken.canCalculateValueWithForumula()) {
                        ageOfServiceCorr = Float.valueOf(dataToken.getFormula()).floatValue();
                    }

                    //AgeofService
                    ageOfService = ageOfServiceValue * ageOfServiceCorr;

                    break;

                case "efficiency":
                    float efficiencyValue = dataToken.getFloatValue();

                    float efficiencyCorr = 1;
                    if (dataToken.canCalculateValueWithForumula()) {
                        efficiencyCorr = Float.valueOf(dataToken.getFormula()).floatValue();
                    }

                    //Efficiency
                    efficiency = efficiencyValue * efficiencyCorr;
                    break;

                // The scaled value is cast to int, which truncates toward zero, so 812.9 becomes
                // 812.
                case "irradiance":
                    float irradianceValue = dataToken.getFloatValue();

                    float irradianceCorr = 1;
                    if (dataToken.canCalculateValueWithForumula()) {
                        irradianceCorr = Float.valueOf(dataToken.getFormula()).floatValue();
                    }

                    //Irradiance
                    irradiance = (int)(irradianceValue * irradianceCorr);

                    break;

                case "tempmeasmode":
                    temperatureMeasurementMode = clearStringValue(dataToken);

                    break;

                case "contactresistance":

                    contactResistanceAppliedToModule = dataToken.getIntValue();

                    break;

                default:
                    break;
            }
        }

        // Built after the loop so the arrays and labels reflect the final marker values; a marker
        // absent from the tokens stays 0 on a first parse. Each label is the resource string, a
        // space and the number, so marker1 = 7 gives "<label> 7".
        markers = new int [] {marker1, marker2, marker3};
        marker1label = String.format("%s %d", resources.getString (R.string.iv_marker1_label), marker1);
        marker2label = String.format("%s %d", resources.getString (R.string.iv_marker2_label), marker2);
        marker3label = String.format("%s %d", resources.getString (R.string.iv_marker3_label), marker3);
        markerLabels = new String [] {marker1label, marker2label, marker3label};
    }

    /**
     * Encodes the token's string as UTF-8 and drops every NUL byte, so a field "AB" padded with
     * zero bytes becomes "AB". ASCII characters map one-to-one back to chars.
     */
    private String clearStringValue (DataToken dataToken) {
        byte[] labelIVCurveBytes = dataToken.getString().getBytes(Charset.forName("UTF-8"));
        StringBuffer clearbuf = new StringBuffer();
        for (byte ba : labelIVCurveBytes) {
            if (ba!= 0x00) {
                clearbuf.append((char) ba);
            }
        }
        return clearbuf.toString();
    }

    public byte[] getRawDataCopy() {
        return ByteUtils.cloneArray(rawData);
    }

    /**
     * Re-parses the given bytes with the original scheme, replacing rawData and every token-backed
     * field that appears, but keeps the existing IVPanelConfiguration.
     */
    public void setRawData(byte[] bytes) {
        init (bytes, dataStructureScheme);
    }

    public short getDataStructureType() {
        return dataStructureType;
    }

    /**
     * Returned boxed, and IVGenericCollection.compareTo orders collections by this value.
     */
    public Integer getOrder() {
        return order;
    }

    public int getAlreadyDowloadedFlag() {
        return alreadyDowloadedFlag;
    }

    public int getMarker1() {
        return marker1;
    }

    public int getMarker2() {
        return marker2;
    }

    public int getMarker3() {
        return marker3;
    }

    public int[] getMarkers() {
        return markers;
    }

    public String getMarker1label() {
        return marker1label;
    }

    public String getMarker2label() {
        return marker2label;
    }

    public String getMarker3label() {
        return marker3label;
    }

    public String[] getMarkerLabels() { return markerLabels; }

    public String getLabelIVCurve() {
        return labelIVCurve;
    }

    public Date getMeasurementDate() {
        return measurementDate;
    }

    public int getNumberOfPanelsInString() {
        return numberOfPanelsInString;
    }

    public float getKappaCellReference() {
        return kappaCellReference;
    }

    public float getPrecisionRCell() {
        return precisionRCell;
    }

    public int getLanguage() { return language; }

    public float getAlphaCell() {
        return alphaCell;
    }

    public int getCellType() {
        return cellType;
    }

    public float getKappaPiranometric() { return kappaPiranometric; }

    public double getKappaVoltage() {
        return kappaVoltage;
    }

    public double getKappaCurrent() {
        return kappaCurrent;
    }

    public int getPulse() {
        return pulse;
    }

    public float getAgeOfService() { return ageOfService; }

    public float getEfficiency() {
        return efficiency;
    }

    public int getIrradiance() {
        return irradiance;
    }

    public String getTemperatureMeasurementMode() {
        return temperatureMeasurementMode;
    }

    public boolean isMeasureMadeWithSolar() {
        return measureMadeWithSolar;
    }

    public int getContactResistanceAppliedToModule() { return contactResistanceAppliedToModule; }

    public IVPanelConfiguration getIVPanelConfiguration() { return ivPanelConfiguration; }

    /**
     * These setters change only the in-memory field. rawData is untouched, so getRawDataCopy and
     * cloneHeader still reflect the parsed bytes.
     */
    public void setAlreadyDowloadedFlag(int alreadyDowloadedFlag) {
        this.alreadyDowloadedFlag = alreadyDowloadedFlag;
    }

    public void setNumberOfPanelsInString(int numberOfPanelsInString) {
        this.numberOfPanelsInString = numberOfPanelsInString;
    }

    public void setIrradiance(int irradiance) {
        this.irradiance = irradiance;
    }

    public void setAgeOfService(float ageOfService) {
        this.ageOfService = ageOfService;
    }

    public void setTemperatureMeasurementMode(String temperatureMeasurementMode) {
        this.temperatureMeasurementMode = temperatureMeasurementMode;
    }

    public void setIvPanelConfiguration(IVPanelConfiguration ivPanelConfiguration) {
        this.ivPanelConfiguration = ivPanelConfiguration;
    }

    /**
     * Builds a fresh header by re-parsing the stored bytes. The copy therefore gets its own
     * IVPanelConfiguration and does not carry over any value changed through the setters after
     * parsing.
     */
    public IVHeader cloneHeader() {
        return new IVHeader(this.rawData, this.dataStructureScheme, this.resources);
    }

}
