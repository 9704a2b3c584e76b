/*
 * Turns a list of parsed header tokens into a recording description: instrument identity,
 * calibration, start and programmed times, clamp and electrical-system settings, anomaly limits,
 * integration period, and an ordered list of the measures stored for the recording. All of the
 * work happens once, in the constructor, which reads tokens by ID with tokenByID or by dotted path
 * with tokenForPath, both inherited from GenericHeader, and keeps the token list for later. The
 * electrical system type string is resolved before the measure list is built, because it selects
 * the Phase, and the Phase decides how many per-phase harmonic entries are added and whether a
 * neutral harmonic block follows. Each measure entry is a map with a "name" and a "length", where
 * the length drops to 0 when the header's selection token for that measure is zero or absent. The
 * other public methods are accessors, one setter, and a helper that renders the integration period
 * as text.
 */
package it.sellevan.app.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

/**
 * Every field is filled in by the constructor, and apart from setLimitPercentHigh no method of
 * this class changes one afterwards.
 */
public class RecordingHeader extends GenericHeader
{
	private String constructor;
	private String instrumentName;
	private String serialNumber;
	private String firmwareVersion;
	private int memorySize;
	
	private String recordingLabel;
	
	/**
	 * Both programmed dates are built from their tokens whether or not the matching manual-mode
	 * flag below is set.
	 */
	private Date programmedStartDate;
	private Date programmedStopDate;
	/**
	 * True when the raw programmed year holds the manual-mode value the constructor checks for,
	 * which depends on the instrument name.
	 */
	private boolean manualStartMode;
	private boolean manualEndMode;
	
	/**
	 * True for any positive value of the header flag token, not only 1.
	 */
	private boolean anomaliesRecordingEnabled;
	private int vreference;
	/**
	 * Both limits are taken as stored in the header; setLimitPercentHigh can later replace the
	 * high one.
	 */
	private int limitPercentLow;
	private int limitPercentHigh;
	
	private int numAnomaliesOccurred;
	
	/**
	 * Read by getIntegrationPeriodStr as a number of seconds.
	 */
	private int integrationPeriod;
	private int integrationPeriodsNumber;

    private int datatype;

	
	/**
	 * Ordered list of maps, each with a "name" key and a "length" key, built by the constructor.
	 * The position of an entry depends on every block appended before it, so adding or moving a
	 * block shifts all later entries.
	 */
	private ArrayList<HashMap<String, Object>> dataStructure;
	
	/**
	 * Chosen by Phase.decidePhase from systype; it sets the phase count for the harmonic loops and
	 * whether the neutral harmonic block is considered.
	 */
	private Phase phaseSelected;

    private int tvratio;
    private CLAMPSTYPE clamps;
    private int clampFullScale;
    /**
     * Falls back to CLAMPS_STANDARD when the header has no neutral clamp token, while the neutral
     * full scale just stays 0 when its token is missing.
     */
    private CLAMPSTYPE clampsNeutral;
    private int clampNeutralFullScale;

	/**
	 * Either the whole systype string from the header or a single trimmed '|'-separated part of
	 * it, as chosen in the constructor.
	 */
	private String systype;
	private Date recordingDateBegin;
	
	private int recordingIndex;
    private int periodsAutonomy;
	
	/**
	 * Stays 0 both when the header says "dc" and when the frequency token carries no value.
	 */
	private int frequency;

	private Date lastCalibrationDate;
	private int measuringUnitAux1;
	
	/**
	 * Computes every field eagerly. Lookups not guarded by a null check below are dereferenced
	 * directly, so a null result from any of them throws NullPointerException out of the
	 * constructor instead of leaving that field unset.
	 */
	public RecordingHeader(ArrayList<DataToken> parsedheader)
	{
		initWithParsedHeader(parsedheader);
	}
	
	private void initWithParsedHeader(ArrayList<DataToken> parsedheader)
	{
		// Assigned before anything else because every tokenByID call below reads the list from
		// this field.
		this.parsedHeader = parsedheader;

		this.datatype = tokenByID("datatype", this.parsedHeader).getIntValue();

		this.constructor = tokenByID("instrumentconstructor", this.parsedHeader).getString();
		this.instrumentName = tokenByID("instrumentname", this.parsedHeader).getString();
		this.serialNumber = tokenByID("instrumentserial", this.parsedHeader).getString();
		this.firmwareVersion = tokenByID("instrumentfirmware", this.parsedHeader).getString();
		this.memorySize = tokenByID("memorysize", this.parsedHeader).getIntValue();

        this.measuringUnitAux1 = tokenByID("measuringunitaux1", this.parsedHeader).getIntValue();

        // Header years are offsets from 2000 and months are passed one lower: the year argument is
        // 2000 plus the raw value, and a raw month of 1 goes in as 0.
        this.lastCalibrationDate = com.pelsavik.android.Utils.buildDate(
                (this.tokenForPath("lastcalibration.year").getIntValue()+2000),
                this.tokenForPath("lastcalibration.month").getIntValue()-1,
                this.tokenForPath("lastcalibration.day").getIntValue()
        );

        // When the extra token is present its value indexes into the systype string split on '|'.
        // For the string "A | B" and a value of 1 the split gives "A " and " B", and trimming
        // leaves "B". An index past the last part throws ArrayIndexOutOfBoundsException.
        if (tokenByID("electricalsystemtype_additional", this.parsedHeader)!=null) {
            Log.e(getClass().getSimpleName(), "Additional ELECTRICSYSTEMTYPE con valore: " + tokenByID("electricalsystemtype_additional", this.parsedHeader).getIntValue());
            this.systype = this.tokenForPath("electricalsystemtype.systype").getString().split("\\|")[tokenByID("electricalsystemtype_additional", this.parsedHeader).getIntValue()].trim();
        }
        else {
            // Without the extra token the string is kept whole and untrimmed.
            this.systype = this.tokenForPath("electricalsystemtype.systype").getString();
        }

		Log.e(this.getClass().getSimpleName(), "systype: "+this.systype);
		
		// The phase clamp token is read without a null check, unlike the neutral clamp token
		// below, so it is expected in every header.
		DataToken clampToken = this.tokenForPath("electricalsystemtype.clamp");
		this.clamps = CLAMPSTYPE.decideClamps(clampToken.getString());
        this.clampFullScale = tokenByID("currentfullscale", this.parsedHeader).getIntValue();

        tokenByID("neutralclamptype", this.parsedHeader);
        // A present neutral clamp token goes through the same decideClamps mapping as the phase
        // clamps.
        if (tokenByID("neutralclamptype", this.parsedHeader)!=null) {
            this.clampsNeutral = CLAMPSTYPE.decideClamps(tokenByID("neutralclamptype", this.parsedHeader).getString());
        }
        else this.clampsNeutral = CLAMPSTYPE.CLAMPS_STANDARD;

        // Looked up once and reused, and only read when present; otherwise clampNeutralFullScale
        // keeps its default of 0.
        DataToken neutralFSToken = tokenByID("neutralfs", this.parsedHeader);
        if (neutralFSToken!=null) this.clampNeutralFullScale = neutralFSToken.getIntValue();

		this.tvratio = tokenByID("tvratio", this.parsedHeader).getIntValue();
		
		// Handles a value stored either as a number or as text. An Integer is used as it is; the
		// string "dc" in any case gives 0; any other string is parsed, so "50" gives 50 and
		// non-numeric text throws NumberFormatException. A null value skips the block and leaves
		// frequency at 0.
		if (tokenByID("systemfrequency", this.parsedHeader).getValue()!=null) {
			if (tokenByID("systemfrequency", this.parsedHeader).getValue() instanceof Integer) {
				this.frequency = tokenByID("systemfrequency", this.parsedHeader).getIntValue();	
			}
			else if (tokenByID("systemfrequency", this.parsedHeader).getValue() instanceof String) {
				if (tokenByID("systemfrequency", this.parsedHeader).getString().equalsIgnoreCase("dc")) {
					this.frequency = 0;
				}
				else this.frequency = Integer.valueOf(tokenByID("systemfrequency", this.parsedHeader).getString());
			}	
		}
		
		Log.e(getClass().getSimpleName(), "systemfrequency: "+frequency);

        // Same year and month conversion as the calibration date, with hour and minute added.
        this.recordingDateBegin = com.pelsavik.android.Utils.buildDate(
                (this.tokenForPath("startofrecording.year").getIntValue()+2000),
                this.tokenForPath("startofrecording.month").getIntValue()-1,
                this.tokenForPath("startofrecording.day").getIntValue(),
                this.tokenForPath("startofrecording.hour").getIntValue(),
                this.tokenForPath("startofrecording.minute").getIntValue()
        );

		// Uses the field set from the instrumentname token, trimmed so padding in the header does
		// not break the name match below.
		String instrumentName = getInstrumentName().trim();
		// Three instrument names mark manual start or stop with a raw year of 0, and every other
		// instrument uses a raw year of 100. Only the year token decides the flag; month, day and
		// time are not looked at.
		if (instrumentName.equals("HT9022") || instrumentName.equals("AK2303") || instrumentName.equals("AKIP-2303")) {
            if (this.tokenForPath("programmedstart.year").getIntValue()==0) {
                this.manualStartMode = true;
            }
            else this.manualStartMode = false;

            if (this.tokenForPath("programmedstop.year").getIntValue()==0) {
                this.manualEndMode = true;
            }
            else this.manualEndMode = false;
        }
        else {
            // Exactly 100 is required; any other raw year, including 0, counts as a programmed
            // time for these instruments.
            if (this.tokenForPath("programmedstart.year").getIntValue()==100) {
                this.manualStartMode = true;
            }
            else this.manualStartMode = false;

            if (this.tokenForPath("programmedstop.year").getIntValue()==100) {
                this.manualEndMode = true;
            }
            else this.manualEndMode = false;
        }

		// Built whatever the manual flags are, so in manual mode the year is still 2000 plus the
		// raw marker value and the remaining fields are used as stored.
		this.programmedStartDate = com.pelsavik.android.Utils.buildDate(
				(this.tokenForPath("programmedstart.year").getIntValue()+2000),
				this.tokenForPath("programmedstart.month").getIntValue()-1,
				this.tokenForPath("programmedstart.day").getIntValue(),
				this.tokenForPath("programmedstart.hour").getIntValue(),
				this.tokenForPath("programmedstart.minute").getIntValue()
		);
		
		this.programmedStopDate = com.pelsavik.android.Utils.buildDate(
				(this.tokenForPath("programmedstop.year").getIntValue()+2000),
				this.tokenForPath("programmedstop.month").getIntValue()-1,
				this.tokenForPath("programmedstop.day").getIntValue(),
				this.tokenForPath("programmedstop.hour").getIntValue(),
				this.tokenForPath("programmedstop.minute").getIntValue()
		);

        this.periodsAutonomy = tokenByID("periodsautonomy", this.parsedHeader).getIntValue();

		// Any positive flag value enables anomaly recording; zero or a negative value disables it.
		this.anomaliesRecordingEnabled = tokenByID("flag_anomaliesrecordingenabled", this.parsedHeader).getIntValue()>0;
		this.recordingLabel = tokenByID("recordinglabel", this.parsedHeader).getString();
		this.vreference = tokenByID("vreference", this.parsedHeader).getIntValue();
		this.limitPercentLow = tokenByID("lowlimitpercent", this.parsedHeader).getIntValue();
		this.limitPercentHigh = tokenByID("highlimitpercent", this.parsedHeader).getIntValue();
		this.numAnomaliesOccurred = tokenByID("numberofanomalies", this.parsedHeader).getIntValue();
		
		this.integrationPeriod = tokenByID("integrationperiods", this.parsedHeader).getIntValue();
		// Read as stored; nothing here checks it against integrationPeriod or memorySize.
		this.integrationPeriodsNumber = tokenByID("numberofiprecorded", this.parsedHeader).getIntValue();
		
		// Has to follow the systype assignment above, since decidePhase reads that field; the
		// Phase chosen here drives both NUMEROFASI and the neutral-harmonics check near the end.
		this.phaseSelected = Phase.decidePhase(this.systype);
		Log.e(this.getClass().getSimpleName(), "phaseSelected: "+phaseSelected.toValue());
		
		// Bounds both per-phase harmonic loops below; a value of 0 would leave them without
		// entries.
		int NUMEROFASI = Utils.numberOfPhasesForElectricalSystemType(this.phaseSelected);
		
		// A new list is created on each construction. With three phases, no cogen flag and no
		// neutral block the list ends with 443 entries: 129 fixed, 6 unbalance, 2 × 51 × 3
		// harmonic and 2 battery entries.
		this.dataStructure = new ArrayList<HashMap<String, Object>>();

        // Read before the list is built; when positive, 96 extra entries are inserted after the
        // fixed block and before the unbalance entries, shifting everything after them.
        Boolean flagCoGen = this.tokenForPath("channels.selezpar6.flag_cogen").getIntValue() > 0;

		// Each call looks up the token at the full path and names the entry after the third path
		// segment, here "V1 avg". The length is 3 when that token is positive and 0 otherwise, so
		// a deselected measure keeps its place in the list with zero length.
		dataStructure.add(measureWithPath("channels.selezpar0.V1 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V1 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V1 min", 3));
		
		dataStructure.add(measureWithPath("channels.selezpar0.V2 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V2 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V2 min", 3));

		dataStructure.add(measureWithPath("channels.selezpar0.V3 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V3 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V3 min", 3));
		
		dataStructure.add(measureWithPath("channels.selezpar0.V12 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V12 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V12 min", 3));

		dataStructure.add(measureWithPath("channels.selezpar0.V23 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V23 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V23 min", 3));
		
		dataStructure.add(measureWithPath("channels.selezpar0.V31 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V31 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.V31 min", 3));
		
		dataStructure.add(measureWithPath("channels.selezpar0.freq avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.freq max", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.freq min", 3));
		
		dataStructure.add(measureWithPath("channels.selezpar0.In avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.In max", 3));
		dataStructure.add(measureWithPath("channels.selezpar0.In min", 3));
		
		// Same pattern; only the middle path segment changes to select another token group, and it
		// never appears in the entry name.
		dataStructure.add(measureWithPath("channels.selezpar1.I1 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.I1 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.I1 min", 3));
		
		dataStructure.add(measureWithPath("channels.selezpar1.I2 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.I2 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.I2 min", 3));
		
		dataStructure.add(measureWithPath("channels.selezpar1.I3 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.I3 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.I3 min", 3));
		
		dataStructure.add(measureWithPath("channels.selezpar1.Pt avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.Pt max", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.Pt min", 3));

		dataStructure.add(measureWithPath("channels.selezpar1.P1 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.P1 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.P1 min", 3));

		dataStructure.add(measureWithPath("channels.selezpar1.P2 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.P2 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.P2 min", 3));

		dataStructure.add(measureWithPath("channels.selezpar1.P3 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.P3 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.P3 min", 3));

		dataStructure.add(measureWithPath("channels.selezpar1.Qti avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.Qti max", 3));
		dataStructure.add(measureWithPath("channels.selezpar1.Qti min", 3));

		dataStructure.add(measureWithPath("channels.selezpar2.Q1i avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q1i max", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q1i min", 3));

		dataStructure.add(measureWithPath("channels.selezpar2.Q2i avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q2i max", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q2i min", 3));

		dataStructure.add(measureWithPath("channels.selezpar2.Q3i avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q3i max", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q3i min", 3));

		dataStructure.add(measureWithPath("channels.selezpar2.Qtc avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Qtc max", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Qtc min", 3));

		dataStructure.add(measureWithPath("channels.selezpar2.Q1c avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q1c max", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q1c min", 3));

		dataStructure.add(measureWithPath("channels.selezpar2.Q2c avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q2c max", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q2c min", 3));

		dataStructure.add(measureWithPath("channels.selezpar2.Q3c avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q3c max", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.Q3c min", 3));

		dataStructure.add(measureWithPath("channels.selezpar2.St avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.St max", 3));
		dataStructure.add(measureWithPath("channels.selezpar2.St min", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.S1 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.S1 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.S1 min", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.S2 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.S2 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.S2 min", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.S3 avg", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.S3 max", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.S3 min", 3));

		// Parenthesised suffixes are part of the name, so "Pft avg(i)" and "Pft avg(c)" are
		// separate entries backed by separate tokens.
		dataStructure.add(measureWithPath("channels.selezpar3.Pft avg(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pft max(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pft min(i)", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.Pft avg(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pft max(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pft min(c)", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.Pf1 avg(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf1 max(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf1 min(i)", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.Pf1 avg(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf1 max(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf1 min(c)", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.Pf2 avg(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf2 max(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf2 min(i)", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.Pf2 avg(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf2 max(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf2 min(c)", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.Pf3 avg(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf3 max(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf3 min(i)", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.Pf3 avg(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf3 max(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.Pf3 min(c)", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.dpft avg(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.dpft max(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.dpft min(i)", 3));

		dataStructure.add(measureWithPath("channels.selezpar3.dpft avg(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.dpft max(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar3.dpft min(c)", 3));

		dataStructure.add(measureWithPath("channels.selezpar4.dpf1 avg(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf1 max(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf1 min(i)", 3));

		dataStructure.add(measureWithPath("channels.selezpar4.dpf1 avg(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf1 max(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf1 min(c)", 3));

		dataStructure.add(measureWithPath("channels.selezpar4.dpf2 avg(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf2 max(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf2 min(i)", 3));

		dataStructure.add(measureWithPath("channels.selezpar4.dpf2 avg(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf2 max(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf2 min(c)", 3));

		dataStructure.add(measureWithPath("channels.selezpar4.dpf3 avg(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf3 max(i)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf3 min(i)", 3));

		dataStructure.add(measureWithPath("channels.selezpar4.dpf3 avg(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf3 max(c)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.dpf3 min(c)", 3));
		
		// Every measure in this block repeats a fixed-block measure from selezpar1 onwards, in the
		// same order, with '-' after the statistic, such as "Pt avg-" or "Pft avg-(i)", and each
		// reads its own token.
		if (flagCoGen) {
			dataStructure.add(measureWithPath("channels.selezpar1.Pt avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar1.Pt max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar1.Pt min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar1.P1 avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar1.P1 max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar1.P1 min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar1.P2 avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar1.P2 max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar1.P2 min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar1.P3 avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar1.P3 max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar1.P3 min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar1.Qti avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar1.Qti max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar1.Qti min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar2.Q1i avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q1i max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q1i min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar2.Q2i avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q2i max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q2i min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar2.Q3i avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q3i max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q3i min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar2.Qtc avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Qtc max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Qtc min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar2.Q1c avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q1c max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q1c min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar2.Q2c avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q2c max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q2c min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar2.Q3c avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q3c max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.Q3c min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar2.St avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.St max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar2.St min-", 3));
			
			dataStructure.add(measureWithPath("channels.selezpar3.S1 avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.S1 max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.S1 min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.S2 avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.S2 max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.S2 min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.S3 avg-", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.S3 max-", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.S3 min-", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.Pft avg-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pft max-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pft min-(i)", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.Pft avg-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pft max-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pft min-(c)", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.Pf1 avg-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf1 max-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf1 min-(i)", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.Pf1 avg-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf1 max-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf1 min-(c)", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.Pf2 avg-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf2 max-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf2 min-(i)", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.Pf2 avg-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf2 max-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf2 min-(c)", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.Pf3 avg-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf3 max-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf3 min-(i)", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.Pf3 avg-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf3 max-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.Pf3 min-(c)", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.dpft avg-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.dpft max-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.dpft min-(i)", 3));

			dataStructure.add(measureWithPath("channels.selezpar3.dpft avg-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.dpft max-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar3.dpft min-(c)", 3));

			dataStructure.add(measureWithPath("channels.selezpar4.dpf1 avg-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf1 max-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf1 min-(i)", 3));

			dataStructure.add(measureWithPath("channels.selezpar4.dpf1 avg-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf1 max-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf1 min-(c)", 3));

			dataStructure.add(measureWithPath("channels.selezpar4.dpf2 avg-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf2 max-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf2 min-(i)", 3));

			dataStructure.add(measureWithPath("channels.selezpar4.dpf2 avg-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf2 max-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf2 min-(c)", 3));

			dataStructure.add(measureWithPath("channels.selezpar4.dpf3 avg-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf3 max-(i)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf3 min-(i)", 3));

			dataStructure.add(measureWithPath("channels.selezpar4.dpf3 avg-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf3 max-(c)", 3));
			dataStructure.add(measureWithPath("channels.selezpar4.dpf3 min-(c)", 3));
		}

		// Appended whatever the cogen flag is; the names keep the "flag_unbalance" prefix, for
		// example "flag_unbalance avg-(u2)".
		dataStructure.add(measureWithPath("channels.selezpar4.flag_unbalance avg-(u2)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.flag_unbalance max-(u2)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.flag_unbalance min-(u2)", 3));
		
		dataStructure.add(measureWithPath("channels.selezpar4.flag_unbalance avg-(u0)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.flag_unbalance max-(u0)", 3));
		dataStructure.add(measureWithPath("channels.selezpar4.flag_unbalance min-(u0)", 3));

		// Voltage harmonics are grouped by phase, so all 51 entries of phase 1 (thdV, dcV, har01V
		// to har49V) come before phase 2. The %d adds the phase to the name, giving "thdV 1", and
		// the token group advances every eight names.
		for (int i=1; i<=NUMEROFASI; i++) 
		{
			dataStructure.add(measureWithPath(String.format("channels.selezpar7.thdV %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar7.dcV %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar7.har01V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar7.har02V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar7.har03V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar7.har04V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar7.har05V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar7.har06V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar8.har07V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar8.har08V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar8.har09V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar8.har10V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar8.har11V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar8.har12V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar8.har13V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar8.har14V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar9.har15V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar9.har16V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar9.har17V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar9.har18V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar9.har19V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar9.har20V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar9.har21V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar9.har22V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar10.har23V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar10.har24V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar10.har25V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar10.har26V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar10.har27V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar10.har28V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar10.har29V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar10.har30V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar11.har31V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar11.har32V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar11.har33V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar11.har34V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar11.har35V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar11.har36V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar11.har37V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar11.har38V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar12.har39V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar12.har40V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar12.har41V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar12.har42V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar12.har43V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar12.har44V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar12.har45V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar12.har46V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar13.har47V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar13.har48V %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar13.har49V %d", i), 3));
		}
		
		// Current harmonics follow all voltage harmonics, in the same per-phase order with 51
		// entries per phase, so the current block starts 51 × NUMEROFASI entries after the voltage
		// block begins.
		for (int i=1; i<=NUMEROFASI; i++) 
		{
			dataStructure.add(measureWithPath(String.format("channels.selezpar14.thdI %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar14.dcI %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar14.har01I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar14.har02I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar14.har03I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar14.har04I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar14.har05I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar14.har06I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar15.har07I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar15.har08I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar15.har09I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar15.har10I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar15.har11I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar15.har12I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar15.har13I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar15.har14I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar16.har15I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar16.har16I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar16.har17I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar16.har18I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar16.har19I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar16.har20I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar16.har21I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar16.har22I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar17.har23I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar17.har24I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar17.har25I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar17.har26I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar17.har27I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar17.har28I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar17.har29I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar17.har30I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar18.har31I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar18.har32I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar18.har33I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar18.har34I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar18.har35I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar18.har36I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar18.har37I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar18.har38I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar19.har39I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar19.har40I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar19.har41I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar19.har42I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar19.har43I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar19.har44I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar19.har45I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar19.har46I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar20.har47I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar20.har48I %d", i), 3));
			dataStructure.add(measureWithPath(String.format("channels.selezpar20.har49I %d", i), 3));
		}
		
		// The neutral block needs two things: the Phase must allow neutral harmonics, and the
		// neutral current average must be selected.
		if (Utils.hasNeutralHarmonics(phaseSelected)) {
			// Builds an entry for "In avg" only to read its length, which is 3 exactly when that
			// token is positive; the cast works because measureWithPath always stores an Integer.
			if ((Integer)measureWithPath("channels.selezpar0.In avg", 3).get("length")>0) {
				
				// These entries skip the token lookup and store the String "3" as their length,
				// not an Integer as measureWithPath does, so code reading "length" meets both
				// types.
				dataStructure.add((createMapForDataStructure("thdIn", "3")));
				dataStructure.add((createMapForDataStructure("dcIn", "3")));
				dataStructure.add((createMapForDataStructure("har01In", "3")));
				dataStructure.add((createMapForDataStructure("har02In", "3")));
				dataStructure.add((createMapForDataStructure("har03In", "3")));
				dataStructure.add((createMapForDataStructure("har04In", "3")));
				dataStructure.add((createMapForDataStructure("har05In", "3")));
				dataStructure.add((createMapForDataStructure("har06In", "3")));
				dataStructure.add((createMapForDataStructure("har07In", "3")));
				dataStructure.add((createMapForDataStructure("har08In", "3")));
				dataStructure.add((createMapForDataStructure("har09In", "3")));
				dataStructure.add((createMapForDataStructure("har10In", "3")));
				dataStructure.add((createMapForDataStructure("har11In", "3")));
				dataStructure.add((createMapForDataStructure("har12In", "3")));
				dataStructure.add((createMapForDataStructure("har13In", "3")));
				dataStructure.add((createMapForDataStructure("har14In", "3")));
				dataStructure.add((createMapForDataStructure("har15In", "3")));
				dataStructure.add((createMapForDataStructure("har16In", "3")));
				dataStructure.add((createMapForDataStructure("har17In", "3")));
				dataStructure.add((createMapForDataStructure("har18In", "3")));
				dataStructure.add((createMapForDataStructure("har19In", "3")));
				dataStructure.add((createMapForDataStructure("har20In", "3")));
				dataStructure.add((createMapForDataStructure("har21In", "3")));
				dataStructure.add((createMapForDataStructure("har22In", "3")));
				dataStructure.add((createMapForDataStructure("har23In", "3")));
				dataStructure.add((createMapForDataStructure("har24In", "3")));
				dataStructure.add((createMapForDataStructure("har25In", "3")));
				dataStructure.add((createMapForDataStructure("har26In", "3")));
				dataStructure.add((createMapForDataStructure("har27In", "3")));
				dataStructure.add((createMapForDataStructure("har28In", "3")));
				dataStructure.add((createMapForDataStructure("har29In", "3")));
				dataStructure.add((createMapForDataStructure("har30In", "3")));
				dataStructure.add((createMapForDataStructure("har31In", "3")));
				dataStructure.add((createMapForDataStructure("har32In", "3")));
				dataStructure.add((createMapForDataStructure("har33In", "3")));
				dataStructure.add((createMapForDataStructure("har34In", "3")));
				dataStructure.add((createMapForDataStructure("har35In", "3")));
				dataStructure.add((createMapForDataStructure("har36In", "3")));
				dataStructure.add((createMapForDataStructure("har37In", "3")));
				dataStructure.add((createMapForDataStructure("har38In", "3")));
				dataStructure.add((createMapForDataStructure("har39In", "3")));
				dataStructure.add((createMapForDataStructure("har40In", "3")));
				dataStructure.add((createMapForDataStructure("har41In", "3")));
				dataStructure.add((createMapForDataStructure("har42In", "3")));
				dataStructure.add((createMapForDataStructure("har43In", "3")));
				dataStructure.add((createMapForDataStructure("har44In", "3")));
				dataStructure.add((createMapForDataStructure("har45In", "3")));
				dataStructure.add((createMapForDataStructure("har46In", "3")));
				dataStructure.add((createMapForDataStructure("har47In", "3")));
				dataStructure.add((createMapForDataStructure("har48In", "3")));
				dataStructure.add((createMapForDataStructure("har49In", "3")));

			}
		}
		
		// Battery current and voltage always end the list, after the neutral block when it is
		// present.
		dataStructure.add(measureWithPath("channels.selezpar20.IBat", 3));
		dataStructure.add(measureWithPath("channels.selezpar20.VBat", 3));
	}

	/**
	 * Same as the three-argument form with no formula, so the map holds only "name" and "length".
	 */
	public HashMap<String, Object> measureWithPath(String path, int length)
	{
		return measureWithPath(path, length, null);
	}
	
	/**
	 * Needs a path with at least three dot-separated parts; the third becomes the name, so
	 * "channels.selezpar1.I1 max" gives "I1 max", and a shorter path throws
	 * ArrayIndexOutOfBoundsException. A dot inside the name part would split it and cut the name
	 * short.
	 */
	public HashMap<String, Object> measureWithPath(String path, int length, String formula)
	{
		String[] keypath = path.split("\\.");
		HashMap<String, Object> hm = new HashMap<String, Object>();
		hm.put("name", keypath[2]);
		// tknValue gives 0 for a missing token or a null value, so absent, zero and negative
		// selections all end up with length 0.
		hm.put("length", 	(this.tknValue(path) <= 0) ? 
							0 : 
							length);
		// The "formula" key is added only when a formula is given; the constructor never passes
		// one.
		if (formula!=null) {
			hm.put("formula", formula);
		}
		return hm;
	}
	
	/**
	 * Returns the token's int value, or 0 when the path finds no token or the token has no value.
	 */
	public int tknValue(String tokenpath)
	{
		// Looks the path up as many as three times; getIntValue is reached only after both the
		// token and its value are known to be non-null.
		return (this.tokenForPath(tokenpath)!=null && this.tokenForPath(tokenpath).getValue()!=null) ? this.tokenForPath(tokenpath).getIntValue() : 0;
	}
	
	public int getRecordingIndex() {
		return recordingIndex;
	}

	public String getConstructor() {
		return constructor;
	}

	public String getInstrumentName() {
		return instrumentName;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public int getMemorySize() {
		return memorySize;
	}

	public int getIntegrationPeriod() {
		return integrationPeriod;
	}
	
	/**
	 * Starts the calendar at midnight of the current day and adds the period as seconds, so the
	 * hour and minute fields show how far the period reaches into the day.
	 */
	public String getIntegrationPeriodStr() {
		Calendar ipCalendar = GregorianCalendar.getInstance();
		ipCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
		ipCalendar.set(GregorianCalendar.MINUTE, 0);
		ipCalendar.set(GregorianCalendar.SECOND, 0);
		ipCalendar.set(GregorianCalendar.MILLISECOND, 0);
		
		// Relies on the calendar's lenient normalisation: setting SECOND to 900 rolls over into 15
		// minutes when a field is next read.
		ipCalendar.set(GregorianCalendar.SECOND, getIntegrationPeriod());
		
		// The raw seconds are the default text, used when the period stays under a minute.
		String ipUnit = "s";
		String ipValue = String.valueOf(getIntegrationPeriod());
		// 3600 gives hour 1 and minute 0, shown as "60 m", since hours are turned back into
		// minutes; 900 gives "15 m" and 30 stays "30 s". Leftover seconds past whole minutes are
		// dropped, so 90 gives "1 m".
		if (ipCalendar.get(GregorianCalendar.HOUR_OF_DAY)>0) {
			ipValue = String.valueOf((ipCalendar.get(GregorianCalendar.HOUR_OF_DAY)*60)+ipCalendar.get(GregorianCalendar.MINUTE));
			ipUnit = "m";
		}
		else if (ipCalendar.get(GregorianCalendar.MINUTE)>0) {
			ipValue = String.valueOf(ipCalendar.get(GregorianCalendar.MINUTE));
			ipUnit = "m";
		}
		
		return String.format("%s %s", ipValue, ipUnit);
	}
	
	/**
	 * Unlike measureWithPath, stores the given name and length without any token lookup, and keeps
	 * the length as whatever object the caller passes.
	 */
	public HashMap<String, Object> createMapForDataStructure(String name, Object length)
	{
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("name", name);
		map.put("length", length);
		return map;
	}
	
	
	public int getIntegrationPeriodsNumber() {
		return integrationPeriodsNumber;
	}

	/**
	 * Returns the list held by this header, so changes made through it show in later calls.
	 */
	public ArrayList<HashMap<String, Object>> getDataStructure() {
		return dataStructure;
	}
	
	/**
	 * Returns the token list stored by the constructor, the same list the caller passed in.
	 */
	public ArrayList<DataToken> getParsedHeader()
	{
		return parsedHeader;
	}

	/**
	 * Overrides the GenericHeader accessor with the count read from the numberofanomalies token.
	 */
	@Override
	public int getNumAnomaliesOccurred() {
		return numAnomaliesOccurred;
	}

	public int getLimitPercentLow() {
		return limitPercentLow;
	}

	public int getLimitPercentHigh() {
		return limitPercentHigh;
	}

	public Date getRecordingDateBegin() {
		return recordingDateBegin;
	}

	/**
	 * Replaces the high limit read from the header; it is the only setter, and nothing else is
	 * recomputed from it.
	 */
	public void setLimitPercentHigh(int limitPercentHigh) {
		this.limitPercentHigh = limitPercentHigh;
	}
	
	public Phase getPhaseSelected() {
		return phaseSelected;
	}

    public int getTvratio() {
        return tvratio;
    }

	public boolean isManualStartMode() {
		return manualStartMode;
	}

	public Date getProgrammedStartDate() {
		return programmedStartDate;
	}

	public boolean isManualEndMode() {
		return manualEndMode;
	}

	public Date getProgrammedStopDate() {
		return programmedStopDate;
	}

    public CLAMPSTYPE getClamps() {
        return clamps;
    }

    public int getClampFullScale() {
        return clampFullScale;
    }

    public CLAMPSTYPE getClampsNeutral() {
        return clampsNeutral;
    }

    public int getClampNeutralFullScale() {
        return clampNeutralFullScale;
    }

    public boolean isAnomaliesRecordingEnabled() {
		return anomaliesRecordingEnabled;
	}

	public int getVreference() {
		return vreference;
	}

    public int getDatatype() {
        return datatype;
    }

    public int getMeasuringUnitAux1() {
        return measuringUnitAux1;
    }

}
