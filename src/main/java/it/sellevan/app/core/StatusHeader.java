package it.sellevan.app.core;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.xmlvm.iphone.NSData;

/*
Implementazione dell'header dello status, come array ordinato di token, con l'aggiunta dei
metodi di interfaccia, per un più facile accesso ai dati
*/
public class StatusHeader extends GenericHeader implements IStatusHeader {

    private boolean manual_start;
    private boolean manual_stop;
    // Status
    private boolean flag_enabled;
    private boolean flag_progress;
    private boolean flag_completed;
    private boolean flag_forcestopped;
    private boolean flag_lowbattery;
    private boolean flag_lowmemory;
    private int numIntegrationPeriods;
    private int integrationPeriod;
    private int integrationPeriodsAutonomy;
    private int memorysize;
    private int order;
    //  Anomalies
    private boolean flag_anomaliesenabled;
    private int numAnomalies;
    // VSpikes
    private boolean flag_vspikesenabled;
    private int numVspikes;
    // Inrush
    private boolean flag_inrushenabled;
    private int numInrush;
    // Date
    private Date programmedStart; // data/ora registrati dallo strumento come "programmazione di avvio"
    private Date programmedStop; // data/ora registrati dallo strumento come "programmazione di arresto"
    private Date effectiveStart; // data/ora di avvio effettivo
    private Date actualDate; // data attuale, facendo riferimento alle impostazioni dello strumento

    /**
     * The parser turns the raw status bytes into the token list that every tokenForPath lookup
     * below reads from.
     */
    public StatusHeader(final NSData nsdata, final JSONArray structure) {
        HeaderParser parser = new HeaderParser();
        // ordered array
        ArrayList<DataToken> parsedHeader = parser.parse(nsdata, structure);

        initWithParsedHeader(parsedHeader);
    }

    public StatusHeader(final ArrayList<DataToken> ordered) {
        // The token list is used as given, and the paths read in initWithParsedHeader are expected
        // to be present in it.
        initWithParsedHeader(ordered);
    }

    /*
    Metodo che, a partire dall'header già parsato, consente la valorizzazione
    distribuita nelle varie variabili
    */
    protected void initWithParsedHeader(final ArrayList<DataToken> parsedHeader) {
        this.parsedHeader = parsedHeader;
        // Both manual flags start false and become true only through the year-100 and month-0
        // checks below.
        manual_start = false; // booleano, da usarsi per identificare se lo strumento è stato programmato in manuale
        manual_stop = false; // booleano, identificativo della modalità di stop registrata nella programmazione
        // Status
        flag_enabled = tokenForPath("recordingflag.enabled").getBooleanValue();
        flag_progress = tokenForPath("recordingflag.progress").getBooleanValue();
        flag_completed = tokenForPath("recordingflag.completed").getBooleanValue();
        flag_forcestopped = tokenForPath("recordingflag.forcestopped").getBooleanValue();
        flag_lowbattery = tokenForPath("batteryflag.batterystatus").getBooleanValue();
        // Low memory is not read from the header, so isLowmemory always returns false.
        flag_lowmemory = false;
        numIntegrationPeriods = tokenForPath("numberofintegrationperiods").getIntValue();
        integrationPeriod = tokenForPath("integrationperiodseconds").getIntValue();
        integrationPeriodsAutonomy = tokenForPath("integrationperiodsautonomy").getIntValue();
        memorysize = tokenForPath("memorysize").getIntValue();
        order = tokenForPath("order").getIntValue();
        // Anomalies
        flag_anomaliesenabled = tokenForPath("flag_anomaliesrecordingenabled").getBooleanValue();
        numAnomalies = tokenForPath("numberofanomalies").getIntValue();
        // VSpikes
        flag_vspikesenabled = tokenForPath("flag_vspikesrecordingenabled").getBooleanValue();
        numVspikes = tokenForPath("numberofspikes").getIntValue();
        // Inrush
        flag_inrushenabled = tokenForPath("flag_inrushrecordingenabled").getBooleanValue();
        numInrush = tokenForPath("numberofinrush").getIntValue();
        // Date - ora
        if (tokenForPath("programmedstart.year").getIntValue() == 100
                && tokenForPath("programmedstart.month").getIntValue() == 0) {
            // anno 100 e mese 00 indicano la programmazione di avvio in modalità manuale
            manual_start = true;
        } else {
            // The stored year is an offset from 2000 and the month is one-based, so month - 1 is
            // passed on, and seconds are not included. In manual mode this line is skipped and
            // programmedStart stays null on a new object.
            programmedStart = com.pelsavik.android.Utils.buildDate(
                    tokenForPath("programmedstart.year").getIntValue() + 2000,
                    tokenForPath("programmedstart.month").getIntValue() - 1,
                    tokenForPath("programmedstart.day").getIntValue(),
                    tokenForPath("programmedstart.hour").getIntValue(),
                    tokenForPath("programmedstart.minute").getIntValue());
        }

        // As for the start, manual mode needs both year 100 and month 0. Year 100 with any other
        // month still builds a date.
        if (tokenForPath("programmedstop.year").getIntValue() == 100
                && tokenForPath("programmedstop.month").getIntValue() == 0) {
            // anno 100 e mese 00 indicano la programmazione di arresto in modalità manuale
            manual_stop = true;
        } else {
            programmedStop = com.pelsavik.android.Utils.buildDate(
                    tokenForPath("programmedstop.year").getIntValue() + 2000,
                    tokenForPath("programmedstop.month").getIntValue() - 1,
                    tokenForPath("programmedstop.day").getIntValue(),
                    tokenForPath("programmedstop.hour").getIntValue(),
                    tokenForPath("programmedstop.minute").getIntValue());
        }

        // Effective start and actual date have no manual sentinel and are always built from their
        // tokens, whatever the recording state.
        effectiveStart = com.pelsavik.android.Utils.buildDate(
                tokenForPath("effectivestartofrecording.year").getIntValue() + 2000,
                tokenForPath("effectivestartofrecording.month").getIntValue() - 1,
                tokenForPath("effectivestartofrecording.day").getIntValue(),
                tokenForPath("effectivestartofrecording.hour").getIntValue(),
                tokenForPath("effectivestartofrecording.minute").getIntValue());

        actualDate = com.pelsavik.android.Utils.buildDate(
                tokenForPath("actualdatetime.year").getIntValue() + 2000,
                tokenForPath("actualdatetime.month").getIntValue() - 1,
                tokenForPath("actualdatetime.day").getIntValue(),
                tokenForPath("actualdatetime.hour").getIntValue(),
                tokenForPath("actualdatetime.minute").getIntValue());
    }

    // ----------
    // IStatusHeader Methods
    //
    public boolean isManualStart() {
        return manual_start;
    }

    public boolean isManualStop() {
        return manual_stop;
    }

    public boolean isEnabled() {
        return flag_enabled;
    }

    public boolean isProgress() {
        return flag_progress;
    }

    public boolean isCompleted() {
        return flag_completed;
    }

    public boolean isForcestopped() {
        return flag_forcestopped;
    }

    public boolean isLowbattery() {
        return flag_lowbattery;
    }

    public boolean isLowmemory() {
        return flag_lowmemory;
    }

    public int getNumIntegrationPeriods() {
        return numIntegrationPeriods;
    }

    public int getIntegrationPeriod() {
        return integrationPeriod;
    }

    public int getIntegrationPeriodsAutonomy() {
        return integrationPeriodsAutonomy;
    }

    public int getMemorysize() {
        return memorysize;
    }

    public int getOrder() {
        return order;
    }

    //  Anomalies
    public boolean isAnomaliesEnabled() {
        return flag_anomaliesenabled;
    }

    public int getNumAnomalies() {
        return numAnomalies;
    }

    // VSpikes
    public boolean isVSpikesEnabled() {
        return flag_vspikesenabled;
    }

    public int getNumVspikes() {
        return numVspikes;
    }

    // Inrush
    public boolean isInrushEnabled() {
        return flag_inrushenabled;
    }

    public int getNumInrush() {
        return numInrush;
    }

    // Date
    public Date getProgrammedStart() { // data/ora registrati dallo strumento come "programmazione di avvio"
        return programmedStart;
    }

    public Date getProgrammedStop() { // data/ora registrati dallo strumento come "programmazione di arresto"
        return programmedStop;
    }

    public Date getEffectiveStart() { // data/ora di avvio effettivo
        return effectiveStart;
    }

    public Date getActualDate() { // data attuale, facendo riferimento alle impostazioni dello strumento
        return actualDate;
    }
    // IStatusHeader Methods
    //
    // ----------

    @Override
    public boolean isBusy() {
        // The header counts as busy while a recording is enabled or in progress. The completed and
        // force-stopped flags are not consulted.
        return (isProgress() || isEnabled());
    }
}
