/*
 * Turns one ModuleData record into parsed headers, data sources and the MeasureGroup lists a
 * caller can show, picking a parser by the record's category string. The constructor runs
 * initWithModuleData, which sends the record to one parse method; each decodes header and
 * datablock bytes through JSON layouts fetched from the record's MetaProtocol. The parsers write
 * shared fields: all but parseVerify replace arrGrandezze, and each fills only its own category's
 * headers and sources. measureWithName reads the recording header, so it needs one to be set
 * first. The two solar parsers also attach archive media to IV collections by matching order
 * numbers.
 */
package it.sellevan.app.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.Log;

import com.chilkatsoft.CkString;
import com.chilkatsoft.CkZipEntry;
import com.pelsavik.android.DateUtils;

import it.sellevan.app.R;
import it.sellevan.app.database.models.CloudItem;
import it.sellevan.app.utils.ZipUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.lang3.ArrayUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlvm.iphone.NSData;

public class ModuleConfigurator {

    /**
     * Names looked up in the MetaProtocol's data-structure list to choose the JSON layout that
     * describes a binary block; parseRecording and parseHeaderRecording use this one. They are
     * public static and not final, so assigning a new value changes every later lookup in this
     * class.
     */
    public static String DATASTRUCTURE_RECORDING_KEY = "RECORDINGHEADER";
    public static String DATASTRUCTURE_SNAPSHOT_KEY = "SNAPSHOTHEADER";
    public static String DATASTRUCTURE_INRUSH_KEY = "INRUSHHEADER";
    public static String DATASTRUCTURE_VSPIKE_KEY = "VSPIKEHEADER";
    public static String DATASTRUCTURE_VERIFY_SAFETY_HEADER_KEY = "SAFETY_HEADER";
    public static String DATASTRUCTURE_ANOMALIES_KEY = "ANOMALIESHEADER+DATABLOCK";
    /**
     * Layout for a snapshot whose header data packs header and samples together; parseSnapshot
     * sums its "len" entries to get the size of one packed record when the record has no separate
     * datablock.
     */
    public static String DATASTRUCTURE_SNAPSHOTWITHIMPLICITDATABLOCK_KEY = "SNAPSHOTHEADER+DATABLOCK";

    /**
     * Header layout for one IV test, shared by parseSolar and parseSolarIVCK; in parseSolar each
     * such header is followed directly by an IV_POINTS block inside the same composition data.
     */
    public static String DATASTRUCTURE_SOLAR_IVCURVEHEADER_KEY = "IV_CURVEHEADER";

    public static String DATASTRUCTURE_SOLAR_IVCURVE_POINTS = "IV_POINTS";

    /**
     * Layout of one precalculated item; parseSolar multiplies its byte length by 128 to get the
     * precalculated block reserved for each test.
     */
    public static String DATASTRUCTURE_SOLAR_IV_PRECALCULATED_IVFITEM = "IV_PRECALCULATED_IVFITEM";

    public static String DATASTRUCTURE_SOLAR_IVMODULE_DESC = "IV_MODULEDESC";

    /**
     * Layout of the datablock that parseSolarIVCK hands to each IVCKCollection, one block per
     * header.
     */
    public static String DATASTRUCTURE_SOLAR_IVCKDATA = "IV_CKDATA";

    /**
     * Family given to the group that parseRecording builds when the recording header's datatype is
     * 29.
     */
    public static String kFAMILY_AUX = "AUX";

    /**
     * Taken from the constructor's Context before any parser runs; the PHASOR snapshot path, the
     * solar parsers and the IV measure loader read localized names and format strings from it.
     */
    private Resources res;

    // Device data.
    private ModuleData moduleData;

    /**
     * Chooses which snapshot data source parseSnapshot builds and whether it adds the angle group;
     * the other categories only store it in currentFunctionality.
     */
    public static enum Functionality {WAVEFORM, HARMONICS, RMS, PHASOR};
    /**
     * Assigned at the end of initWithModuleData, also when parsing ended in a logged
     * JSONException.
     */
    private Functionality currentFunctionality;

    // Recording.
    private RecordingHeader header;
    /**
     * Set only on the snapshot path that has a separate datablock; the packed path passes its
     * per-record headers to the data source instead.
     */
    private SnapshotHeader snapheader;
    /**
     * Built in parseRecording from the recording header and the datablock bytes.
     */
    private RecordingDataSource datablock;

    // Snapshot.
    private SnapshotWaveformDatasource snapshotwavedatablock;
    /**
     * Per call, parseSnapshot assigns at most one of these four, the one matching the requested
     * Functionality; the others keep whatever an earlier call left.
     */
    private SnapshotFourierDataSource snapshotfourierdatablock;
    private SnapshotSteinmetzDataSource snapshotsteinmetzdatablock;
    private MultimeterDataSource multimeterdatablock;

    // Inrush.
    private InrushHeader inrushheader;
    /**
     * Built by parseInrush from the header it has just parsed, so it depends on inrushheader being
     * assigned first.
     */
    private InrushDataSource inrushdatablock;

    // Measures containers.
    private ArrayList<MeasureGroup> arrGrandezze;
    /**
     * Cache from field name to byte length, filled from the recording header's data structure on
     * the first measureWithName call; initWithModuleData does not clear it, and neither does
     * setHeader.
     */
    private HashMap<String, Integer> measureValues;

    // Anomalie.
    private ArrayList<AnomalyHeaderAndDatablock> anomalyHeaderAndDatablockList;

    // Verifica sicurezza.
    private ArrayList<VerifyTestCollection> verifyTestCollection;
    /**
     * Source of res and the context handed to CloudItem.iterateAllFiles when media are attached to
     * IV collections.
     */
    private Context context;

    /**
     * Filled by parseSolar or parseSolarIVCK, each of which clears it first and sorts it with
     * IVUtils once media are attached.
     */
    private ArrayList<IVGenericCollection> ivGenericCollections = new ArrayList<IVGenericCollection>();

    /**
     * Returns the live list, so a caller that adds or removes items changes what this configurator
     * holds.
     */
    public ArrayList<IVGenericCollection> getIvGenericCollections() {
        return ivGenericCollections;
    }

    /**
     * Order matters: context and res are set before initWithModuleData because the PHASOR snapshot
     * path and the solar parsers read res. ctx is dereferenced at once, so a null context throws
     * here. The anomaly list starts empty and no parser in this class fills it.
     */
    public ModuleConfigurator(ModuleData dat, ModuleConfigurator.Functionality functionality,
            Context ctx) {

        this.context = ctx;
        this.res = context.getResources();

        anomalyHeaderAndDatablockList = new ArrayList<AnomalyHeaderAndDatablock>();

        initWithModuleData(dat, functionality);
    }

    public Functionality getCurrentFunctionality(){
        return this.currentFunctionality;
    }

    /**
     * Each name becomes a Measure only if measureWithName finds it in the recording header with a
     * positive length, and each gets its own random color. Example: of the 21 TENSIONE names, if
     * the header holds only the three V1 fields, the group gets those three; if it holds none, no
     * group is added. Needs arrGrandezze created and header set beforehand.
     */
    private void addMeasureGroup(String gruopName, String measureFamily,
            String measureUnit, String [] measureNames) {

        ArrayList<Measure> measures = new ArrayList<Measure>();

        for (String measureName: measureNames) {
            Measure measure = measureWithName(measureName, measureFamily,
                    measureUnit, randomColor());
            if(measure != null) {
                measures.add(measure);
            }
        }
        if(measures.size() > 0){
            this.arrGrandezze.add(new MeasureGroup(measureFamily, gruopName, measures));
        }
    }

    /**
     * Parses the raw header bytes with the RECORDINGHEADER layout and wraps the tokens in a
     * RecordingHeader; it touches no instance state, and JSON errors propagate to the caller.
     */
    public static RecordingHeader parseHeaderRecording(ModuleData moduleData) throws JSONException {

        HeaderParser haederParser = new HeaderParser();

        ArrayList<DataToken> parsedData = haederParser.parse(moduleData.getHeaderData(),
                moduleData.getMetaprotocol().getDataStructure(DATASTRUCTURE_RECORDING_KEY));

        // Create header from parsed data
        RecordingHeader h = new RecordingHeader(parsedData);

        return h;
    }

    /**
     * Same as parseHeaderRecording but with the SNAPSHOTHEADER layout; parseSnapshot calls it only
     * when the record has a separate datablock.
     */
    public static SnapshotHeader parseHeaderSnapshot(ModuleData moduleData) throws JSONException{

        HeaderParser haederParser = new HeaderParser();

        ArrayList<DataToken> parsedData = haederParser.parse(moduleData.getHeaderData(),
                moduleData.getMetaprotocol().getDataStructure(DATASTRUCTURE_SNAPSHOT_KEY));

        // Create header from parsed data
        SnapshotHeader h = new SnapshotHeader(parsedData);

        return h;
    }

    /**
     * The header must be assigned before anything else here, because the datasource takes it and
     * every measureWithName call reads its data structure to decide which measures exist.
     */
    private void parseRecording() throws JSONException {

        this.header = parseHeaderRecording(this.moduleData);

        // Create datablock from parsed data and header
        datablock = new RecordingDataSource(this.header, 
                this.moduleData.getDatablockData());

        // A new list, so groups from an earlier call never mix with this recording's groups.
        arrGrandezze = new ArrayList<MeasureGroup>();

        // Datatype 29 gets a single group of three I1 measures under the AUX family, with the unit
        // derived from the header's first AUX measuring unit; the group name is still CORRENTE.
        if(header.getDatatype() == 29) {

            ArrayList<Measure> measures = new ArrayList<Measure>();

            for (String measureName: new String[] {"I1 avg", "I1 max", "I1 min"}) {
                Measure measure = measureWithName(measureName, kFAMILY_AUX,
                        Utils.measureUnitForAUX(header.getMeasuringUnitAux1()), randomColor());
                if(measure != null) {
                    measures.add(measure);
                }
            }

            if(measures.size() > 0) {
                this.arrGrandezze.add(new MeasureGroup(kFAMILY_AUX, "CORRENTE", measures));
            }

        } else if(header.getDatatype() == 30) {

            // Datatype 30 builds the same three I1 measures, also with the AUX-derived unit, but
            // files them under the CORRENTE family.
            ArrayList<Measure> measures = new ArrayList<Measure>();

            for (String measureName: new String[] {"I1 avg", "I1 max", "I1 min"}) {
                Measure measure = measureWithName(measureName, "CORRENTE",
                        Utils.measureUnitForAUX(header.getMeasuringUnitAux1()), randomColor());
                if(measure != null) {
                    measures.add(measure);
                }
            }

            if(measures.size() > 0) {
                this.arrGrandezze.add(new MeasureGroup("CORRENTE", "CORRENTE", measures));
            }

        } else {

            // Every other datatype gets a fixed catalog of groups in this call order;
            // addMeasureGroup drops names the header does not carry, so a header with fewer fields
            // yields smaller groups or none.
            addMeasureGroup("TENSIONE", "TENSIONE", "V",
                    new String[] {"V1 avg", "V1 max", "V1 min",
                    "V2 avg", "V2 max", "V2 min",
                    "V3 avg", "V3 max", "V3 min",
                    "V12 avg", "V12 max", "V12 min",
                    "V23 avg", "V23 max", "V23 min",
                    "V31 avg", "V31 max", "V31 min",
                    "VNPE avg", "VNPE max", "VNPE min"});

            addMeasureGroup("CORRENTE", "CORRENTE", "A",
                    new String[] {"I1 avg", "I1 max", "I1 min",
                    "I2 avg", "I2 max", "I2 min",
                    "I3 avg", "I3 max", "I3 min",
                    "In avg", "In max", "In min"});

            addMeasureGroup("POTENZA", "POTENZA", "W",
                    new String[] {"Pt avg", "Pt max", "Pt min", "Pt avg-", "Pt max-", "Pt min-",
                    "P1 avg", "P1 max", "P1 min", "P1 avg-", "P1 max-", "P1 min-",
                    "P2 avg", "P2 max", "P2 min", "P2 avg-", "P2 max-", "P2 min-",
                    "P3 avg", "P3 max", "P3 min", "P3 avg-", "P3 max-", "P3 min-"});

            // A second POTENZA group with the same name and family but unit VAR; groups sharing a
            // name stay separate entries that differ by unit, and the same holds for the VA group
            // below.
            addMeasureGroup("POTENZA", "POTENZA", "VAR",
                    new String[] {"Qti avg", "Qti max", "Qti min", "Qti avg-", "Qti max-", "Qti min-",
                    "Q1i avg", "Q1i max", "Q1i min", "Q1i avg-", "Q1i max-", "Q1i min-",
                    "Q2i avg", "Q2i max", "Q2i min", "Q2i avg-", "Q2i max-", "Q2i min-",
                    "Q3i avg", "Q3i max", "Q3i min", "Q3i avg-", "Q3i max-", "Q3i min-",
                    "Qtc avg", "Qtc max", "Qtc min", "Qtc avg-", "Qtc max-", "Qtc min-",
                    "Q1c avg", "Q1c max", "Q1c min", "Q1c avg-", "Q1c max-", "Q1c min-",
                    "Q2c avg", "Q2c max", "Q2c min", "Q2c avg-", "Q2c max-", "Q2c min-",
                    "Q3c avg", "Q3c max", "Q3c min", "Q3c avg-", "Q3c max-", "Q3c min-"});

            addMeasureGroup("POTENZA", "POTENZA", "VA",
                    new String[] {"St avg", "St max", "St min", "St avg-", "St max-", "St min-",
                    "S1 avg", "S1 max", "S1 min", "S1 avg-", "S1 max-", "S1 min-",
                    "S2 avg", "S2 max", "S2 min", "S2 avg-", "S2 max-", "S2 min-",
                    "S3 avg", "S3 max", "S3 min", "S3 avg-", "S3 max-", "S3 min-"});

            addMeasureGroup("FATTOREPOTENZA", "FATTOREPOTENZA", "%",
                    new String[] {"Pft avg(i)", "Pft max(i)", "Pft min(i)", "Pft avg(c)", "Pft max(c)", "Pft min(c)",
                    "Pft avg-(i)", "Pft max-(i)", "Pft min-(i)", "Pft avg-(c)", "Pft max-(c)", "Pft min-(c)",
                    "Pf1 avg(i)", "Pf1 max(i)", "Pf1 min(i)", "Pf1 avg(c)", "Pf1 max(c)", "Pf1 min(c)",
                    "Pf1 avg-(i)", "Pf1 max-(i)", "Pf1 min-(i)", "Pf1 avg-(c)", "Pf1 max-(c)", "Pf1 min-(c)",
                    "Pf1 avg-", "Pf1 max-", "Pf1 min-",
                    "Pf2 avg(i)", "Pf2 max(i)", "Pf2 min(i)", "Pf2 avg(c)", "Pf2 max(c)", "Pf2 min(c)",
                    "Pf2 avg-(i)", "Pf2 max-(i)", "Pf2 min-(i)", "Pf2 avg-(c)", "Pf2 max-(c)", "Pf2 min-(c)",
                    "Pf3 avg(i)", "Pf3 max(i)", "Pf3 min(i)", "Pf3 avg(c)", "Pf3 max(c)", "Pf3 min(c)",
                    "Pf3 avg-(i)", "Pf3 max-(i)", "Pf3 min-(i)", "Pf3 avg-(c)", "Pf3 max-(c)", "Pf3 min-(c)"});

            // COSPHI here and ENERGIA below pass an empty unit string rather than null.
            addMeasureGroup("COSPHI", "COSPHI", "",
                    new String[] {"dpft avg(i)", "dpft max(i)", "dpft min(i)", "dpft avg(c)", "dpft max(c)", "dpft min(c)",
                    "dpft avg-(i)", "dpft max-(i)", "dpft min-(i)", "dpft avg-(c)", "dpft max-(c)", "dpft min-(c)",
                    "dpf1 avg(i)", "dpf1 max(i)", "dpf1 min(i)", "dpf1 avg(c)", "dpf1 max(c)", "dpf1 min(c)",
                    "dpf1 avg-(i)", "dpf1 max-(i)", "dpf1 min-(i)", "dpf1 avg-(c)", "dpf1 max-(c)", "dpf1 min-(c)",
                    "dpf2 avg(i)", "dpf2 max(i)", "dpf2 min(i)", "dpf2 avg(c)", "dpf2 max(c)", "dpf2 min(c)",
                    "dpf2 avg-(i)", "dpf2 max-(i)", "dpf2 min-(i)", "dpf2 avg-(c)", "dpf2 max-(c)", "dpf2 min-(c)",
                    "dpf3 avg(i)", "dpf3 max(i)", "dpf3 min(i)", "dpf3 avg(c)", "dpf3 max(c)", "dpf3 min(c)",
                    "dpf3 avg-(i)", "dpf3 max-(i)", "dpf3 min-(i)", "dpf3 avg-(c)", "dpf3 max-(c)", "dpf3 min-(c)"});

            addMeasureGroup("FREQUENZA", "FREQUENZA", "hz", new String[] {"freq avg", "freq max", "freq min"});

            // Energy names carry no avg, max or min suffix, unlike the names of the other groups.
            addMeasureGroup("ENERGIA", "ENERGIA", "",
                    new String[] {"Eat", "Ea1", "Ea2", "Ea3", "Erti", "Er1i", "Er2i", "Er3i", "Ertc", "Er1c", "Er2c", "Er3c"});

            // For each phase index two groups are added: a percent group holding only the THD name
            // and a volt group with the DC term and har01 to har49. With idx "2" the names are
            // "thdV 2", "dcV 2", "har01V 2" and so on, so up to six ARMONICHE_TENSIONE groups
            // appear, alternating percent and volt.
            for(int i=1; i<=3; i++) {

                String idx = String.valueOf(i);

                addMeasureGroup("ARMONICHE_TENSIONE", "ARMONICHE_TENSIONE", "%",
                        new String[] {"thdV " + idx});

                addMeasureGroup("ARMONICHE_TENSIONE", "ARMONICHE_TENSIONE", "V",
                        new String[] {"dcV " + idx,
                        "har01V " + idx, "har02V " + idx, "har03V " + idx, "har04V " + idx, "har05V " + idx,
                        "har06V " + idx, "har07V " + idx, "har08V " + idx, "har09V " + idx, "har10V " + idx,
                        "har11V " + idx, "har12V " + idx, "har13V " + idx, "har14V " + idx, "har15V " + idx,
                        "har16V " + idx, "har17V " + idx, "har18V " + idx, "har19V " + idx, "har20V " + idx,
                        "har21V " + idx, "har22V " + idx, "har23V " + idx, "har24V " + idx, "har25V " + idx,
                        "har26V " + idx, "har27V " + idx, "har28V " + idx, "har29V " + idx, "har30V " + idx,
                        "har31V " + idx, "har32V " + idx, "har33V " + idx, "har34V " + idx, "har35V " + idx,
                        "har36V " + idx, "har37V " + idx, "har38V " + idx, "har39V " + idx, "har40V " + idx,
                        "har41V " + idx, "har42V " + idx, "har43V " + idx, "har44V " + idx, "har45V " + idx,
                        "har46V " + idx, "har47V " + idx, "har48V " + idx, "har49V " + idx});

            }

            // Mirrors the voltage loop for currents, giving up to six ARMONICHE_CORRENTE groups
            // ordered phase 1 percent, phase 1 amps, phase 2 percent and so on.
            for(int i=1; i<=3; i++) {

                String idx = String.valueOf(i);

                addMeasureGroup("ARMONICHE_CORRENTE", "ARMONICHE_CORRENTE", "%",
                        new String[] {"thdI " + idx});

                addMeasureGroup("ARMONICHE_CORRENTE", "ARMONICHE_CORRENTE", "A",
                        new String[] {"dcI " + idx,
                        "har01I " + idx, "har02I " + idx, "har03I " + idx, "har04I " + idx, "har05I " + idx,
                        "har06I " + idx, "har07I " + idx, "har08I " + idx, "har09I " + idx, "har10I " + idx,
                        "har11I " + idx, "har12I " + idx, "har13I " + idx, "har14I " + idx, "har15I " + idx,
                        "har16I " + idx, "har17I " + idx, "har18I " + idx, "har19I " + idx, "har20I " + idx,
                        "har21I " + idx, "har22I " + idx, "har23I " + idx, "har24I " + idx, "har25I " + idx,
                        "har26I " + idx, "har27I " + idx, "har28I " + idx, "har29I " + idx, "har30I " + idx,
                        "har31I " + idx, "har32I " + idx, "har33I " + idx, "har34I " + idx, "har35I " + idx,
                        "har36I " + idx, "har37I " + idx, "har38I " + idx, "har39I " + idx, "har40I " + idx,
                        "har41I " + idx, "har42I " + idx, "har43I " + idx, "har44I " + idx, "har45I " + idx,
                        "har46I " + idx, "har47I " + idx, "har48I " + idx, "har49I " + idx});

            }

            // Neutral harmonics are added only when Utils.hasNeutralHarmonics accepts the header's
            // phase setting; these names carry no index suffix, so they cannot collide with the
            // per-phase names.
            if(Utils.hasNeutralHarmonics(this.header.getPhaseSelected())){

                addMeasureGroup("ARMONICHE_CORRENTE", "ARMONICHE_CORRENTE", "%",
                        new String[] {"thdIn"});

                addMeasureGroup("ARMONICHE_CORRENTE", "ARMONICHE_CORRENTE", "A",
                        new String[] {"dcIn",
                        "har01In", "har02In", "har03In", "har04In", "har05In",
                        "har06In", "har07In", "har08In", "har09In", "har10In",
                        "har11In", "har12In", "har13In", "har14In", "har15In",
                        "har16In", "har17In", "har18In", "har19In", "har20In",
                        "har21In", "har22In", "har23In", "har24In", "har25In",
                        "har26In", "har27In", "har28In", "har29In", "har30In",
                        "har31In", "har32In", "har33In", "har34In", "har35In",
                        "har36In", "har37In", "har38In", "har39In", "har40In",
                        "har41In", "har42In", "har43In", "har44In", "har45In",
                        "har46In", "har47In", "har48In", "har49In"});

            }
        }
    }

    /**
     * Unlike the other parsers, the inrush layout is located by position in the "datastructures"
     * array. If no entry is named INRUSHHEADER, indexDatastructures returns -1, getJSONObject(-1)
     * throws JSONException, and initWithModuleData logs it with the inrush fields left as they
     * were.
     */
    private void parseInrush() throws JSONException {

        HeaderParser headerParser = new HeaderParser();

        // Model for header
        InrushHeader inrushHeader = new InrushHeader();

        // Model for datablock
        InrushDataSource inrushdatasource = new InrushDataSource();

        ArrayList<DataToken> parsedData = headerParser.parse(
                this.moduleData.getHeaderData(),
                this.moduleData.getMetaprotocol().getJson().getJSONArray("datastructures").getJSONObject(
                        ModuleConfigurator.indexDatastructures(this.moduleData,
                                ModuleConfigurator.DATASTRUCTURE_INRUSH_KEY)).getJSONArray("data"));

        // Create header from parsed data
        this.inrushheader = inrushHeader.initWithParsedHeader(parsedData);

        // Create datablock from parsed data and header
        this.inrushdatablock = inrushdatasource.initWithHeader(inrushheader,
                this.moduleData.getDatablockData());

        // The measure list is fixed: one CORRENTE measure in amps with a random color, then a
        // noninteractive parametri group with two orange entries, in amps and milliseconds, built
        // with the six-argument Measure constructor.
        this.arrGrandezze = new ArrayList<MeasureGroup>();

        ArrayList<Measure> items = new ArrayList<Measure>();
        Measure m = new Measure("CORRENTE","CORRENTE", "A", randomColor());
        items.add(m);

        this.arrGrandezze.add(new MeasureGroup("CORRENTE","CORRENTE", items));

        items = new ArrayList<Measure>();
        m = new Measure("INRUSH_SOGLIA", "noninteractive", "A", "#ff3300", "%.02f", false);
        items.add(m);
        m = new Measure("INRUSH_INTERVALLO", "noninteractive", "ms", "#ff3300", "%.02f", false);
        items.add(m);
        this.arrGrandezze.add(new MeasureGroup("noninteractive", "parametri", items));
    }

    /**
     * Returns the phase angle of a minus the phase angle of b, in degrees. atan2 gives each angle
     * in radians between -π and π, Utils.correctAngle receives the difference still in radians,
     * and only its result is scaled by 180/π. Example: a = 0+1i and b = 1+0i give π/2 - 0 = π/2,
     * which becomes 90 if correctAngle returns it unchanged.
     */
    private Double buildNonInteractiveSteinmetzValue(Complex a, Complex b) {
        Double angolo = Utils.correctAngle(
                Math.atan2(a.getImaginaryUnit(),a.getRealNumber()) - Math.atan2(b.getImaginaryUnit(),b.getRealNumber()))*180/Math.PI;

        return angolo;
    }

    /**
     * Snapshot records come in two layouts. With a separate datablock, one header is parsed and
     * the source is built from header, datablock and MetaProtocol. Without one, the header data
     * holds consecutive packed records, each parsed with the SNAPSHOTHEADER+DATABLOCK layout, and
     * the sources are built from the per-record lists. Both paths then build voltage and current
     * groups and, for PHASOR, a TERNE_E_ANGOLI group of computed values.
     */
    private void parseSnapshot(Functionality functionality) throws JSONException{

        ArrayList<Measure> items;

        if(this.moduleData.getDatablockData() != null){
            //#pragma mark - Parse snapshot header

            this.snapheader = ModuleConfigurator.parseHeaderSnapshot(this.moduleData);

            // Create datablock from parsed data and header

            if(functionality == Functionality.WAVEFORM) {
                this.snapshotwavedatablock = new SnapshotWaveformDatasource(this.snapheader,
                        this.moduleData.getDatablockData(),
                        this.moduleData.getMetaprotocol());
            }
            else if(functionality == Functionality.HARMONICS){
                this.snapshotfourierdatablock = new SnapshotFourierDataSource(this.snapheader,
                        this.moduleData.getDatablockData(),
                        this.moduleData.getMetaprotocol());
            }
            else if(functionality == Functionality.PHASOR){
                this.snapshotsteinmetzdatablock = new SnapshotSteinmetzDataSource(this.snapheader,
                        this.moduleData.getDatablockData(),
                        this.moduleData.getMetaprotocol());
            }
            else if(functionality == Functionality.RMS) {
                this.multimeterdatablock = new MultimeterDataSource(this.snapheader,
                        this.moduleData.getDatablockData(),
                        this.moduleData.getMetaprotocol());
            }
            else {
                // Only a null functionality reaches this branch, since all four enum values are
                // handled above; no source is built, but the measure groups are still created.
                Log.e(this.getClass().getName(), "Not yet implemented.");
            }

            this.arrGrandezze = new ArrayList<MeasureGroup>();

            // For PHASE_3ph the voltage and current groups hold one measure each, named v12 and
            // i3; each group gets a copy of items, so later changes to items do not reach it.
            if(snapheader.getPhaseSelected() == Phase.PHASE_3ph) {
                // v12
                Measure m = new Measure("v12", "TENSIONE", "V", randomColor());
                items = new ArrayList<Measure>();
                items.add(m);

                this.arrGrandezze.add(new MeasureGroup("TENSIONE", "TENSIONE", new ArrayList<Measure>(items)));

                // i3.
                m = new Measure("i3", "CORRENTE", "A", randomColor());
                items = new ArrayList<Measure>();
                items.add(m);

                this.arrGrandezze.add(new MeasureGroup("CORRENTE", "CORRENTE", new ArrayList<Measure>(items)));
            } else {
                ArrayList<Measure> arrV = new ArrayList<Measure>();
                ArrayList<Measure> arrI = new ArrayList<Measure>();

                // One voltage and one current per phase, from v1 and i1 up to the count Utils
                // gives for the phase type, each name passed through Utils.correctedName; with
                // three phases the raw names are v1, v2, v3 and i1, i2, i3.
                for (int i=1; i<=Utils.numberOfPhasesForElectricalSystemType(snapheader.getPhaseSelected()); i++) {
                    Measure measureV = new Measure(
                            Utils.correctedName(String.format("v%d",i), snapheader.getPhaseSelected()),
                            "TENSIONE",
                            "V",
                            randomColor());

                    arrV.add(measureV);

                    Measure measureI = new Measure(
                            Utils.correctedName(String.format("i%d", i), snapheader.getPhaseSelected()),
                            "CORRENTE",
                            "A",
                            randomColor());

                    arrI.add(measureI);
                }

                // The neutral current is appended last, and only for phase types where
                // Utils.hasNeutral is true, so it never appears in the voltage group.
                if(Utils.hasNeutral(snapheader.getPhaseSelected())){
                    Measure measureIn = new Measure(
                            Utils.correctedName("in", snapheader.getPhaseSelected()),
                            "CORRENTE",
                            "A",
                            randomColor());
                    arrI.add(measureIn);
                }

                this.arrGrandezze.add(new MeasureGroup("TENSIONE", "TENSIONE", new ArrayList<Measure>(arrV)));
                this.arrGrandezze.add(new MeasureGroup("CORRENTE", "CORRENTE", new ArrayList<Measure>(arrI)));
            }

            // The angle group reads snapshotsteinmetzdatablock, which the PHASOR branch above
            // assigned in this same call.
            if(functionality == Functionality.PHASOR){

                SnapshotSteinmetzDataSource datasource = this.snapshotsteinmetzdatablock;
                ArrayList<Measure> nonInteractiveMeasures = new ArrayList<Measure>();

                // U2 and U0 are scaled by 100 and formatted with two decimals: a U2 of 0.0123
                // becomes "1.23". String.format uses the default locale, so the decimal separator
                // follows the device setting.
                Measure inv = new Measure(res.getString(R.string.ternainversa), "noninteractive", "%",
                        "#ffa500", String.format("%.2f", (datasource.getU2() * (double)100)), false);

                Measure omo = new Measure(res.getString(R.string.ternaomopolare), "noninteractive", "%",
                        "#ffa500", String.format("%.2f", (datasource.getU0() * (double)100)), false);

                // The format takes two strings. For PHASE_3ph3w, PHASE_3ph3wopendelta and
                // PHASE_aron the names use line-to-line labels such as V12 and V23, for other
                // types V1 and V2; the values below come from the same V1H, V2H, V3H, I1H, I2H and
                // I3H phasors whichever labels are chosen.
                String measureNameFormat = res.getString(R.string.measure_name_angolo_tra_s1_e_congiunzione_s2);

                String measureName;
                if(snapheader.getPhaseSelected() == Phase.PHASE_3ph3w ||
                        snapheader.getPhaseSelected() == Phase.PHASE_3ph3wopendelta ||
                        snapheader.getPhaseSelected() == Phase.PHASE_aron) {
                    measureName = String.format(measureNameFormat, "V12", "I1");
                } else {
                    measureName = String.format(measureNameFormat, "V1", "I1");
                }

                // v12i3 starts as the V1-to-I1 angle and is recomputed from V1H and I3H only when
                // the phase type is not PHASE_3ph, so under PHASE_3ph the measure named with V12
                // and I3 shows the V1H-to-I1H angle.
                Double v1i1Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV1H(), datasource.getI1H());
                Double v12i3Value = v1i1Value;
                if(snapheader.getPhaseSelected() != Phase.PHASE_3ph) {
                    v12i3Value = buildNonInteractiveSteinmetzValue(
                            datasource.getV1H(), datasource.getI3H());
                }
                Measure v1i1 = new Measure(measureName, "noninteractive", "°", null,
                        String.format("%.2f", v1i1Value), false);
                // This name always uses V12 and I3, whatever the phase type.
                Measure v12i3 = new Measure(String.format(measureNameFormat, "V12", "I3"),
                        "noninteractive", "°", null, String.format("%.2f", v12i3Value), false);

                if(snapheader.getPhaseSelected() == Phase.PHASE_3ph3w ||
                        snapheader.getPhaseSelected() == Phase.PHASE_3ph3wopendelta ||
                        snapheader.getPhaseSelected() == Phase.PHASE_aron) {
                    measureName = String.format(measureNameFormat, "V12", "V23");
                } else {
                    measureName = String.format(measureNameFormat, "V1", "V2");
                }

                Double v1v2Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV1H(), datasource.getV2H());
                Measure v1v2 = new Measure(measureName, "noninteractive", "°", null,
                        String.format("%.2f", v1v2Value), false);

                if(snapheader.getPhaseSelected() == Phase.PHASE_3ph3w ||
                        snapheader.getPhaseSelected() == Phase.PHASE_3ph3wopendelta ||
                        snapheader.getPhaseSelected() == Phase.PHASE_aron) {
                    measureName = String.format(measureNameFormat, "V23", "V31");
                } else {
                    measureName = String.format(measureNameFormat, "V2", "V3");
                }

                Double v2v3Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV2H(), datasource.getV3H());
                Measure v2v3 = new Measure(measureName, "noninteractive", "°", null,
                        String.format("%.2f", v2v3Value), false);

                if(snapheader.getPhaseSelected() == Phase.PHASE_3ph3w ||
                        snapheader.getPhaseSelected() == Phase.PHASE_3ph3wopendelta ||
                        snapheader.getPhaseSelected() == Phase.PHASE_aron) {
                    measureName = String.format(measureNameFormat, "V31", "V12");
                } else {
                    measureName = String.format(measureNameFormat, "V3", "V1");
                }

                Double v3v1Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV3H(), datasource.getV1H());
                Measure v3v1 = new Measure(measureName, "noninteractive", "°", null,
                        String.format("%.2f", v3v1Value), false);

                if(snapheader.getPhaseSelected() == Phase.PHASE_3ph3w ||
                        snapheader.getPhaseSelected() == Phase.PHASE_3ph3wopendelta ||
                        snapheader.getPhaseSelected() == Phase.PHASE_aron) {
                    measureName = String.format(measureNameFormat, "V23", "I2");
                } else {
                    measureName = String.format(measureNameFormat, "V2", "I2");
                }

                Double v2i2Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV2H(), datasource.getI2H());
                Measure v2i2 = new Measure(measureName, "noninteractive", "°", null,
                        String.format("%.2f", v2i2Value), false);

                if(snapheader.getPhaseSelected() == Phase.PHASE_3ph3w ||
                        snapheader.getPhaseSelected() == Phase.PHASE_3ph3wopendelta ||
                        snapheader.getPhaseSelected() == Phase.PHASE_aron) {
                    measureName = String.format(measureNameFormat, "V31", "I3");
                } else {
                    measureName = String.format(measureNameFormat, "V3", "I3");
                }

                Double v3i3Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV3H(), datasource.getI3H());
                Measure v3i3 = new Measure(measureName, "noninteractive", "°", null,
                        String.format("%.2f", v3i3Value), false);

                // The phase type selects which values join the group and in which order.
                // PHASE_3ph3w and PHASE_3ph4whighleg share one list, as do PHASE_3ph3wopendelta
                // and PHASE_aron; PHASE_3ph4wpe puts omo in front of the same seven. Any type not
                // listed, such as PHASE_3ph4w, leaves the list empty.
                switch (snapheader.getPhaseSelected()) {
                case PHASE_3ph:
                    nonInteractiveMeasures.add(v12i3);
                    break;
                case PHASE_1ph:
                    nonInteractiveMeasures.add(v1i1);
                    break;
                case PHASE_1ph3w:
                    nonInteractiveMeasures.add(v1v2);
                    nonInteractiveMeasures.add(v1i1);
                    nonInteractiveMeasures.add(v2i2);
                    break;
                case PHASE_3ph3w:
                case PHASE_3ph4whighleg:
                    nonInteractiveMeasures.add(inv);
                    nonInteractiveMeasures.add(v1v2);
                    nonInteractiveMeasures.add(v2v3);
                    nonInteractiveMeasures.add(v3v1);
                    nonInteractiveMeasures.add(v1i1);
                    nonInteractiveMeasures.add(v2i2);
                    nonInteractiveMeasures.add(v3i3);
                    break;
                case PHASE_3ph3wopendelta:
                case PHASE_aron:
                    nonInteractiveMeasures.add(inv);
                    nonInteractiveMeasures.add(v1v2);
                    nonInteractiveMeasures.add(v2v3);
                    nonInteractiveMeasures.add(v3v1);
                    nonInteractiveMeasures.add(v1i1);
                    nonInteractiveMeasures.add(v2i2);
                    nonInteractiveMeasures.add(v3i3);
                    break;
                case PHASE_3ph4wpe:
                    nonInteractiveMeasures.add(omo);
                    nonInteractiveMeasures.add(inv);
                    nonInteractiveMeasures.add(v1v2);
                    nonInteractiveMeasures.add(v2v3);
                    nonInteractiveMeasures.add(v3v1);
                    nonInteractiveMeasures.add(v1i1);
                    nonInteractiveMeasures.add(v2i2);
                    nonInteractiveMeasures.add(v3i3);
                    break;
                case PHASE_3ph3w2andHalf:
                case PHASE_openleg:
                    nonInteractiveMeasures.add(v1v2);
                    nonInteractiveMeasures.add(v1i1);
                    nonInteractiveMeasures.add(v2i2);
                    break;
                default:
                    break;
                }

                // The group is added even when the switch left it empty.
                this.arrGrandezze.add(new MeasureGroup("noninteractive",
                        "TERNE_E_ANGOLI",
                        nonInteractiveMeasures));
            }
        } else {
            // Header and datablock are packed together in the header data

            HeaderParser headerParser = new HeaderParser();

            // Get whole hdatastructure description for record
            JSONArray dataStructureScheme = this.moduleData.getMetaprotocol().getDataStructure(
                    ModuleConfigurator.DATASTRUCTURE_SNAPSHOTWITHIMPLICITDATABLOCK_KEY);

            // Compute header+datablok dataStructure scheme lenght
            int byteLengthForSingleRecord = 0;

            // Summing the "len" entries gives the byte size of one packed record, and the header
            // length divided by it gives the record count. Example: lengths summing to 400 with
            // 1200 header bytes give 3 records; 1250 bytes still give 3 and the last 50 are
            // ignored. A sum of zero makes the integer division throw ArithmeticException, which
            // initWithModuleData does not catch.
            for (int i=0; i<dataStructureScheme.length(); i++){
                JSONObject currItem = dataStructureScheme.getJSONObject(i);
                byteLengthForSingleRecord += currItem.getInt("len");
            }

            // Compute number of recorders (number of phase)
            int numRecorderPhases = this.moduleData.getHeaderData().length() / byteLengthForSingleRecord;

            ArrayList<SnapshotHeaderAndDatablock> arrHeaders =
                    new ArrayList<SnapshotHeaderAndDatablock>();

            ArrayList<NSData> arrDataBlocks = new ArrayList<NSData>();

            byte[] aa = this.moduleData.getHeaderData().getBytes();

            int addPos = -1;
            int addCurrent = 1;
            // Ends up holding the phase of the last record parsed, or null when there are no
            // records.
            Phase phaseSelectedFromHeader = null;

            for(int i=0; i<numRecorderPhases; i++){

                // Record i covers bytes i*len to i*len+len-1; with len 400, record 1 is bytes 400
                // to 799, copied by trova_valore into a fresh array.
                int posRealStart = i*byteLengthForSingleRecord;
                int posRealEnd = posRealStart + byteLengthForSingleRecord - 1;

                NSData pezzo = NSData.dataWithBytes(
                        trova_valore(aa, posRealStart, posRealEnd, byteLengthForSingleRecord),
                        byteLengthForSingleRecord);

                // Each record is parsed on its own with the full packed layout; the parsed header
                // and its raw bytes go into two lists at the same index, and the data source
                // constructors receive both lists together.
                SnapshotHeaderAndDatablock sd =
                        new SnapshotHeaderAndDatablock(headerParser.parse(pezzo, dataStructureScheme));

                phaseSelectedFromHeader = sd.getPhaseSelected();

                arrHeaders.add(sd);
                arrDataBlocks.add(pezzo);

                addPos++;
                addCurrent--;
            }

            // Create datablock from parsed data and header

            if(functionality == Functionality.WAVEFORM) {
                this.snapshotwavedatablock = new SnapshotWaveformDatasource(arrHeaders, arrDataBlocks);
            } else if(functionality == Functionality.HARMONICS) {
                // When the record carries implicit harmonics data, the Fourier source is built
                // from that instead of the packed records, using the record's harmonics phase or,
                // if that is null, the phase of the last packed record.
                if(this.moduleData.getHarmonicsImplicitData() == null){
                    this.snapshotfourierdatablock = new SnapshotFourierDataSource(arrHeaders, arrDataBlocks);
                } else {
                    Phase harmonicsImplicitDataPhase = this.moduleData.getHarmonicsImplicitDataPhase();

                    if(this.moduleData.getHarmonicsImplicitDataPhase() == null){
                        harmonicsImplicitDataPhase = phaseSelectedFromHeader;
                    }

                    this.snapshotfourierdatablock = new SnapshotFourierDataSource(
                            this.moduleData.getHarmonicsImplicitData(),
                            harmonicsImplicitDataPhase,
                            this.moduleData.getMetaprotocol());
                }
            } else if(functionality == Functionality.PHASOR){
                this.snapshotsteinmetzdatablock = new SnapshotSteinmetzDataSource(arrHeaders, arrDataBlocks);
            } else if(functionality == Functionality.RMS) {
                // RMS always uses the packed records; implicit harmonics data and its phase are
                // passed as extra arguments, both null when no implicit data exists, with the
                // phase falling back to the last record's phase as for HARMONICS.
                if(this.moduleData.getHarmonicsImplicitData() == null){
                    this.multimeterdatablock = new MultimeterDataSource(arrHeaders, arrDataBlocks,
                            this.moduleData.getMetaprotocol(), null, null);
                }
                else{
                    Phase harmonicsImplicitDataPhase = this.moduleData.getHarmonicsImplicitDataPhase();
                    if(this.moduleData.getHarmonicsImplicitDataPhase() == null){
                        harmonicsImplicitDataPhase = phaseSelectedFromHeader;
                    }
                    this.multimeterdatablock = new MultimeterDataSource(arrHeaders, arrDataBlocks,
                            this.moduleData.getMetaprotocol(),
                            this.moduleData.getHarmonicsImplicitData(),
                            harmonicsImplicitDataPhase);
                }
            } else {
                Log.e(this.getClass().getName(), "Not yet implemented.");
            }

            this.arrGrandezze = new ArrayList<MeasureGroup>();
            ArrayList<Measure> arrGrandezzeV = new ArrayList<Measure>();

            // One voltage measure per packed record, named by position v1, v2 and so on; when the
            // first record reports PHASE_3ph its label becomes v12 while its name stays v1. The
            // current loop below does the same, relabeling i1 as i3.
            for (int i=0; i<arrHeaders.size(); i++) {

                SnapshotHeaderAndDatablock currHeader = arrHeaders.get(i);

                String vMeasureName = "v" + String.valueOf(i+1);
                Measure m = new Measure(vMeasureName, "TENSIONE", "V", randomColor());

                if(vMeasureName.equals("v1") && currHeader.getPhaseSelected() == Phase.PHASE_3ph) {
                    m.setLabel("v12");
                }

                arrGrandezzeV.add(m);
            }

            ArrayList<Measure> arrGrandezzeI = new ArrayList<Measure>();

            for (int i=0; i<arrHeaders.size(); i++) {

                SnapshotHeaderAndDatablock currHeader = arrHeaders.get(i);

                String iMeasureName = "i" + String.valueOf(i+1);
                Measure m = new Measure(iMeasureName, "CORRENTE", "A", randomColor());

                if(iMeasureName.equals("i1") && currHeader.getPhaseSelected() == Phase.PHASE_3ph) {
                    m.setLabel("i3");
                }

                arrGrandezzeI.add(m);
            }

            // The neutral current is added only when the first record reports PHASE_3ph4w. With
            // zero records get(0) throws IndexOutOfBoundsException, which initWithModuleData does
            // not catch.
            if(arrHeaders.get(0).getPhaseSelected() == Phase.PHASE_3ph4w) {
                Measure m = new Measure("in", "CORRENTE", "A", randomColor());
                arrGrandezzeI.add(m);
            }

            // The first constructor argument, which addMeasureGroup fills with the family, is
            // "tensioni" and "correnti" here, not the TENSIONE and CORRENTE used on the
            // separate-datablock path.
            this.arrGrandezze.add(new MeasureGroup("tensioni","TENSIONE", arrGrandezzeV));
            this.arrGrandezze.add(new MeasureGroup("correnti","CORRENTE", arrGrandezzeI));

            // On the packed path the angle labels are always V1 to V3 and I1 to I3, inv and omo
            // get a null color, and only PHASE_3ph, PHASE_1ph, PHASE_3ph3w and PHASE_3ph4w add
            // values, the last two with omo first.
            if(functionality == Functionality.PHASOR){

                SnapshotSteinmetzDataSource datasource = this.snapshotsteinmetzdatablock;

                ArrayList<Measure> nonInteractiveMeasures = new ArrayList<Measure>();

                Measure inv = new Measure(res.getString(R.string.ternainversa), "noninteractive",
                        "%", null, String.format("%.2f", (datasource.getU2() * (double)100)), false);

                Measure omo = new Measure(res.getString(R.string.ternaomopolare), "noninteractive",
                        "%", null, String.format("%.2f", (datasource.getU0() * (double)100)), false);

                Double v1v2Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV1H(), datasource.getV2H());
                Double v2v3Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV2H(), datasource.getV3H());
                Double v3v1Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV3H(), datasource.getV1H());

                Double v1i1Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV1H(), datasource.getI1H());
                Double v12i3Value = v1i1Value;
                // This test reads the phase of the last packed record, whereas the switch below
                // reads that of the first.
                if(phaseSelectedFromHeader != Phase.PHASE_3ph) {
                    v12i3Value = buildNonInteractiveSteinmetzValue(
                            datasource.getV1H(), datasource.getI3H());
                }
                Double v2i2Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV2H(), datasource.getI2H());
                Double v3i3Value = buildNonInteractiveSteinmetzValue(
                        datasource.getV3H(), datasource.getI3H());

                String measureNameFormat = res.getString(R.string.measure_name_angolo_tra_s1_e_congiunzione_s2);

                Measure v1v2 = new Measure(String.format(measureNameFormat, "V1", "V2"),
                        "noninteractive", "°", null, String.format("%.2f", v1v2Value), false);

                Measure v2v3 = new Measure(String.format(measureNameFormat, "V2", "V3"),
                        "noninteractive", "°", null, String.format("%.2f", v2v3Value), false);

                Measure v3v1 = new Measure(String.format(measureNameFormat, "V3", "V1"),
                        "noninteractive", "°", null, String.format("%.2f", v3v1Value), false);

                Measure v1i1 = new Measure(String.format(measureNameFormat, "V1", "I1"),
                        "noninteractive", "°", null, String.format("%.2f", v1i1Value), false);

                Measure v12i3 = new Measure(String.format(measureNameFormat, "V12", "I3"),
                        "noninteractive", "°", null, String.format("%.2f", v12i3Value), false);

                Measure v2i2 = new Measure(String.format(measureNameFormat, "V2", "I2"),
                        "noninteractive", "°", null, String.format("%.2f", v2i2Value), false);

                Measure v3i3 = new Measure(String.format(measureNameFormat, "V3", "I3"),
                        "noninteractive", "°", null, String.format("%.2f", v3i3Value), false);

                switch (arrHeaders.get(0).getPhaseSelected()) {
                case PHASE_3ph:
                    nonInteractiveMeasures.add(v12i3);
                    break;
                case PHASE_1ph:
                    nonInteractiveMeasures.add(v1i1);
                    break;
                case PHASE_3ph3w:
                    nonInteractiveMeasures.add(omo);
                    nonInteractiveMeasures.add(inv);
                    nonInteractiveMeasures.add(v1v2);
                    nonInteractiveMeasures.add(v2v3);
                    nonInteractiveMeasures.add(v3v1);
                    nonInteractiveMeasures.add(v1i1);
                    nonInteractiveMeasures.add(v2i2);
                    nonInteractiveMeasures.add(v3i3);
                    break;
                case PHASE_3ph4w:
                    nonInteractiveMeasures.add(omo);
                    nonInteractiveMeasures.add(inv);
                    nonInteractiveMeasures.add(v1v2);
                    nonInteractiveMeasures.add(v2v3);
                    nonInteractiveMeasures.add(v3v1);
                    nonInteractiveMeasures.add(v1i1);
                    nonInteractiveMeasures.add(v2i2);
                    nonInteractiveMeasures.add(v3i3);
                    break;
                default:
                    break;
                }

                this.arrGrandezze.add(new MeasureGroup("noninteractive",
                        "TERNE_E_ANGOLI",
                        nonInteractiveMeasures));
            }
        }
    }

    /**
     * Builds one VerifyTestCollection per entry of the header list, reading the datablock list and
     * the media list at the same index, so both must hold at least as many entries as the header
     * list. Each header names its own data layout, which is read from the header before its
     * datablock is decoded.
     */
    private void parseVerify() throws JSONException{

        // Get whole header structure description for one collection
        JSONArray headerStructureScheme = this.moduleData.getMetaprotocol().getDataStructure(
                ModuleConfigurator.DATASTRUCTURE_VERIFY_SAFETY_HEADER_KEY);

        ArrayList<VerifyTestCollection> collection = new ArrayList<VerifyTestCollection>();

        // Iterate
        for (int i=0; i<this.moduleData.getHeaderDataArray().size(); i++){
            NSData header = (NSData) this.moduleData.getHeaderDataArray().get(i);

            // From header data create Safty header
            VerifyHeader h = new VerifyHeader(header.getBytes(), headerStructureScheme);

            // Get datastructure according to the instance of safty header
            JSONArray dataSchema = this.moduleData.getMetaprotocol().getDataStructure(h.readDataStructureName());

            // Get datablock
            NSData db = (NSData) this.moduleData.getDataBlockDataArray().get(i);

            ModuleData.VerifyMediaData vmd =
                    (ModuleData.VerifyMediaData) this.moduleData.getAssociatedMediaArray().get(i);

            VerifyTestCollection vc = new VerifyTestCollection(h, db, vmd, dataSchema);

            collection.add(vc);
        }

        // Goes through the setter so the list is handed to VerifyUtils for sorting before it is
        // stored.
        this.setVerifyTestCollection(collection);
    }

    /**
     * Init and configure object with module data
     * @param dat
     */
    public void initWithModuleData(ModuleData dat, Functionality functionality){

        //#pragma mark - Init and configure object with module data
        this.moduleData = dat;

        // Categories are matched with case-sensitive equals; a category outside these six runs no
        // parser and leaves every parsed field as it was. A JSONException from any parser is
        // logged and swallowed, so fields assigned before the failure stay set; other runtime
        // exceptions reach the caller, including the constructor.
        try{
            if(this.moduleData.getCategory().equals("recording")){
                parseRecording();
            }
            else if(this.moduleData.getCategory().equals("snapshot")){
                parseSnapshot(functionality);
            }
            else if(this.moduleData.getCategory().equals("inrush")){
                parseInrush();
            }
            else if(this.moduleData.getCategory().equals("verify")){
                parseVerify();
            }
            else if(this.moduleData.getCategory().equals("solar")){
                parseSolar(this.moduleData);
            }
            else if(this.moduleData.getCategory().equals("ivck")){
                parseSolarIVCK(this.moduleData);
            }
        }
        catch (JSONException e)
        {
            Log.e(this.getClass().getName(), Log.getStackTraceString(e));
        }

        // Runs after the try block, whether parsing succeeded, failed with a logged JSONException
        // or matched no category.
        this.currentFunctionality = functionality;
    }

    /**
     * Each channel is drawn from 0 to 255 with a new Random. Color.rgb packs them into an ARGB int
     * with full alpha, the 0xFFFFFF mask drops the alpha byte, and %06X prints six uppercase hex
     * digits with leading zeros. Example: R=255, G=0, B=16 gives 0xFFFF0010, masked to 0xFF0010,
     * so "#FF0010". Colors differ between calls and runs.
     */
    public static String randomColor()
    {
        Random rand = new Random();

        int R = rand.nextInt(256);
        int G = rand.nextInt(256);
        int B = rand.nextInt(256);

        new Color();
        String hex = String.format("#%06X", (0xFFFFFF & Color.rgb(R, G, B)));

        return hex;
    }

    /**
     * On the first call the cache is filled from the recording header's field list: a "length"
     * given as String is parsed with Integer.valueOf, an Integer is taken directly, and any other
     * type stays -1. Lengths of zero or less are logged and left out, so a field with length "0"
     * makes this method return null for its name. A non-numeric length string throws
     * NumberFormatException, and a null header throws NullPointerException.
     */
    public Measure measureWithName(String mname, String fname, String munit, String mcolor)
    {
        if(this.measureValues == null){
            this.measureValues = new HashMap<String, Integer>();

            for (HashMap<String, Object> map: this.header.getDataStructure()) {

                String name = map.get("name").toString();
                int value = -1;
                if(map.get("length") instanceof java.lang.String){
                    value = Integer.valueOf((String) map.get("length"));
                }
                else if(map.get("length") instanceof java.lang.Integer){
                    value =  ((Integer) map.get("length"));
                }

                if(value <= 0) {
                    Log.e(this.getClass().getSimpleName(), "WATCH OUT!   length <= 0");
                } else {
                    this.measureValues.put(name, value);
                }
            }
        }

        Measure retVal = null;

        // Since only positive lengths enter the map, any cached name passes the non-zero test;
        // names the header lacks return null, which callers skip.
        if(measureValues.containsKey(mname)){
            if(measureValues.get(mname) != 0){
                retVal = new Measure(mname, fname, munit, mcolor);
            }
        }

        return retVal;
    }

    /**
     * Copies the non-null entries into a new list in their original order, leaving the input
     * unchanged; [a, null, b] gives [a, b].
     */
    public ArrayList<Measure> filterAllowedMeasures(ArrayList<Measure> measures)
    {
        ArrayList<Measure> retVal = new ArrayList<Measure>();

        for (Measure measure: measures) {
            if(measure != null) {
                retVal.add(measure);
            }
        }

        return retVal;
    }

    // Copies all[pos..current] into a new array of size lunghezza.
    private byte[] trova_valore(byte[] all, int pos, int current, int lunghezza){

        // The range must hold at most lunghezza bytes or the write runs past datatemp; a shorter
        // range leaves the trailing bytes zero. parseSnapshot passes exactly one record, so the
        // sizes match.
        byte[] datatemp = new byte[lunghezza];

        int index = 0;
        for (int ii=pos; ii<=current; ii++){
            datatemp[index] = all[ii];
            index++;
        }

        return datatemp;
    }

    public ModuleData getModuleData() {
        return moduleData;
    }

    public void setModuleData(ModuleData moduleData) {
        this.moduleData = moduleData;
    }

    public RecordingHeader getHeader() {
        return header;
    }

    /**
     * Replacing the header leaves in place the measureValues cache built from the earlier header.
     */
    public void setHeader(RecordingHeader header) {
        this.header = header;
    }

    public SnapshotHeader getSnapheader() {
        return this.snapheader;
    }

    public RecordingDataSource getDatablock() {
        return datablock;
    }

    public void setDatablock(RecordingDataSource datablock) {
        this.datablock = datablock;
    }

    public SnapshotWaveformDatasource getSnapshotwavedatablock() {
        return snapshotwavedatablock;
    }

    public SnapshotFourierDataSource getSnapshotfourierdatablock() {
        return snapshotfourierdatablock;
    }

    public SnapshotSteinmetzDataSource getSnapshotsteinmetzdatablock() {
        return snapshotsteinmetzdatablock;
    }

    public MultimeterDataSource getMultimeterdatablock() {
        return this.multimeterdatablock;
    }

    public void setMultimeterdatablock(MultimeterDataSource multimeterdatablock) {
        this.multimeterdatablock = multimeterdatablock;
    }

    public ArrayList<MeasureGroup> getArrGrandezze() {
        return arrGrandezze;
    }

    /**
     * Each parser except parseVerify, and the IV measure loader, replace this list with a new one,
     * dropping anything set here.
     */
    public void setArrGrandezze(ArrayList<MeasureGroup> arrGrandezze) {
        this.arrGrandezze = arrGrandezze;
    }

    public InrushHeader getInrushheader() {
        return inrushheader;
    }

    public void setInrushheader(InrushHeader inrushheader) {
        this.inrushheader = inrushheader;
    }

    public InrushDataSource getInrushdatablock() {
        return inrushdatablock;
    }

    public void setInrushdatablock(InrushDataSource inrushdatablock) {
        this.inrushdatablock = inrushdatablock;
    }

    /**
     * Delegates with the record's MetaProtocol; if the record has none, the overload's getJson
     * call throws NullPointerException, which its JSONException handler does not catch.
     */
    public static int indexDatastructures(ModuleData md, String search){
        return indexDatastructures(md.getMetaprotocol(), search);
    }

    /**
     * Scans the "datastructures" array in order and returns the first index whose "name" equals
     * the search string, so duplicates resolve to the earliest entry. A missing array, or an entry
     * without "name", raises JSONException, which is logged; then, as when nothing matches, -1 is
     * returned.
     */
    public static int indexDatastructures(MetaProtocol mp, String search) {

        try
        {
            JSONArray temp = mp.getJson().getJSONArray("datastructures");

            for (int i=0; i<temp.length(); i++){
                JSONObject object = temp.getJSONObject(i);
                Object str = object.get("name");

                if(str.equals(search)){
                    return i;
                }
            }
        }
        catch (JSONException e)
        {
            Log.e(ModuleConfigurator.class.getName(), Log.getStackTraceString(e));
        }
        return -1;
    }

    public ArrayList<AnomalyHeaderAndDatablock> getAnomalyHeaderAndDatablockList() {
        return anomalyHeaderAndDatablockList;
    }

    public void setAnomalyHeaderAndDatablockList(
            ArrayList<AnomalyHeaderAndDatablock> anomalyHeaderAndDatablockList) {
        this.anomalyHeaderAndDatablockList = anomalyHeaderAndDatablockList;
    }

    /**
     * Never returns null: a missing ModuleData, or a ModuleData without MetaProtocol, yields a
     * fresh MetaProtocol built from null, created again on each call and not stored.
     */
    public MetaProtocol getMetaProtocol(){

        MetaProtocol retVal;

        if(this.getModuleData() == null){
            retVal = new MetaProtocol(null);
        } else {

            MetaProtocol temp = this.getModuleData().getMetaprotocol();

            if(temp == null){
                temp = new MetaProtocol(null);
            }

            retVal = temp;
        }

        return retVal;
    }

    /**
     * Returns null when the feature is absent or when its keyName entry is missing or is not a
     * JSON object, since optJSONObject yields null in both cases.
     */
    private DataToken getDataToken(String featureName, String keyName){

        DataToken retVal = null;

        MetaProtocol metaprotocol = this.getMetaProtocol();

        JSONObject feature = metaprotocol.getFeature(featureName);

        if(feature != null) {

            JSONObject jsonObject = feature.optJSONObject(keyName);

            if(jsonObject != null) {
                retVal = new DataToken(jsonObject);
            }
        }

        return retVal;
    }

    /**
     * Reads the "configuration" object of the named feature; callers must handle a null result.
     */
    public DataToken getConfigurationToken(String featureName){
        DataToken retVal = getDataToken(featureName, "configuration");
        return retVal;
    }

    /**
     * Asks the MetaProtocol from getMetaProtocol, which is never null, so this works even without
     * module data.
     */
    public boolean isFunctionalityEnabled(String featureName){
        MetaProtocol metaprotocol = this.getMetaProtocol();
        return metaprotocol.isFunctionalityEnabled(featureName);
    }

    /**
     * @return the verifyTestCollection
     */
    public ArrayList<VerifyTestCollection> getVerifyTestCollection() {
        return verifyTestCollection;
    }

    /**
     * @param verifyTestCollection the verifyTestCollection to set
     */
    public void setVerifyTestCollection(ArrayList<VerifyTestCollection> verifyTestCollection) {

        // The list is passed to VerifyUtils.sortCollections and then kept as the same object, not
        // a copy.
        VerifyUtils.sortCollections(verifyTestCollection);

        this.verifyTestCollection = verifyTestCollection;
    }

    /**
     * Each composition block holds repeated test units, each an IV header followed by an IV_POINTS
     * block, and the matching datablock holds one precalculated block of 128 items per test.
     * Example: with a 100-byte header and 900-byte points, each unit is 1000 bytes, a 3000-byte
     * block holds three tests, and test 1 reads its header from byte 1000 and its points from byte
     * 1100. arrGrandezze is left empty; in this class only the IV measure loader fills it.
     */
    private void parseSolar(final ModuleData md) throws JSONException{

        // Get whole header structure description for one collection
        JSONArray headerStructureScheme = this.moduleData.getMetaprotocol().getDataStructure(
                ModuleConfigurator.DATASTRUCTURE_SOLAR_IVCURVEHEADER_KEY);

        // Get whole data blocks structure description for one test
        JSONArray dataStructureScheme = this.moduleData.getMetaprotocol().getDataStructure(
                ModuleConfigurator.DATASTRUCTURE_SOLAR_IVCURVE_POINTS);

        // Get whole structure for precalculated data describing module
        JSONArray preCalcStructureScheme = this.moduleData.getMetaprotocol().getDataStructure(
                ModuleConfigurator.DATASTRUCTURE_SOLAR_IV_PRECALCULATED_IVFITEM);

        // Create I-V meaures container
        this.arrGrandezze = new ArrayList<MeasureGroup>();

        // Clear IV collections container
        this.ivGenericCollections.clear();

        // Header data + one measure data
        int headerLength = Utils.schemeLenght(headerStructureScheme);
        int dataLength = Utils.schemeLenght(dataStructureScheme);
        // Each test owns 128 precalculated items, so test k's block starts at k times this length
        // in the datablock.
        int preCalcDataLength =  Utils.schemeLenght(preCalcStructureScheme) * 128;
        int iterationDataLength = headerLength + dataLength;

        // Iterate
        for (int i=0; i<this.moduleData.getHeaderDataArray().size(); i++) {
            NSData currentCompositionData = (NSData) this.moduleData.getHeaderDataArray().get(i);
            NSData currentDataBlockData = (NSData) this.moduleData.getDataBlockDataArray().get(i);

            // Integer division, so trailing bytes shorter than a full unit are ignored; a zero
            // unit length throws ArithmeticException, which initWithModuleData does not catch.
            int numberOfIterations = currentCompositionData.length()/iterationDataLength;

            // Each slice runs from the unit's offset to the end of the array and is then given to
            // dataWithBytes with headerLength, dataLength or preCalcDataLength as its length, so
            // each object receives only its own part. All tests of block i share media entry i.
            for(int currentIteration=0; currentIteration<numberOfIterations; currentIteration++){

                // From header data create IV header
                IVHeader ivHeader = new IVHeader(NSData.dataWithBytes(ArrayUtils.subarray(
                        currentCompositionData.getBytes(),
                        currentIteration * iterationDataLength,
                        currentCompositionData.length()), headerLength).getBytes(),
                        headerStructureScheme, res);

                // Create IV test collection
                IVCollection ivCollection = new IVCollection(
                        ivHeader,
                        NSData.dataWithBytes(ArrayUtils.subarray(
                                currentCompositionData.getBytes(),
                                currentIteration * iterationDataLength + headerLength,
                                currentCompositionData.length()), dataLength).getBytes(),
                        dataStructureScheme,
                        NSData.dataWithBytes(ArrayUtils.subarray(
                                currentDataBlockData.getBytes(),
                                currentIteration * preCalcDataLength ,
                                currentDataBlockData.length()), preCalcDataLength).getBytes(),
                        preCalcStructureScheme,
                        (ModuleData.VerifyMediaData) this.moduleData.getAssociatedMediaArray().get(i));

                ivGenericCollections.add(ivCollection);
            }
        }

        // After all collections exist, files in the record's cloud archive are matched to them.
        // Each non-directory entry whose lowercased extension is m4v, mp3, jpg or txt gets an
        // order number from its file name, and every collection whose header order equals it
        // receives the entry's bytes as video, audio, photo or comment.
        CloudItem compositeCloudData = this.moduleData.getCloudItem();
        if(compositeCloudData != null) {
            final ModuleConfigurator configurator = this;

            compositeCloudData.iterateAllFiles(context, new ZipUtils.FileEntryRunnable() {
                @Override
                public void run(CkZipEntry fileEntry) {
                    if(!fileEntry.get_IsDirectory()) {

                        CkString fName = new CkString();
                        fileEntry.get_FileName(fName);
                        String filename = fName.getString();

                        String extension = com.pelsavik.android.Utils.getFileExtension(filename).toLowerCase();

                        if(extension.equals("m4v") || extension.equals("mp3") |
                                extension.equals("jpg") || extension.equals("txt")) {
                            int order = com.pelsavik.android.Utils.getOrderFromMediaFilename(md, filename);

                            for (IVGenericCollection collection: configurator.ivGenericCollections) {

                                if(collection.getHeader().getOrder() == order) {

                                    if(extension.equals("m4v")) {
                                        collection.setHasVideo(true);
                                        collection.setVideoData(ZipUtils.readEntryData(fileEntry));
                                    } else if(extension.equals("mp3")){
                                        collection.setHasAudio(true);
                                        collection.setAudioData(ZipUtils.readEntryData(fileEntry));
                                    } else if(extension.equals("jpg")){
                                        collection.setHasPhoto(true);
                                        collection.setImgData(ZipUtils.readEntryData(fileEntry));
                                    } else if(extension.equals("txt")){
                                        collection.setHasComment(true);
                                        collection.setCommentData(ZipUtils.readEntryData(fileEntry));
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        // Sorting happens after the media pass, which finds collections by order number rather
        // than by position.
        IVUtils.sortCollections(this.ivGenericCollections);
    }

    /**
     * Builds a list of the distinct CloudItems in the mapping, then fills arrGrandezze through
     * loadIVMeasuresForComparisonInRightDrawer with the same three arguments.
     */
    public void loadIVMeasuresInRightDrawer(Collection<IVGenericCollection> collections,
            HashMap<IVGenericCollection, CloudItem> collectionToParentMapping, boolean isSTC) {

        ArrayList<CloudItem> cloudItems = new ArrayList<CloudItem>();
        for (CloudItem itemToAdd: collectionToParentMapping.values()) {
            if(!cloudItems.contains(itemToAdd)){
                cloudItems.add(itemToAdd);
            }
        }

        loadIVMeasuresForComparisonInRightDrawer(collections, collectionToParentMapping, isSTC);
    }

    /**
     * For each collection it adds current measures in amps and power measures in watts, labelled
     * with a localized name, the header order and the measurement time as dd/MM/yy HH:mm. With
     * isSTC a collection gives an stc entry only when its outcome ordinal is below 4, then a nom
     * entry built with an extra true argument, then an avg entry; without it, a plain entry and an
     * avg entry. So each collection adds two or three measures per group.
     */
    private void loadIVMeasuresForComparisonInRightDrawer(Collection<IVGenericCollection> collations,
            HashMap<IVGenericCollection, CloudItem> collectionToParentMapping, boolean isSTC){

        this.arrGrandezze = new ArrayList<MeasureGroup>();

        ArrayList<Measure> arrGrandezzeI = new ArrayList<Measure>();
        ArrayList<Measure> arrGrandezzeW = new ArrayList<Measure>();

        for (IVGenericCollection collection: collations) {

            // May be null when the mapping has no entry for this collection; the value is passed
            // to Measure as it is.
            CloudItem fromThisCloudItem = collectionToParentMapping.get(collection);

            int order = collection.getHeader().getOrder();

            if(isSTC) {

                // With isSTC every collection must be an IVCollection, since getOutcome is reached
                // through this cast; an IVCKCollection would throw ClassCastException.
                if(((IVCollection)collection).getOutcome().ordinal() < 4) {

                    String iMeasureName = String.format("%1$s (%2$d)\n%3$s",
                            res.getString(R.string.iv_stc_current_measure_name),
                            order,
                            DateUtils.formatDate(
                                    collection.getHeader().getMeasurementDate(),
                                    "dd/MM/yy HH:mm"));

                    Measure measure = new Measure(iMeasureName, "IV", "A", ModuleConfigurator.randomColor(),
                            order, fromThisCloudItem);
                    measure.setLabel(iMeasureName);
                    // The immutable label is a short form: order 5 gives "I5 stc" followed by a
                    // newline and the formatted time.
                    measure.setImmutableLabel(String.format("%1$s%2$d %3$s\n%4$s", "I", order, "stc",
                            DateUtils.formatDate(
                                    collection.getHeader().getMeasurementDate(),
                                    "dd/MM/yy HH:mm")));

                    arrGrandezzeI.add(measure);
                }

                String iMeasureName = String.format("%1$s (%2$d)\n%3$s",
                        res.getString(R.string.iv_nom_current_measure_name),
                        order,
                        DateUtils.formatDate(
                                collection.getHeader().getMeasurementDate(),
                                "dd/MM/yy HH:mm"));

                Measure measure = new Measure(iMeasureName, "IV", "A", ModuleConfigurator.randomColor(),
                        order, fromThisCloudItem, true);
                measure.setLabel(iMeasureName);
                measure.setImmutableLabel(String.format("%1$s%2$d %3$s\n%4$s", "I", order, "nom",
                        DateUtils.formatDate(
                                collection.getHeader().getMeasurementDate(),
                                "dd/MM/yy HH:mm")));

                arrGrandezzeI.add(measure);

            } else {

                String iMeasureName = String.format("%1$s (%2$d)\n%3$s",
                        res.getString(R.string.iv_current_measure_name),
                        order,
                        DateUtils.formatDate(
                                collection.getHeader().getMeasurementDate(),
                                "dd/MM/yy HH:mm"));

                Measure measure = new Measure(iMeasureName, "IV", "A", ModuleConfigurator.randomColor(),
                        order, fromThisCloudItem);
                measure.setLabel(iMeasureName);
                // Without STC the short form has no suffix and a lowercase prefix, as in "i5"
                // followed by the time.
                measure.setImmutableLabel(String.format("%1$s%2$d\n%3$s", "i", order,
                        DateUtils.formatDate(
                                collection.getHeader().getMeasurementDate(),
                                "dd/MM/yy HH:mm")));

                arrGrandezzeI.add(measure);
            }

            String iMeasureName = String.format("%1$s (%2$d)\n%3$s",
                    res.getString(R.string.iv_avg_current_measure_name),
                    order,
                    DateUtils.formatDate(
                            collection.getHeader().getMeasurementDate(),
                            "dd/MM/yy HH:mm"));

            Measure measure = new Measure(iMeasureName, "IV", "A", ModuleConfigurator.randomColor(),
                    order, fromThisCloudItem);

            measure.setLabel(iMeasureName);

            measure.setImmutableLabel(String.format("%1$s%2$d %3$s\n%4$s", "I", order, "avg",
                    DateUtils.formatDate(
                            collection.getHeader().getMeasurementDate(),
                            "dd/MM/yy HH:mm")));

            arrGrandezzeI.add(measure);

            // Power entries follow the same pattern as the current entries above, with P prefixes
            // in their short labels.
            if(isSTC){

                //PMAX- 1
                if(((IVCollection)collection).getOutcome().ordinal() < 4) {
                    String wMeasureName = String.format("%1$s (%2$d)\n%3$s",
                            res.getString(R.string.iv_stc_power_measure_name),
                            order,
                            DateUtils.formatDate(
                                    collection.getHeader().getMeasurementDate(),
                                    "dd/MM/yy HH:mm"));

                    Measure measure1 = new Measure(wMeasureName, "POTENZA", "W",
                            ModuleConfigurator.randomColor(), order, fromThisCloudItem);
                    measure1.setLabel(wMeasureName);
                    measure1.setImmutableLabel(String.format("%1$s%2$d %3$s\n%4$s", "P", order, "stc",
                            DateUtils.formatDate(
                                    collection.getHeader().getMeasurementDate(),
                                    "dd/MM/yy HH:mm")));

                    arrGrandezzeW.add(measure1);
                }

                //PNOM- 1
                String wMeasureName = String.format("%1$s (%2$d)\n%3$s",
                        res.getString(R.string.iv_nom_power_measure_name),
                        order,
                        DateUtils.formatDate(
                                collection.getHeader().getMeasurementDate(),
                                "dd/MM/yy HH:mm"));

                Measure measure1 = new Measure(wMeasureName, "POTENZA", "W",
                        ModuleConfigurator.randomColor(), order, fromThisCloudItem, true);
                measure1.setLabel(wMeasureName);
                measure1.setImmutableLabel(String.format("%1$s%2$d %3$s\n%4$s", "P", order, "nom",
                        DateUtils.formatDate(
                                collection.getHeader().getMeasurementDate(),
                                "dd/MM/yy HH:mm")));

                arrGrandezzeW.add(measure1);

            } else {
                //PMAX- 2
                String wMeasureName = String.format("%1$s (%2$d)\n%3$s",
                        res.getString(R.string.iv_power_measure_name),
                        order,
                        DateUtils.formatDate(
                                collection.getHeader().getMeasurementDate(),
                                "dd/MM/yy HH:mm"));

                Measure measure1 = new Measure(wMeasureName, "POTENZA", "W",
                        ModuleConfigurator.randomColor(), order, fromThisCloudItem);
                measure1.setLabel(wMeasureName);
                measure1.setImmutableLabel(String.format("%1$s%2$d\n%3$s", "P", order,
                        DateUtils.formatDate(
                                collection.getHeader().getMeasurementDate(),
                                "dd/MM/yy HH:mm")));

                arrGrandezzeW.add(measure1);
            }

            //PMAX- 3
            String wMeasureName = String.format("%1$s (%2$d)\n%3$s",
                    res.getString(R.string.iv_avg_power_measure_name),
                    order,
                    DateUtils.formatDate(
                            collection.getHeader().getMeasurementDate(),
                            "dd/MM/yy HH:mm"));

            Measure measure1 = new Measure(wMeasureName, "POTENZA", "W",
                    ModuleConfigurator.randomColor(), order, fromThisCloudItem);
            measure1.setLabel(wMeasureName);
            measure1.setImmutableLabel(String.format("%1$s%2$d %3$s\n%4$s", "P", order, "avg",
                    DateUtils.formatDate(
                            collection.getHeader().getMeasurementDate(),
                            "dd/MM/yy HH:mm")));

            arrGrandezzeW.add(measure1);
        }

        // Both lists are sorted by name, so the final order follows Measure.COMPARE_BY_NAME and
        // not the order of the collections.
        Collections.sort(arrGrandezzeI, Measure.COMPARE_BY_NAME);
        Collections.sort(arrGrandezzeW, Measure.COMPARE_BY_NAME);

        // Exactly two groups result, even for an empty collection argument, in which case both
        // hold no measures.
        this.arrGrandezze.add(new MeasureGroup("iv", "IV", arrGrandezzeI));
        this.arrGrandezze.add(new MeasureGroup("POTENZA", "POTENZA", arrGrandezzeW));
    }

    /**
     * Each header entry pairs with the datablock and media entries at the same index, giving one
     * IVCKCollection per header with no splitting into units; media are then attached by order
     * number and the list is sorted, as in parseSolar. arrGrandezze is left as a new empty list.
     */
    private void parseSolarIVCK(final ModuleData md) throws JSONException{

        // Get whole header structure description for one collection
        JSONArray headerStructureScheme = this.moduleData.getMetaprotocol().getDataStructure(
                ModuleConfigurator.DATASTRUCTURE_SOLAR_IVCURVEHEADER_KEY);

        // Get CK data structure description
        JSONArray dataStructureScheme = this.moduleData.getMetaprotocol().getDataStructure(
                ModuleConfigurator.DATASTRUCTURE_SOLAR_IVCKDATA);

        // Clear IV collections container
        this.ivGenericCollections.clear();

        // Create I-V meaures container
        this.arrGrandezze = new ArrayList<MeasureGroup>();

        // Iterate
        for (int i=0; i<this.moduleData.getHeaderDataArray().size(); i++) {

            NSData currentHeaderData = (NSData) this.moduleData.getHeaderDataArray().get(i);
            NSData currentDataBlock = (NSData) this.moduleData.getDataBlockDataArray().get(i);

            // From header data create IV header
            IVHeader ivHeader = new IVHeader(currentHeaderData.getBytes(),
                    headerStructureScheme, res);

            // Create IV collection for CK Test (same container of IV test)
            IVCKCollection ivckCollection = new IVCKCollection(ivHeader,
                    currentDataBlock.getBytes(),
                    dataStructureScheme,
                    (ModuleData.VerifyMediaData) this.moduleData.getAssociatedMediaArray().get(i));

            ivGenericCollections.add(ivckCollection);
        }

        CloudItem compositeCloudData = this.moduleData.getCloudItem();
        if(compositeCloudData != null) {
            final ModuleConfigurator configurator = this;

            compositeCloudData.iterateAllFiles(context, new ZipUtils.FileEntryRunnable() {
                @Override
                public void run(CkZipEntry fileEntry) {
                    if(!fileEntry.get_IsDirectory()) {

                        CkString fName = new CkString();
                        fileEntry.get_FileName(fName);
                        String filename = fName.getString();

                        String extension = com.pelsavik.android.Utils.getFileExtension(filename).toLowerCase();

                        if(extension.equals("m4v") || extension.equals("mp3") |
                                extension.equals("jpg") || extension.equals("txt")) {
                            int order = com.pelsavik.android.Utils.getOrderFromMediaFilename(md, filename);

                            for (IVGenericCollection collection: configurator.ivGenericCollections) {

                                if(collection.getHeader().getOrder() == order) {

                                    if(extension.equals("m4v")) {
                                        collection.setHasVideo(true);
                                        collection.setVideoData(ZipUtils.readEntryData(fileEntry));
                                    } else if(extension.equals("mp3")){
                                        collection.setHasAudio(true);
                                        collection.setAudioData(ZipUtils.readEntryData(fileEntry));
                                    } else if(extension.equals("jpg")){
                                        collection.setHasPhoto(true);
                                        collection.setImgData(ZipUtils.readEntryData(fileEntry));
                                    } else if(extension.equals("txt")){
                                        collection.setHasComment(true);
                                        collection.setCommentData(ZipUtils.readEntryData(fileEntry));
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }

        IVUtils.sortCollections(this.ivGenericCollections);
    }
}
