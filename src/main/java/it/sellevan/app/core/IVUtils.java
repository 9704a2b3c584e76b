/*
 * Photovoltaic I-V curve helpers. They estimate cell temperature, move measured curve points to
 * the 25 °C and 1000 reference used throughout, and build an ideal curve from a module's nominal
 * ratings. They also grade a measurement against its aged nominal power, pack header, curve and
 * module data into instrument byte layouts, and store downloads and a list of user-defined
 * modules. The physics helpers form a chain: an n factor taken from the nominal fill factor feeds
 * a temperature-scaled D, and D with a derived cell count gives the coefficient a used by both the
 * temperature estimate and the translation. The byte encoders walk a JSON field scheme in order,
 * moving a running offset on by each field's length, so the scheme's order and lengths fix the
 * layout. The only shared state is the private JSON file of custom modules, which every write
 * replaces whole.
 */
package it.sellevan.app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import it.sellevan.app.R;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.database.models.LocalCloudItem;
import it.sellevan.app.helpers.CloudItemsHelper;
import it.sellevan.app.utils.ZipUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlvm.iphone.NSData;

public class IVUtils {

    /**
     * Name of the app-private file that holds the custom module list as a JSON array; every read,
     * reset and append of that list opens this one name, so changing it leaves a list already
     * stored under the old name unread.
     */
    private static String customModulesFilename = "iv_custom_modules.json";

    /**
     * Reference cell temperature that measurements are translated to; the translation formulas
     * pair it with an irradiance of 1000 through the ratio 1000 / irradiance.
     */
    private static final float T_STC = 25.0f;   // °C

    /**
     * Sorts in place, ascending, by the three header markers, with the first marker most
     * significant. Each marker is zero-padded to three digits so that string order matches number
     * order: markers 1, 12, 3 give "001012003", which sorts before 2, 0, 0 giving "002000000".
     * This holds only for markers from 0 to 999; a fourth digit or a minus sign breaks the fixed
     * width and with it the order. Collections.sort is stable, so collections with equal markers
     * keep their relative order.
     */
    public static void sortCollections(ArrayList<IVGenericCollection> collection) {
        Collections.sort(collection, new Comparator<IVGenericCollection>() {
            @Override
            public int compare(IVGenericCollection lhs, IVGenericCollection rhs) {
                IVHeader lHeader = lhs.getHeader();
                IVHeader rHeader = rhs.getHeader();
                String lCompVal = String.format("%03d%03d%03d", lHeader.getMarker1(), lHeader.getMarker2(), lHeader.getMarker3());
                String rCompVal = String.format("%03d%03d%03d", rHeader.getMarker1(), rHeader.getMarker2(), rHeader.getMarker3());
                return lCompVal.compareTo(rCompVal);
            }
        });
    }


    /**
     * Funzione che calcola il Nfactor (usato nel calcolo della Vt, il quale e` usato per alcuni calcoli...)
     * @param header   header della curva
     * @return valore del Nfactor calcolato
     */

    private static double nFactorForHeader(IVHeader header) {

        IVPanelConfiguration panelConfiguration = header.getIVPanelConfiguration();

        // Nominal fill factor: power at the maximum power point over VOC times ISC. For VOC 40,
        // ISC 9, VMPP 33 and IMPP 8.5 it is 280.5 / 360 ≈ 0.779.
        float FF = panelConfiguration.getNominalVMPP()*panelConfiguration.getNominalIMPP() / (panelConfiguration.getNominalVOC()*panelConfiguration.getNominalISC());

        // Three bands: above 0.77 gives 1.2, below 0.65 gives 2.5, and anything from 0.65 to 0.77
        // inclusive gives 1.5. The 0.779 example gives 1.2. A NaN fill factor fails both tests and
        // also yields 1.5.
        double nFactor =  1.5 - ((FF>0.77)?0.3:0) + ((FF<0.65)?1:0);


        return nFactor;

    }

    /**
     * Scales the n factor by 1.38e-23 × (273 + temperature) / 1.6e-19, with the temperature in °C.
     * At 25 °C with n 1.5 this is 1.5 × 1.38e-23 × 298 / 1.6e-19 ≈ 0.0386. It grows linearly with
     * temperature, which is why each caller passes the cell temperature it is working at.
     */
    private static double dForHeader(IVHeader header, float temperature) {
        return nFactorForHeader(header)*1.38 *
                Math.pow(10, -23) * (273 + temperature) / (1.6 * Math.pow(10,-19));
    }

    /**
     * Derives a whole-number count from the module's VOC coefficient beta (a percentage per °C)
     * divided by a per-cell coefficient that rises with the n factor.
     */
    private static double nsForHeader(IVHeader header) {

        IVPanelConfiguration panelConfiguration = header.getIVPanelConfiguration();

        // With n 1.5 the per-cell coefficient is 5.7e-4 + 1.066e-3 × 1.5 = 2.169e-3.
        double betaCella = 5.7 * Math.pow(10, -4)  + 1.066 * Math.pow(10, -3) * nFactorForHeader(header);
        // VOC × beta / 100 is the module's voltage change per °C, which is negative for a negative
        // beta. The leading minus then makes the quotient positive, and floor(0.5 + x) rounds it
        // to the nearest integer. Example: VOC 40 and beta -0.3 give -0.12, and -0.12 / 2.169e-3 ≈
        // -55.3, so the result is floor(0.5 + 55.3) = 55. A positive beta gives a negative count.
        double ns = Math.floor(0.5 - (1 / betaCella) * ( (panelConfiguration.getNominalVOC()*panelConfiguration.getBeta()/100) ) );

        return ns;
    }

    /**
     * Estimates the cell temperature from the measured open-circuit voltage and irradiance, in two
     * passes, and returns the second. The formula is 25 + (100 / beta) × (1 + ln(1000 / G) × a −
     * VOCnom / Vmod), where Vmod is the measured VOC divided by the number of panels in the
     * string. At G = 1000 with Vmod equal to VOCnom, the bracket is 1 + 0 − 1 = 0 and the result
     * is exactly 25 °C. Needs a non-zero irradiance, panel count, measured VOC and beta.
     */
    public static float traslateOPCtoSTCWithAUTOIterationInCollection(IVCollection collection) {

        IVHeader header = collection.getHeader();
        IVPanelConfiguration panelConfiguration = header.getIVPanelConfiguration();

        double D1 = dForHeader(header, T_STC);   //  card K * Temperature ideale (25)
        double a1 = (D1 * nsForHeader(header)) / (panelConfiguration.getNominalVOC());

        float T0 = T_STC+(float)((1 / (panelConfiguration.getBeta()/100)) * (1 + Math.log(1000 / collection.getIrradianceMeasured()) * a1 - (panelConfiguration.getNominalVOC()/(collection.getVocMeasured()/header.getNumberOfPanelsInString()))));

        double D = dForHeader(header, T0);
        double a = (D * nsForHeader(header)) / panelConfiguration.getNominalVOC();
        // Second pass: the same formula with a taken at T0. Only D changes between the passes, so
        // T0 and Tnew differ through the ln(1000 / G) term alone and coincide when G is 1000. No
        // further passes are made.
        float Tnew = T_STC+(float)((1 / (panelConfiguration.getBeta()/100)) * (1 + Math.log(1000 / collection.getIrradianceMeasured()) * a - (panelConfiguration.getNominalVOC()/(collection.getVocMeasured()/header.getNumberOfPanelsInString()))));

        return Tnew;

    }

    /*
     * Traslazione delle curve IV a T0 -> T1
     *
     * @param: Collection IV
     * @param: T1 cella ( T1 - T0 = (T1'-T0)+(ModiT0 - ModiT1) (T0=25°C) ) comprensivo di correzione
     * @param: irradiance (float)
     * @return: collection con le curve traslate INPUT V, INPUT I
     */
    public static ArrayList<ArrayList<Double>> traslateOPCtoSTCinCollection(IVCollection collection, float T1, float irradiance) {

        IVHeader header = collection.getHeader();
        IVPanelConfiguration panelConfiguration = header.getIVPanelConfiguration();

        // a is computed once, at the given cell temperature T1, and shared by every point of the
        // curve.
        double D = dForHeader(header, T1);   //  card K * Temperatura cella (°C)
        double a = (D * nsForHeader(header)) / panelConfiguration.getNominalVOC();

        ArrayList<Double> currents = collection.getCurrents();
        ArrayList<Double> voltages = collection.getVoltages();
        ArrayList<Double> stcVoltages = new ArrayList<>();
        ArrayList<Double> stcCurrents = new ArrayList<>();

        int maxIndex = currents.size() - 1;

        for (int i = 0; i < currents.size(); i++) {

            // Points are read from last to first, so output index i holds the translated input
            // point maxIndex − i and the result comes back in the reverse of the input order.
            // voltages must have at least as many entries as currents, because the loop bound
            // comes from currents alone.
            int index = maxIndex - i;

            // FORMULA: ( 1 + alpha * ( T0 - T1) ) * I(V) * 1000/irragSTC
            double stcCurrent = ( (1 + (panelConfiguration.getAlpha()/100.0) * (T_STC - T1)) * currents.get(index)) * 1000 / irradiance;
            // FORMULA: 1/numberOfPanelinString * ( V(V) + VocMisurata * ((beta/100)*(T0 – T1) + (log(IrraaSTC/IrradMis)* a)) ) - Rs(CurrentSTC – CurrentMisurata) - K(T0-T1)*I(V)
            double v = (voltages.get(index) + (collection.getVocMeasured() * ( ((panelConfiguration.getBeta()/100.0)*(T_STC - T1)) + (Math.log(1000.0/irradiance)* a ))));
            // Divides by the panel count only when it is positive, giving per-module values; with
            // a zero or negative count the string value is kept unchanged.
            double mv = header.getNumberOfPanelsInString() > 0 ? (1.0/header.getNumberOfPanelsInString() * v) : v;
            // Series-resistance drop: the collection's Rs times the current change that the
            // translation caused. Example: 8 A at T1 45 °C, with alpha 0.05 and G 800, gives
            // stcCurrent 8 × 0.99 × 1.25 = 9.9 A. curDiff is then 1.9 A, and an Rs of 0.5 takes
            // 0.95 V off.
            double rs = collection.getRs();
            double curDiff = (stcCurrent - currents.get(index));
            rs *= curDiff;

            // Temperature correction proportional to the translated current; kappa is held in
            // thousandths, hence the division by 1000. With a positive kappa and T1 below 25 °C,
            // this term is positive and lowers the voltage.
            double k = (panelConfiguration.getKappa()/1000.0) * stcCurrent * (T_STC-T1);

            double stcVoltage = mv- rs - k;


            stcVoltages.add(stcVoltage);
            stcCurrents.add(stcCurrent);

        }

        // Index 0 holds the voltages and index 1 the currents, both in reversed point order;
        // callers index the pair by these positions.
        ArrayList<ArrayList<Double>> stcMeasures = new ArrayList<>(2);
        stcMeasures.add(0, stcVoltages);
        stcMeasures.add(1, stcCurrents);

        return stcMeasures;

    }

    // CALCOLO CURVA-TARGET
    public static ArrayList<ArrayList<Double>> calculateIdealCurveForCollection(IVCollection collection) {

        IVHeader header = collection.getHeader();
        IVPanelConfiguration panelConfiguration = header.getIVPanelConfiguration();

        // Slope estimate built only from nominal ratios: VOC / ISC times a linear mix of the fill
        // factor, VMPP / VOC and IMPP / ISC. For VOC 40, ISC 9, VMPP 33 and IMPP 8.5: −5.411 ×
        // 0.779 + 6.45 × 0.825 + 3.417 × 0.944 − 4.422 ≈ −0.0897, times 4.444 gives m ≈ −0.398.
        double m = (panelConfiguration.getNominalVOC()/panelConfiguration.getNominalISC()) * (-5.411 * ( (panelConfiguration.getNominalVMPP()*panelConfiguration.getNominalIMPP()) / (panelConfiguration.getNominalVOC()*panelConfiguration.getNominalISC()) ) +
                                                                                                                               6.45 * (panelConfiguration.getNominalVMPP() / panelConfiguration.getNominalVOC()) +
                                                                                                                               3.417 * (panelConfiguration.getNominalIMPP() / panelConfiguration.getNominalISC()) -
                                                                                                                               4.422);

        // Same example: 0.398 × 9 / 8.5 ≈ 0.422, plus 3.882 × (1 − 1.059) ≈ −0.228, gives Rpv ≈
        // 0.194.
        double Rpv = -m * (panelConfiguration.getNominalISC()/panelConfiguration.getNominalIMPP()) + (panelConfiguration.getNominalVMPP()/panelConfiguration.getNominalIMPP())*(1 - panelConfiguration.getNominalISC()/panelConfiguration.getNominalIMPP());

        // Keeps m + Rpv at or below −0.06, so that Vt below is at least 0.06 × ISC and stays
        // positive for a positive ISC. The example's −0.205 needs no clamp.
        if( (m+Rpv) > -0.06) {
            Rpv = -0.06 - m;
        }

        // Example: Vt ≈ 0.205 × 9 ≈ 1.84, and I0 = 9 × e^(−40 / 1.84) ≈ 3.4e-9. This I0 makes the
        // curve pass very nearly through VOC at zero current.
        double Vt = -(m + Rpv) * panelConfiguration.getNominalISC();
        double I0 =  panelConfiguration.getNominalISC() * Math.pow(Math.E, -(panelConfiguration.getNominalVOC() / Vt));

        ArrayList<Double> stcVoltages = new ArrayList<>();
        ArrayList<Double> stcCurrents = new ArrayList<>();

        // 128 evenly spaced currents from 0 up to exactly ISC, in steps of ISC / 127. At zero
        // current the voltage is Vt × ln(1 + ISC / I0) ≈ VOC. At ISC the log term is ln 1 = 0,
        // leaving −Rpv × ISC, about −1.74 V in the example, so the last point can lie below zero.
        // Points run from open circuit to short circuit as the current rises.
        for(int i=0; i<128; i++) {

            double tempCurrent = i * ( panelConfiguration.getNominalISC() / 127.0 );
            stcCurrents.add(tempCurrent);

            double tempVoltage = Vt * Math.log( (panelConfiguration.getNominalISC() + I0 - tempCurrent)/I0 ) - Rpv * tempCurrent;

            stcVoltages.add(tempVoltage );
        }

        // Same [voltages, currents] pair layout as the translation methods.
        ArrayList<ArrayList<Double>> stcMeasures = new ArrayList<>(2);
        stcMeasures.add(0, stcVoltages);
        stcMeasures.add(1, stcCurrents);

        return stcMeasures;

    }

    // Encoding collezione per invio a HIV
    public static byte[] encodeCollectionAsHIV_CIV(Context context, IVCollection collection, Instrument instrument) {

        // Builds the byte image sent to the instrument. The first part is the collection's raw
        // header bytes, cut to the header scheme's length, with module ratings and settings
        // overwritten field by field. The second part is the raw curve bytes, cut to the points
        // scheme's length, with points, temperature, irradiance and outcome overwritten. Fields
        // the code does not name keep their raw bytes. Each raw array must be at least as long as
        // its scheme, or the writes run past the cut copy.
        IVHeader header = collection.getHeader();

        // The header scheme is read from this meta protocol, built here from the context; the
        // points scheme further down is read through instrument.getMetaProtocol() instead.
        MetaProtocol metaProtocol = instrument.buildMetaProtocol(context);

        // HIV: IVCurveHeader
        JSONArray structureSchemeForHIV = metaProtocol.getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IVCURVEHEADER_KEY);
        int hivLength = Utils.schemeLenght(structureSchemeForHIV);
        byte[] headerData = ArrayUtils.subarray(collection.getHeader().getRawDataCopy(), 0, hivLength);

        // offset is the start of the current field. It moves on by each token's length whatever
        // the token's name, so every scheme entry takes up its declared bytes even when no branch
        // matches it.
        int offset = 0;

        for (int i = 0; i < structureSchemeForHIV.length(); i++) {
            DataToken token = new DataToken(structureSchemeForHIV.optJSONObject(i));
            byte[] valArray;
            // The label field is first zero-filled and then receives the UTF-8 bytes of the module
            // label, up to the field length. A shorter label leaves trailing zeros and a longer
            // one is cut. The copy limit counts the characters of the string.
            if (token.getName().equalsIgnoreCase("labelpvmodule")) {
                for(int j = 0; j<token.getLength(); j++) {
                    headerData[offset + j] = (byte) 0x00;
                }
                String val = header.getIVPanelConfiguration().getLabelPVModule();
                valArray = val.getBytes(Charset.forName("UTF-8"));
                for(int j = 0; j<val.length() && j<token.getLength(); j++) {
                    headerData[offset + j] = valArray[j];
                }

            }
            if (token.getName().equalsIgnoreCase("nominalvoc")) {
                // Numeric pattern shared by the rating fields below. Divide by the token's formula
                // factor when it has one (else by 1.0), round, pass through complementoDueWord and
                // swapEndianInt, convert to bytes, and copy the first token-length bytes. Example:
                // a formula of 0.1 turns VOC 40.0 into 400 before encoding. A formula string that
                // Float.valueOf cannot parse throws NumberFormatException.
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getNominalVOC()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("nominalvmpp")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getNominalVMPP()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("nominalisc")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getNominalISC()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("nominalimpp")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getNominalIMPP()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("nominalpmax")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getNominalPMax()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("alpha")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getAlpha()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("beta")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getBeta()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("gamma")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getGamma()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("noct")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getNoct()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("tolerance_plus")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getTolerancePlus()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("tolerance_minus")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getToleranceMinus()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("kappa")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getIVPanelConfiguration().getKappa()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("technology")) {

                // The technology is encoded by lookup: the sub-token whose name matches the
                // module's technology, ignoring case, supplies the int that is written. If none
                // matches, the raw header bytes stay; if several match, the last one wins.
                for (DataToken tkn : token.getSubdata()) {
                    if (tkn.getName().equalsIgnoreCase(header.getIVPanelConfiguration().getTechnology())) {
                        valArray = Utils.intToByteArray(Utils.swapEndianInt(tkn.getIntValue()));
                        System.arraycopy(valArray, 0, headerData, offset, token.getLength());
                    }
                }
            }
            // Yearly loss and contact resistance skip complementoDueWord; they are only scaled,
            // rounded and byte-swapped.
            if (token.getName().equalsIgnoreCase("yearlyloss")) {
                valArray = Utils.intToByteArray(Utils.swapEndianInt((int) Math.round(header.getIVPanelConfiguration().getEfficiencyYearlyLoss() / ((token.canCalculateValueWithForumula()) ? Float.valueOf(token.getFormula()) : 1.0))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("contactresistance")) {
                // Written from the module configuration's Rs, not from the collection's Rs that
                // the curve translation uses.
                valArray = Utils.intToByteArray(Utils.swapEndianInt((int) Math.round(header.getIVPanelConfiguration().getRs() / ((token.canCalculateValueWithForumula()) ? Float.valueOf(token.getFormula()) : 1.0))));
                System.arraycopy(valArray, 0, headerData, offset, token.getLength());
            }
            // numberofpanelsinstring: 1 byte - riga DESC
            if (token.getName().equalsIgnoreCase("numberofpvinstring")) {
                // Single-byte fields keep only the first of the converted bytes, so any value that
                // needs more than one byte is cut.
                headerData[offset] = Utils.intToByteArray(Utils.swapEndianInt((header.getNumberOfPanelsInString())))[0];
            }
            // irradiance: 1 byte - riga DESC
            if (token.getName().equalsIgnoreCase("irradiance")) {
                headerData[offset] = Utils.intToByteArray(Utils.swapEndianInt((int)Math.round(header.getIrradiance()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))))[0];
            }
            if (token.getName().equalsIgnoreCase("ageofservice")) {
                // The age of service keeps the first two converted bytes, written in order.
                valArray = Utils.intToByteArray(Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(header.getAgeOfService()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)))));
                headerData[offset] = valArray[0];
                headerData[offset+1] = valArray[1];
            }
            if (token.getName().equalsIgnoreCase("tempmeasmode")) {

                // The temperature measurement mode uses the same sub-token lookup as technology
                // but writes a single byte; with no match, the raw byte stays.
                for (DataToken tkn : token.getSubdata()) {
                    if (tkn.getName().equalsIgnoreCase(header.getTemperatureMeasurementMode())) {
                        headerData[offset] = Utils.intToByteArray( Utils.swapEndianInt(tkn.getIntValue()) )[0];
                    }
                }
            }

            offset += token.getLength();

        }

        // The offset restarts at zero for the points block, which is built in its own array and
        // later appended after the header.
        offset = 0;

        JSONArray structureSchemeForCIV = instrument.getMetaProtocol().getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IVCURVE_POINTS);
        int civLength = Utils.schemeLenght(structureSchemeForCIV);
        byte[] civData = ArrayUtils.subarray(collection.getRawDataCopy(), 0, civLength);

        // Copies leave the collection's own lists untouched. Both copies are reversed, so the
        // first point written is the last point held in the collection.
        ArrayList<Double> voltages = new ArrayList<>( collection.getVoltages() );
        ArrayList<Double> currents = new ArrayList<>( collection.getCurrents() );

        // HIV: punti curva IV
        Collections.reverse(voltages);
        Collections.reverse(currents);

        for (int i = 0; i < structureSchemeForCIV.length(); i++) {
            DataToken token = new DataToken(structureSchemeForCIV.optJSONObject(i));
            byte[] valArray;
            // A voltage token matches only when its name is v followed by its own scheme position,
            // as in v5 at position 5. The voltage is divided by the header's voltage scale and
            // rounded, and the first two converted bytes are written in swapped order.
            if (token.getName().equalsIgnoreCase(String.format("v%1$d", i))) {
                valArray = Utils.intToByteArray( Utils.swapEndianInt( (int) (Math.round( (double) voltages.get(i) / header.getKappaVoltage() ))  ));
                civData[offset+1] = valArray[0];
                civData[offset] = valArray[1];
            }
            // Current tokens match with the index shifted by 128: position 130 must be named i2,
            // so currents follow exactly 128 earlier entries, and currents.get(i − 128) reads the
            // matching point. Their bytes are swapped the same way as the voltages.
            if (token.getName().equalsIgnoreCase(String.format("i%1$d", i-128))) {
                valArray = Utils.intToByteArray( Utils.swapEndianInt((int) (Math.round( (double) currents.get(i-128) / header.getKappaCurrent() ))   )  ) ;
                civData[offset+1] = valArray[0];
                civData[offset] = valArray[1];
            }
            if (token.getName().equalsIgnoreCase("junctiontempt1")) {
                // Junction temperature and measured irradiance each take three bytes from the
                // float encoders in Utils: signed for the temperature, unsigned for the
                // irradiance.
                valArray = Utils.binaryHTValueSignedForFloat(collection.getJunctionTemperature());
                civData[offset] = valArray[0];
                civData[offset+1] = valArray[1];
                civData[offset+2] = valArray[2];
            }
            if (token.getName().equalsIgnoreCase("irradiancemeasured")) {
                valArray = Utils.binaryHTValueUnsignedForFloat(collection.getIrradianceMeasured());
                civData[offset] = valArray[0];
                civData[offset+1] = valArray[1];
                civData[offset+2] = valArray[2];
            }
            if (token.getName().equalsIgnoreCase("result")) {
                // The outcome is stored as its enum ordinal in one byte, so reordering the
                // IVOutcome constants changes the encoded value.
                civData[offset] = Utils.intToByteArray( Utils.swapEndianInt(collection.getOutcome().ordinal()) )[0];
            }


            offset += token.getLength();

        }

        byte[] outputData;

        // ByteArrayOutputStream.write(byte[]) is declared to throw IOException through
        // OutputStream, hence the catch. On that path an empty array is returned, not partial
        // data.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream( );
            outputStream.write( headerData );
            outputStream.write( civData );

            outputData = outputStream.toByteArray( );
        } catch (IOException e) {
            outputData = new byte[0];
            e.printStackTrace();
        }

        return outputData;

    }

    public static byte[] encodePanelConfig(Context context, IVPanelConfiguration config, Instrument instrument) {
        // Encodes a module configuration on its own into a new array sized by the
        // module-description scheme, using the same per-field encoding as the header fields of
        // encodeCollectionAsHIV_CIV. Fields with no matching name stay zero, because a new Java
        // byte array starts zeroed; for the same reason the label needs no zero-fill.
        MetaProtocol metaProtocol = instrument.buildMetaProtocol(context);

        JSONArray moduleDescrStructureScheme = metaProtocol.getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IVMODULE_DESC);
        // Both scheme variables read the same key, so the array length and the field walk agree.
        JSONArray structureSchemeForHIV = metaProtocol.getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IVMODULE_DESC);
        byte[] panelConfigData = new byte[Utils.schemeLenght(moduleDescrStructureScheme)];

        int offset = 0;

        for (int i = 0; i < structureSchemeForHIV.length(); i++) {
            DataToken token = new DataToken(structureSchemeForHIV.optJSONObject(i));
            byte[] valArray;
            if (token.getName().equalsIgnoreCase("labelpvmodule")) {
                String val = config.getLabelPVModule();
                valArray = val.getBytes(Charset.forName("UTF-8"));
                for(int j = 0; j<val.length() && j<token.getLength(); j++) {
                    panelConfigData[offset + j] = valArray[j];
                }

            }
            if (token.getName().equalsIgnoreCase("nominalvoc")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getNominalVOC()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("nominalvmpp")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getNominalVMPP()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("nominalisc")) {
                int val =Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getNominalISC()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("nominalimpp")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getNominalIMPP()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("nominalpmax")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getNominalPMax()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("alpha")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getAlpha()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("beta")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getBeta()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("gamma")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getGamma()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("noct")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getNoct()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("tolerance_plus")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getTolerancePlus()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("tolerance_minus")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord((int)Math.round(config.getToleranceMinus()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("kappa")) {
                int val = Utils.swapEndianInt(Utils.complementoDueWord( (int) Math.round(config.getKappa()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0)) ));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("technology")) {

                for (DataToken tkn : token.getSubdata()) {
                    if (tkn.getName().equalsIgnoreCase(config.getTechnology())) {
                        int val = Utils.swapEndianInt(tkn.getIntValue());
                        valArray = Utils.intToByteArray(val);
                        System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());
                    }
                }
            }
            if (token.getName().equalsIgnoreCase("yearlyloss")) {
                int val = Utils.swapEndianInt((int) Math.round(config.getEfficiencyYearlyLoss() / ((token.canCalculateValueWithForumula()) ? Float.valueOf(token.getFormula()) : 1.0)));
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());

            }
            if (token.getName().equalsIgnoreCase("rs")) {
                // Read under the token name "rs". After scaling and rounding, the value is divided
                // by 1000 in integer arithmetic before encoding: a scaled 1500 becomes 1, and
                // anything below 1000 becomes 0.
                int val = Utils.swapEndianInt(Utils.complementoDueWord( (int) Math.round(config.getRs()/((token.canCalculateValueWithForumula())?Float.valueOf(token.getFormula()):1.0))/1000) );
                valArray = Utils.intToByteArray(val);
                System.arraycopy(valArray, 0, panelConfigData, offset, token.getLength());
            }
            offset += token.getLength();

        }

        return panelConfigData;

    }

    /**
     * Traslazione di una singola serie di punti IV a STC
     * @param voltage tensione
     * @param current corrente
     * @param collection collezione, a cui appartiene la traslazione di curve
     * @param T1 temperatura della cella
     * @return valori traslati
     */
    public static double[] translateOPCToSTCForSingleEntryWithVoltage(float voltage, float current, IVCollection collection, float T1, float irradiance) {

        // Applies the current and voltage translation of traslateOPCtoSTCinCollection to a single
        // point, with no reordering. The returned array is {voltage, current}, and the translated
        // current is held as a float.
        IVHeader header = collection.getHeader();
        IVPanelConfiguration panelConfiguration = header.getIVPanelConfiguration();

        double D1 = dForHeader(header, T1);   //  card K * Temperatura cella (T1')
        double ns = nsForHeader(header);
        double a = (D1 * ns) / (panelConfiguration.getNominalVOC());

        // ( 1 + alpha * ( T0 - T1) ) * I * 1000/irragSTC
        float I2 = ( (1 + (panelConfiguration.getAlpha()/100) * (T_STC - T1)) * current) * 1000 / irradiance;
        // Per-module scaling falls back to 1 when the panel count is not positive, as in the
        // collection version. Rs again comes from the collection.
        double V2 = ((header.getNumberOfPanelsInString() > 0 ? 1.0f/header.getNumberOfPanelsInString() : 1.0f) * (voltage + (collection.getVocMeasured() * ( ((panelConfiguration.getBeta()/100)*(T_STC - T1)) + (Math.log(1000/irradiance)* a )))))
                - collection.getRs() * (I2 - current)
                - (panelConfiguration.getKappa()/1000.0) * I2 * (T_STC-T1);

        return new double[]{V2, I2};

    }

    /*
     * Salvataggi su disco
     */

    public static void saveIVCurveData(final Activity activity, final byte[] downloadedIVIData, final Instrument instrument) {

        // PROMPT per il nome file (opzionale)
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The dialog is built inside runOnUiThread, so the method can be called from any
                // thread. All parsing, zipping and saving then take place in the OK handler, on
                // the UI thread.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                alertBuilder.setMessage(activity.getResources().getString(R.string.iv_set_clouditem_filename));

                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Margins of 30, 20, 30 and 10 dp (left, top, right, bottom), converted to pixels
                // for this activity.
                params.setMargins(com.pelsavik.android.Utils.convertDpToPixel(30, activity),com.pelsavik.android.Utils.convertDpToPixel(20, activity),com.pelsavik.android.Utils.convertDpToPixel(30, activity),com.pelsavik.android.Utils.convertDpToPixel(10, activity));

                final EditText filenameInput = new EditText(activity);
                filenameInput.setTextColor(activity.getResources().getColor(R.color.primary_text));
                linearLayout.addView(filenameInput, params);

                alertBuilder.setView(linearLayout);

                alertBuilder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // An empty entry, or one made only of stripped characters, becomes "iv"
                        // plus a timestamp; see validateFilename.
                        String level1Name = validateFilename(filenameInput.getText().toString(), "iv");

                        JSONArray headerStructureScheme = instrument.getMetaProtocol().getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IVCURVEHEADER_KEY);
                        JSONArray dataStructureScheme = instrument.getMetaProtocol().getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IVCURVE_POINTS);
                        JSONArray preCalcStructureScheme = instrument.getMetaProtocol().getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IV_PRECALCULATED_IVFITEM);

                        int headerLength = Utils.schemeLenght(headerStructureScheme);
                        int dataLength = Utils.schemeLenght(dataStructureScheme);
                        // The download is a run of fixed-size records, each a header followed by
                        // its curve data.
                        int iterationDataLength = headerLength + dataLength;

                        // Integer division drops any trailing partial record. With a 100-byte
                        // header and 600-byte data, 2150 bytes give 3 records and the last 50
                        // bytes are not parsed. They still go into the .ivi entry, which holds the
                        // whole download.
                        int numberOfIterations = downloadedIVIData.length / iterationDataLength;
                        ArrayList<Byte> preCalcDataArrayList = new ArrayList<>();

                        // Costruzione lista di collection da NSData
                        for (int currentIteration = 0; currentIteration < numberOfIterations; currentIteration++) {

                            // subarray runs from the record start to the end of the download, and
                            // dataWithBytes keeps only the first headerLength bytes, so each
                            // header is exactly its record's leading bytes.
                            IVHeader ivHeader = new IVHeader( NSData.dataWithBytes(ArrayUtils.subarray(downloadedIVIData, currentIteration * iterationDataLength, downloadedIVIData.length), headerLength).getBytes(), headerStructureScheme, activity.getResources() );
                            IVCollection ivCollection = new IVCollection(ivHeader, NSData.dataWithBytes(ArrayUtils.subarray(downloadedIVIData,(currentIteration * iterationDataLength + headerLength), downloadedIVIData.length), dataLength).getBytes(), dataStructureScheme, null, preCalcStructureScheme, null);

                            // Records are parsed only to gather their precalculated bytes, which
                            // are joined in record order to form the .ivf content.
                            preCalcDataArrayList.addAll(Arrays.asList(ArrayUtils.toObject(ivCollection.getRawPreCalcData())));

                        }



                        // Salvataggio Zip
                        ZipUtils.FileDataHolder[] arrEntries = new ZipUtils.FileDataHolder[2];

                        Date now = new Date();
                        new SimpleDateFormat("ddMMyyHHmm").format(now);

                                                            // Prepare data for zipNew
                        arrEntries[0] = new ZipUtils.FileDataHolder(String.format("%1$s.ivi", level1Name),downloadedIVIData);

                        byte[] preCalcData = ArrayUtils.toPrimitive(preCalcDataArrayList.toArray(new Byte[preCalcDataArrayList.size()]));

                        arrEntries[1] = new ZipUtils.FileDataHolder(String.format("%1$s.ivf",level1Name), preCalcData);

                        String hash = CloudItem.buildHashTag(level1Name, now, instrument.getUniqueCode());

                        // The cloud item is recorded as PUBLISHING, with a locally generated id,
                        // before the zip is written, because saveAppFile is then called on that
                        // saved item.
                        LocalCloudItem.Cursor cursor = new LocalCloudItem.Cursor(LocalCloudItem.generateLocalCid(), // CID
                                null, // PBD
                                now,
                                CloudItem.Category.solar, // category
                                hash,
                                instrument.getCid(),
                                level1Name,
                                "",
                                CloudItem.Status.PUBLISHING);
                        cursor.moveToFirst();

                        CloudItemsHelper cloudItemHelper = new CloudItemsHelper();
                        CloudItem savedItem = cloudItemHelper.saveCloudItem(activity, CloudItem.create(cursor));

                        byte[] zipBytes = null;

                        try {
                            zipBytes = ZipUtils.createZipFile(activity, arrEntries);
                            savedItem.saveAppFile(activity, zipBytes);
                        } catch (IOException e) {

                            // On an IOException while zipping or writing, the record just saved is
                            // deleted, so the item does not remain without its file. The user is
                            // then shown a toast on the UI thread.
                            cloudItemHelper.deleteCloudItem(activity, savedItem);
                            Log.e(activity.getClass().getName(), Log.getStackTraceString(e));
                            // getClass() here returns the click listener's class, not the utility
                            // class.
                            Log.e(getClass().getSimpleName(), String.format("Error on saving IVCurve %1$s zip file", level1Name), e);
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(activity, R.string.iv_saving_error_message, Toast.LENGTH_LONG).show();
                                }
                            });

                        }

                        // Reached both after success and after a caught IOException.
                        dialog.dismiss();
                    }
                });

                alertBuilder.show();
            }
        });


    }

    public  static void saveIVCKData(final Activity activity, final byte[] downloadedData, final Instrument instrument) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Same dialog and record splitting as saveIVCurveData. Here each record's data
                // uses the IVCK scheme, and the archive holds per-record files, not the raw
                // download.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
                alertBuilder.setMessage(activity.getResources().getString(R.string.iv_set_clouditem_filename));

                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(com.pelsavik.android.Utils.convertDpToPixel(30, activity), com.pelsavik.android.Utils.convertDpToPixel(20, activity), com.pelsavik.android.Utils.convertDpToPixel(30, activity), com.pelsavik.android.Utils.convertDpToPixel(10, activity));

                final EditText filenameInput = new EditText(activity);
                filenameInput.setTextColor(activity.getResources().getColor(R.color.primary_text));
                linearLayout.addView(filenameInput, params);

                alertBuilder.setView(linearLayout);

                alertBuilder.setPositiveButton(R.string.ok_label, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Placeholder "ivck" names the file when the entry is empty after
                        // cleaning.
                        String level1Name = validateFilename(filenameInput.getText().toString(), "ivck");

                        JSONArray headerStructureScheme = instrument.getMetaProtocol().getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IVCURVEHEADER_KEY);
                        JSONArray dataStructureScheme = instrument.getMetaProtocol().getDataStructure(ModuleConfigurator.DATASTRUCTURE_SOLAR_IVCKDATA);

                        int headerLength = Utils.schemeLenght(headerStructureScheme);
                        int dataLength = Utils.schemeLenght(dataStructureScheme);
                        int iterationDataLength = headerLength + dataLength;

                        // Costruzione lista
                        int numberOfIterations = downloadedData.length / iterationDataLength;
                        ArrayList<IVCKCollection> ivckSuite = new ArrayList<>();

                        for (int currentIteration = 0; currentIteration < numberOfIterations; currentIteration++) {

                            IVHeader ivHeader = new IVHeader( NSData.dataWithBytes(ArrayUtils.subarray(downloadedData, currentIteration * iterationDataLength, downloadedData.length), headerLength).getBytes(), headerStructureScheme, activity.getResources() );
                            IVCKCollection ivckCollection = new IVCKCollection(ivHeader, NSData.dataWithBytes(ArrayUtils.subarray(downloadedData,(currentIteration * iterationDataLength + headerLength), downloadedData.length), dataLength).getBytes(), dataStructureScheme, null);

                            ivckSuite.add(ivckCollection);

                        }

                        ArrayList<ZipUtils.FileDataHolder> arrEntries = new ArrayList<>();

                        Date now = new Date();
                        new SimpleDateFormat("ddMMyyHHmm").format(now);

                        for (IVCKCollection collection : ivckSuite) {

                            IVHeader header = collection.getHeader();
                            // All files of a record share one base name derived from the
                            // collection. Photo, video, audio and comment entries are added only
                            // when present; the .hed and .dat entries are always added.
                            String mediaFilename = com.pelsavik.android.Utils.getMediaFilename(CloudItem.Category.ivck, collection);

                            if (collection.hasPhoto()) {
                                arrEntries.add(new ZipUtils.FileDataHolder(String.format("%1$s.jpg", mediaFilename), collection.getImgData()));
                            }
                            if (collection.hasVideo()) {
                                arrEntries.add(new ZipUtils.FileDataHolder(String.format("%1$s.m4v", mediaFilename), collection.getVideoData()));
                            }
                            if (collection.hasAudio()) {
                                arrEntries.add(new ZipUtils.FileDataHolder(String.format("%1$s.mp3", mediaFilename), collection.getAudioData()));
                            }
                            if (collection.hasComment()) {
                                arrEntries.add(new ZipUtils.FileDataHolder(String.format("%1$s.txt", mediaFilename), collection.getCommentData()));
                            }
                            arrEntries.add(new ZipUtils.FileDataHolder(String.format("%1$s.hed", mediaFilename), header.getRawDataCopy()));
                            arrEntries.add(new ZipUtils.FileDataHolder(String.format("%1$s.dat", mediaFilename), collection.getRawDataCopy()));

                        }
                        String hash = CloudItem.buildHashTag(level1Name, now, instrument.getUniqueCode());

                        LocalCloudItem.Cursor cursor = new LocalCloudItem.Cursor(LocalCloudItem.generateLocalCid(), // CID
                                null, // PBD
                                now,
                                CloudItem.Category.ivck, // category
                                hash,
                                instrument.getCid(),
                                level1Name,
                                "",
                                CloudItem.Status.PUBLISHING);
                        cursor.moveToFirst();

                        CloudItemsHelper cloudItemHelper = new CloudItemsHelper();
                        // As in saveIVCurveData, the record is stored first and removed again if
                        // the zip cannot be written.
                        CloudItem savedItem = cloudItemHelper.saveCloudItem(activity, CloudItem.create(cursor));

                        byte[] zipBytes = null;

                        try {
                            zipBytes = ZipUtils.createZipFile(activity, arrEntries.toArray(new ZipUtils.FileDataHolder[arrEntries.size()]));
                            savedItem.saveAppFile(activity, zipBytes);
                        } catch (IOException e) {

                            cloudItemHelper.deleteCloudItem(activity, savedItem);
                            Log.e(activity.getClass().getName(), Log.getStackTraceString(e));
                            Log.e(getClass().getSimpleName(), String.format("Error on saving IVCK zip file: %1$s", level1Name), e);
                            activity.runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(activity, R.string.ivck_saving_error_message, Toast.LENGTH_LONG).show();
                                }
                            });

                        }

                        dialog.dismiss();
                    }
                });

                alertBuilder.show();
            }
        });




    }

    public static String validateFilename(String filename, String placeholder) {

        // Removes backslashes, forward slashes and percent signs, then trims: "  site/A%1 "
        // becomes "siteA1". A null filename throws NullPointerException.
        String level1Name = filename.replace("\\", "").replace("/", "").replace("%", "").trim();

        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String currentDateTimeString = sdf.format(new Date());

        // An empty result falls back to the placeholder, a space and the current time as
        // dd-MM-yyyy HH:mm:ss. The placeholder becomes part of the format string, so it must not
        // contain %.
        if (level1Name.isEmpty())
            level1Name = String.format(placeholder + " %1$s", currentDateTimeString);

        return level1Name;

    }




    /* TEMPERATURA AUTOMATICA
     */
    public static float temperatureForAUTOInCollection(IVGenericCollection collection) {

        // Same two-pass estimate as traslateOPCtoSTCWithAUTOIterationInCollection, but for a
        // generic collection cast to IVCollection, so any other subtype throws ClassCastException.
        IVHeader header = collection.getHeader();
        IVPanelConfiguration panelConfiguration = header.getIVPanelConfiguration();

        double D1 = dForHeader(header, T_STC);   //  card K * Temperature ideale
        double a1 = (D1 * nsForHeader(header)) / (panelConfiguration.getNominalVOC());

        float T0 = T_STC+(float)((1 / (panelConfiguration.getBeta()/100)) * (1 + Math.log(1000 / ((IVCollection) collection).getIrradianceMeasured()) * a1 - (panelConfiguration.getNominalVOC()/(((IVCollection) collection).getVocMeasured()/header.getNumberOfPanelsInString()))));

        double D = dForHeader(header, T0);
        double a = (D * nsForHeader(header)) / panelConfiguration.getNominalVOC();
        float Tnew = T_STC+(float)((1 / (panelConfiguration.getBeta()/100)) * (1 + Math.log(1000 / ((IVCollection) collection).getIrradianceMeasured()) * a - (panelConfiguration.getNominalVOC()/(((IVCollection) collection).getVocMeasured()/header.getNumberOfPanelsInString()))));

        return Tnew;

    }


    public static IVCollection.IVOutcome calculateOutcomeForCollection(IVGenericCollection collection) {
        
        // Casts to IVCollection, so other collection types throw ClassCastException. Checks run in
        // priority order: an existing irradiance-delta outcome is kept, then negative irradiance,
        // then a junction temperature outside −20 to 100 °C (both limits count as valid). Power
        // grading comes only after these.
        IVCollection ivCollection = (IVCollection)collection;

        IVHeader header = collection.getHeader();
        IVPanelConfiguration panelConfig = header.getIVPanelConfiguration();

        IVCollection.IVOutcome outcome;

        if(ivCollection.getOutcome() == IVCollection.IVOutcome.IVOUTCOME_DELTA_IRRAG_TOOHIGH)
            outcome = IVCollection.IVOutcome.IVOUTCOME_DELTA_IRRAG_TOOHIGH;
        else if(ivCollection.getIrradianceMeasured() < 0) {

            outcome = IVCollection.IVOutcome.IVOUTCOME_IRRAG_UNAVAILABLE;

        } else {

            if(ivCollection.getJunctionTemperature() < -20 || ivCollection.getJunctionTemperature() > 100) {

                outcome = IVCollection.IVOutcome.IVOUTCOME_STC_UNAVAILABLE;

            } else {

                double pMax = -Float.MAX_VALUE;

                ArrayList<Double> vSTCs = ivCollection.getPreCalcVSTCs();
                ArrayList<Double> iSTCs = ivCollection.getPreCalcISTCs();

                for(int i = 0; i<vSTCs.size(); i++) {

                    double p = vSTCs.get(i) * iSTCs.get(i);

                    if( p > pMax ) {

                        pMax = p;
                        double VAtMaxP = vSTCs.get(i);
                        double IAtMaxP = iSTCs.get(i);

                    }
                }

                // Aged power: nominal Pmax reduced by yearly loss times age, as a percentage.
                // Example: 250 W with loss × age / 100 = 0.07 gives 232.5 W.
                double potenzaStagionata = panelConfig.getNominalPMax() * ( 1 - (panelConfig.getEfficiencyYearlyLoss() * header.getAgeOfService() / 100) );
                double deltaPMax = pMax - potenzaStagionata;
                // Tolerances are percentages of the nominal Pmax; 3 % each way on 250 W gives 7.5
                // W on each side.
                double tolMinus = (panelConfig.getNominalPMax() * panelConfig.getToleranceMinus() / 100);
                double tolPlus = (panelConfig.getNominalPMax() * panelConfig.getTolerancePlus() / 100);

                // Margin of 5 % of the measured pMax plus 1 W, applied around both tolerance
                // limits; a pMax of 230 W gives 12.5 W.
                final double eps = 5 * pMax / 100 + 1;

                // Nested bands: OK inside the tolerances shrunk by eps, OKSTAR within the
                // tolerances, KOSTAR within the tolerances widened by eps, and KO beyond. Example
                // delta 230 − 232.5 = −2.5 W: the OK band would run from 5 to −5 and is empty, so
                // the result is OKSTAR. OK can occur only when eps is at most half the sum of the
                // two tolerances.
                if( -tolMinus+eps <= deltaPMax && deltaPMax <= tolPlus-eps ) {
                    outcome = IVCollection.IVOutcome.IVOUTCOME_OK;
                }
                else if( -tolMinus <= deltaPMax && deltaPMax <= tolPlus ) {
                    outcome = IVCollection.IVOutcome.IVOUTCOME_OKSTAR;
                }
                else if( -tolMinus-eps <= deltaPMax && deltaPMax <= tolPlus+eps ){
                    outcome = IVCollection.IVOutcome.IVOUTCOME_KOSTAR;
                }
                else {
                    outcome = IVCollection.IVOutcome.IVOUTCOME_KO;
                }

            }

        }

        return outcome;

    }


    //Apertura del file per recuperare la lista
    public static JSONArray getCustomPanels(Context context) {

        // Reads the whole custom module file as a UTF-8 JSON array. A missing or unreadable file,
        // or content that is not a JSON array, leads to the file being reset to an empty array, so
        // stored content that does not parse is discarded. Returns null if that reset cannot be
        // written.
        JSONArray array;
        try {

            InputStream is = context.openFileInput(customModulesFilename);
            // available() is taken as the file size, and a single read is relied on to fill the
            // buffer.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String jsonString = new String(buffer, "UTF-8");
            array = new JSONArray(jsonString);

        } catch(IOException ex) {

            ex.printStackTrace();

            array = initCustomPanelsFile(context);

        } catch (JSONException ex) {

            ex.printStackTrace();
            array = initCustomPanelsFile(context);

        }

        return array;
    }


    //Creazione della lista vuota dei panelli custom
    private static JSONArray initCustomPanelsFile(Context context) {

        // Writes "[]" and then reads it back through getCustomPanels, so the caller gets the
        // parsed empty array. A write failure returns null.
        JSONArray customPanels = null;

        try {

            JSONArray initArray = new JSONArray();

            // openFileOutput with MODE_PRIVATE replaces any existing content of the file.
            FileOutputStream outputStream = context.openFileOutput(customModulesFilename, Context.MODE_PRIVATE);
            try {
                // getBytes() uses the platform default charset, while reading decodes as UTF-8;
                // the default on Android is UTF-8.
                outputStream.write(initArray.toString().getBytes());
            } finally {
                outputStream.close();
            }

            customPanels = getCustomPanels(context);


        } catch (IOException e) {
            e.printStackTrace();
            Log.e("IVUtils-getCustomPanels", "Errore nell'init del file dei panelli custom");
        }

        return customPanels;

    }


    //Salvataggio del modulo
    public static void saveCustomPanel(Context context, HashMap<String, String> panel) {

        // Read-modify-write of the whole list: the new panel is appended to the current array and
        // the full array is written back. Nothing is deduplicated, so saving the same panel twice
        // stores it twice. A null list from a failed reset skips the save without notice.
        JSONArray customPanels = getCustomPanels(context);

        if(customPanels != null) {

            try {

                JSONObject newPanel = new JSONObject();

                for(String key : panel.keySet()) {

                    // putOpt skips an entry whose key or value is null, so null map values are not
                    // stored.
                    newPanel.putOpt(key,panel.get(key));

                }

                customPanels.put(newPanel);

                // Rewrites the file from the start with the full updated array.
                FileOutputStream outputStream = context.openFileOutput(customModulesFilename, Context.MODE_PRIVATE);
                try {
                    outputStream.write(customPanels.toString().getBytes());
                } finally {
                    outputStream.close();
                }

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("IVUtils-saveCustomPanel", "Errore nel salvataggio dei pannelli custom su file");
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("IVUtils-saveCustomPanel", "Errore nel salvataggio dei pannelli custom su file");
            }

        }

    }


    //Pulizia del file


    public static void deleteAllCustomPanels(Context context) {

        try {

            // Resets the list to an empty JSON array but keeps the file, so a later
            // getCustomPanels parses it without going through the reset path.
            JSONArray emptyArray = new JSONArray();

            FileOutputStream outputStream = context.openFileOutput(customModulesFilename, Context.MODE_PRIVATE);
            try {
                outputStream.write(emptyArray.toString().getBytes());
            } finally {
                outputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("IVUtils-saveCustomPanel", "Errore nel salvataggio dei pannelli custom su file");
        }

    }




    /**
     * Percent deviation of the STC maximum power point (Impp × Vmpp) from the aged nominal power,
     * computed as in calculateOutcomeForCollection. Example: 8 A × 30 V = 240 W against an aged
     * 232.5 W gives 7.5 / 232.5 × 100 ≈ 3.23 %; a measured power below the aged power gives a
     * negative value.
     */
    public static double getDeltaPValue(IVCollection ivCollection) {

        double potenzaStagionata = ivCollection.getHeader().getIVPanelConfiguration().getNominalPMax() * (1 - ( ivCollection.getHeader().getIVPanelConfiguration().getEfficiencyYearlyLoss() * ivCollection.getHeader().getAgeOfService() / 100 ));

        return ( ivCollection.getImppSTC() * ivCollection.getVmppSTC() - potenzaStagionata ) / potenzaStagionata * 100;

    }

}
