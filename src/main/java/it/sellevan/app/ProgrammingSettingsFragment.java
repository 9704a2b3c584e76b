/*
 * Shows a measuring instrument's recording-programming settings and writes edited settings back to
 * it. Three setters store the instrument, the meta-protocol and the status header. Each one fills
 * its part of the screen once the view exists, and onViewCreated fills all three. The
 * meta-protocol part builds every spinner's choices from the protocol's RECORDING_PROGRAMMING
 * configuration into the spinnerValues map, attaches adapters and wires the listeners that show or
 * hide dependent rows. The header part then selects the instrument's current values in those
 * adapters, so it needs the adapters to be in place first. Saving is a chain of connector calls: a
 * status query, then a clock update, then a programming command built from the selected values.
 */
package it.sellevan.app;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavik.android.DateTimePickerFragment;
import com.pelsavik.android.SpinnerItemValue;

import it.sellevan.app.core.CLAMPSTYPE;
import it.sellevan.app.core.DataToken;
import it.sellevan.app.core.GenericHeader;
import it.sellevan.app.core.IStatusHeader;
import it.sellevan.app.core.MetaProtocol;
import it.sellevan.app.core.Phase;
import it.sellevan.app.core.RecordingHeader;
import it.sellevan.app.core.TokenManager;
import it.sellevan.app.core.Utils;
import it.sellevan.app.database.models.Instrument;
import it.sellevan.app.instruments.InstrumentConnector;
import it.sellevan.app.instruments.ProgrammingValues;
import it.sellevan.app.instruments.commands.ICommandCallback;
import it.sellevan.app.instruments.commands.InstrumentStatusCommand;
import it.sellevan.app.instruments.commands.ProgramInstrumentCommand;
import it.sellevan.app.instruments.commands.SetTimeCommand;

import java.io.File;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.zip.DataFormatException;

import org.apache.commons.lang3.ArrayUtils;

/**
 * Fragment behind the programming screen; most state lives in the views, and the fields below only
 * feed and guard them.
 */
public class ProgrammingSettingsFragment extends Fragment {

    /**
     * Instrument model record; supplies the large image file and the model name that filters the
     * system-type list, so it must be set before the meta-protocol views are filled.
     */
    private Instrument instrument;
    /**
     * Host activity; set only when the fragment is attached to a MainActivity, and used as the
     * adapter context and for the toolbar save button and progress indicator.
     */
    private MainActivity currentActivity;
    /**
     * Source of the configuration tokens that define every choice list and of the functionality
     * flags that decide which feature rows read as active.
     */
    private MetaProtocol metaProtocol;
    /**
     * Current settings read from the instrument; populateHeaderViews turns them into spinner
     * selections and text.
     */
    private RecordingHeader header;
    /**
     * Link used for status, clock and programming commands; fetched from the activity in onAttach
     * only while it is still null, so a later attach keeps the first one.
     */
    private InstrumentConnector instrumentConnector;
    /**
     * Choice arrays keyed by spinner view id, filled by populateSpinnerValues and read by
     * populateSpinner; the two current full-scale spinners never get an entry here and start empty
     * until a clamp is chosen.
     */
    private HashMap<Integer, SpinnerItemValue[]> spinnerValues = new HashMap<>();
    /**
     * Starts true, so spinners and the save button stay disabled until setMetaProtocol passes
     * false.
     */
    private boolean readOnly = true;
    /**
     * One pattern serves both for showing and for parsing dates, so a text written by format
     * parses back to the same minute; seconds are dropped and the year has two digits.
     */
    private final SimpleDateFormat dateFormatter = new SimpleDateFormat("dd-MM-yy HH:mm");

    /**
     * Fragments are recreated by the framework through a public no-argument constructor, so data
     * arrives later through the setters.
     */
    public ProgrammingSettingsFragment() {

    }

    /**
     * When the view does not exist yet, only the field is stored and onViewCreated draws the image
     * later.
     */
    public void setInstrument(Instrument value) {
        instrument = value;
        populateInstrumentViews();
    }

    /**
     * readOnly is stored before the views are filled because populateSpinner reads it to decide
     * whether each spinner is enabled.
     */
    public void setMetaProtocol(final MetaProtocol aMetaProtocol, boolean readOnly) {
        metaProtocol = aMetaProtocol;
        this.readOnly = readOnly;
        populateMetaProtocolViews();
    }

    /**
     * Selection depends on adapters built by the meta-protocol views; when called before them, the
     * header values have nothing to select in.
     */
    public void setHeader(final RecordingHeader aStatusHeader) {
        header = aStatusHeader;
        populateHeaderViews();
    }

    /**
     * Runs three asynchronous steps in order: status check, clock update and programming. The
     * button is removed first so another tap cannot start a second chain while one is running.
     * Every ending path (busy, programming error or success, bad data) puts the button back
     * through enableSaveButton. Nothing happens at all when the fragment has no view.
     */
    private void onSaveButtonClick(final View rightToolbarButton) {
        final View rootView = this.getView();
        if (rootView != null) {
            disableSaveButton();
            currentActivity.showRightProgress();

            // Captured so the anonymous callbacks can reach the fragment's helpers and fields.
            final ProgrammingSettingsFragment fragment = this;

            // Callbacks from the connector post their toasts through runOnUiThread, so the UI work
            // they do is sent to the main thread.
            instrumentConnector.askInstrumentStatus(new ICommandCallback<InstrumentStatusCommand>() {
                @Override
                public void call(InstrumentStatusCommand command) {
                    IStatusHeader header = command.getStatusHeader();
                    // A missing status header is treated the same as a busy instrument: the user
                    // gets the busy toast and nothing is sent.
                    if (header != null && !header.isBusy()) {
                        //mandiamo l'ora corrente...
                        instrumentConnector.sendCurrentTime(new ICommandCallback<SetTimeCommand>() {
                            @Override
                            public void call(SetTimeCommand setTimeCommand) {
                                // Values are read from the views when the clock callback runs, not
                                // when the button was tapped, so edits made in between are
                                // included.
                                ProgrammingValues values = new ProgrammingValues();
                                // The system-type spinner holds Integer values, which decidePhase
                                // maps to a Phase.
                                values.setSystemType(Phase.decidePhase(((Integer) fragment.getSpinnerValue (rootView, R.id.prog_settings_tiposistema)).intValue()));
                                values.setTVRatio((Integer) fragment.getSpinnerValue (rootView, R.id.prog_settings_rapportotv));
                                values.setManualStart((Boolean) fragment.getSpinnerValue(rootView, R.id.prog_settings_inizio_recording_tipo));
                                // This parse overload returns null instead of throwing when the
                                // text does not match dd-MM-yy HH:mm, so an unreadable field
                                // becomes a null start date.
                                values.setStartOfRecording(dateFormatter.parse(((TextView) rootView.findViewById(R.id.prog_settings_inizio_recording)).getText().toString(), new ParsePosition(0)));
                                values.setManualEnd((Boolean) fragment.getSpinnerValue (rootView, R.id.prog_settings_fine_recording_tipo));
                                values.setStopOfRecording(dateFormatter.parse(((TextView) rootView.findViewById(R.id.prog_settings_fine_recording)).getText().toString(), new ParsePosition(0)));
                                values.setIntegrationPeriod((Integer) fragment.getSpinnerValue (rootView, R.id.prog_settings_periodiintegrazione));
                                // The clamp lists use the clamp name as the item value (see
                                // dataForTokenPath), which is why the value is cast to String
                                // here.
                                values.setClampsType(CLAMPSTYPE.decideClamps ((String) fragment.getSpinnerValue (rootView, R.id.prog_settings_tipopinze)));
                                values.setClampFullScale((Integer) fragment.getSpinnerValue (rootView, R.id.prog_settings_fondoscalacorrenti));
                                values.setNeutralClampsType(CLAMPSTYPE.decideClamps ((String) fragment.getSpinnerValue (rootView, R.id.prog_settings_tipopinzeneutro)));
                                values.setNeutralClampFullScale ((Integer) fragment.getSpinnerValue (rootView, R.id.prog_settings_fondoscalacorrenti_neutro));
                                values.setAnomaliesEnabled((Boolean) fragment.getSpinnerValue (rootView, R.id.prog_settings_anomalie_num));
                                values.setNominalV((Integer) fragment.getSpinnerValue (rootView, R.id.prog_settings_anom_v_nominale));
                                values.setMinV((Integer) fragment.getSpinnerValue(rootView, R.id.prog_settings_anom_min));
                                values.setMaxV((Integer) fragment.getSpinnerValue(rootView, R.id.prog_settings_anom_max));
                                // The extra byte is derived from the displayed system-type text
                                // rather than its integer value, so for a split entry the chosen
                                // text decides the phase.
                                values.setAdditionalByteForNewElectricalSystems(Utils.electricalSystemAdditionalByteValueForPhaseType(Phase.decidePhase(fragment.getSpinnerTextValue (rootView, R.id.prog_settings_tiposistema))));
                                // programInstrument can reject the values with DataFormatException
                                // before any command runs; that case shows an alert instead of a
                                // toast.
                                try {
                                    fragment.instrumentConnector.programInstrument(values, new ICommandCallback<ProgramInstrumentCommand>() {
                                        @Override
                                        public void call(ProgramInstrumentCommand programCommand) {
                                            // The result toast is posted to the UI thread; the
                                            // button comes back in both cases.
                                            if (programCommand.inError()) {
                                                fragment.getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(fragment.getActivity(), R.string.programmazione_ko, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            } else {
                                                fragment.getActivity().runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Toast.makeText(fragment.getActivity(), R.string.programmazione_ok, Toast.LENGTH_LONG).show();
                                                    }
                                                });
                                            }
                                            // Re-enabled after either outcome so the user can
                                            // retry or program again.
                                            fragment.enableSaveButton();
                                        }
                                    });
                                } catch (DataFormatException e) {
                                    ((MainActivity) fragment.getActivity()).showAlert(R.string.errore, R.string.program_errore_datainiziomaggioredatafine);
                                    fragment.enableSaveButton();
                                }
                            }
                        });
                    } else {
                        // Busy or no status: a short toast, and the button is handed back in the
                        // same UI-thread task.
                        fragment.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(fragment.currentActivity, R.string.busy, Toast.LENGTH_SHORT).show();
                                fragment.enableSaveButton();
                            }
                        });
                    }
                }
            });
        }
    }

    /*
    Se la funzionalita' e' disabilitata allora searialamo la label al valore "DISATTIVO" altrimenti la settiamo a "ATTIVO"
     */
    private void setEnabledFieldValue (View rootView, TokenManager tokenManager, String tokenManagerRecordingProgrammingPart, String functionality, int fieldLabelId, int labelViewId, int flagAttivoLabelValue, int flagAnomaliaLabelValue) {
        // The row exists only when the protocol has a token at the given path. Otherwise both the
        // value and its label are hidden. When the token exists, the label defaults to the
        // inactive text and switches to the active text only if the meta-protocol reports the
        // functionality as enabled.
        DataToken tokenForPath = tokenManager.tokenForPath(tokenManagerRecordingProgrammingPart);
        if (tokenForPath != null) {
            String labelValue = getResources().getString(flagAnomaliaLabelValue);
            if (metaProtocol.isFunctionalityEnabled(functionality)) {
                labelValue = getResources().getString(flagAttivoLabelValue);
            }
            ((TextView)rootView.findViewById(fieldLabelId)).setText(labelValue);
        }
        else {
            rootView.findViewById(labelViewId).setVisibility(View.GONE);
            rootView.findViewById(fieldLabelId).setVisibility(View.GONE);
        }

    }
    /**
     * Builds a spinner adapter over a fresh mutable list, which later add, clear and addAll calls
     * rely on. With elecSysParameters true, an item whose text contains "|" becomes one item per
     * part, all sharing the original value. For example, text "A | B" with value 3 gives items "A"
     * and "B", each with value 3. Only the system-type spinner asks for this splitting.
     */
    private ArrayAdapter<SpinnerItemValue> buildAdapterSpinner (SpinnerItemValue[] spinnerItemValues, boolean elecSysParameters) {
        ArrayList<SpinnerItemValue> listOfSpinnerItemValue = new ArrayList<>();
        for (SpinnerItemValue spinnerItemValue : spinnerItemValues) {
            if (elecSysParameters && spinnerItemValue.toString().contains("|")) {
                for (String itemStr : spinnerItemValue.toString().split("\\|")) {
                    listOfSpinnerItemValue.add(new SpinnerItemValue(itemStr.trim(), spinnerItemValue.getValue()));
                }
            }
            else {
                listOfSpinnerItemValue.add(spinnerItemValue);
            }
        }

        ArrayAdapter<SpinnerItemValue> spinnerAdapter = new ArrayAdapter<>(currentActivity, android.R.layout.simple_spinner_item, listOfSpinnerItemValue);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return spinnerAdapter;
    }
    /**
     * Finds a view's label by naming convention: the label id is the view's resource entry name
     * plus "_label". For example, prog_settings_tipopinze pairs with
     * prog_settings_tipopinze_label. getIdentifier returns 0 when no such id exists, so views
     * without a label are simply skipped.
     */
    private void setLabelVisibility (View labelOf, int visibility) {
        String labelOfId = getResources().getResourceEntryName(labelOf.getId());
        int labelId = getResources().getIdentifier(labelOfId + "_label", "id", currentActivity.getPackageName());
        if (labelId > 0) {
            View label = getView().findViewById(labelId);
            if (label != null)
                label.setVisibility(visibility);
        }

    }
    /**
     * Keeps a row's value and label in the same visibility state.
     */
    private void setVisibilityWithLabel (View labelOf, int visibility) {
        labelOf.setVisibility(visibility);
        setLabelVisibility (labelOf, visibility);
    }

    /**
     * Selects the item equal to value in the spinner's current adapter. getPosition compares with
     * equals, so a freshly built item matches a listed one only when SpinnerItemValue equality
     * says so. A value the protocol list lacks is appended at the end, so the instrument's actual
     * setting is always shown. The spinner must already have an adapter from populateSpinner.
     */
    private Spinner setSpinnerValue (View rootView, int id, SpinnerItemValue value) {
        Spinner valueView = (Spinner) rootView.findViewById(id);

        ArrayAdapter<SpinnerItemValue> adapter = (ArrayAdapter<SpinnerItemValue>) valueView.getAdapter();
        int indexOfSelectPhase = adapter.getPosition(value);
        if (indexOfSelectPhase < 0) { //non c'è quello da selezione.. lo aggiungiamo a mano!
            adapter.add(value);
            indexOfSelectPhase = adapter.getPosition(value);
            adapter.notifyDataSetChanged();
        }

        valueView.setSelection(indexOfSelectPhase);

        return valueView;
    }

    /**
     * Returns the selected item's value object, or null when the id is not a Spinner or nothing is
     * selected; callers cast it to the type that spinner's list was built with (Integer, Boolean
     * or String).
     */
    private Object getSpinnerValue (View rootView, int id) {
        SpinnerItemValue val = null;
        View view = rootView.findViewById(id);
        if (view instanceof Spinner) {
            Spinner value = (Spinner) view;
            if (value.getSelectedItem() != null) {
                val = (SpinnerItemValue) value.getSelectedItem();
                return val.getValue();
            }
        }

        return null;
    }

    /**
     * Chooses the choices in this order: an empty list, or a single blank item when emptyValue is
     * set. Then the stored array for this id when one exists, with a blank item put first if
     * emptyValue is set and none is present. Every call in this class comes through the
     * three-argument overload, so emptyValue is false here.
     */
    private Spinner populateSpinner (View rootView, int spinnerId, boolean emptyValue, boolean elecSysValue) {
        Spinner spinnerPhase = (Spinner) rootView.findViewById(spinnerId);
        SpinnerItemValue[] values;
        values = new SpinnerItemValue[0];
        if (emptyValue)
            values = new SpinnerItemValue[]{new SpinnerItemValue("", null)};
        if (spinnerValues.containsKey(spinnerId)) {
            values = spinnerValues.get(spinnerId);
            if (emptyValue) {
                boolean foundEmptyValue = false;
                for (SpinnerItemValue value : values) {
                    if (value.toString().equals("")) {
                        foundEmptyValue =true;
                        break;
                    }
                }
                if (!foundEmptyValue) //non l'abbiamo trovato allora aggiungiamolo in testa!!!
                    values = (SpinnerItemValue[]) ArrayUtils.addAll(new SpinnerItemValue[]{new SpinnerItemValue("", null)}, values);

            }
        }

        ArrayAdapter<SpinnerItemValue> spinnerAdapter = buildAdapterSpinner (values, elecSysValue);
        spinnerPhase.setAdapter(spinnerAdapter);
        // A spinner is editable only on a writable screen with at least two choices; with zero or
        // one choice there is nothing to pick, so it stays disabled even when readOnly is false.
        if (!readOnly && values.length >= 2)
            spinnerPhase.setEnabled(true);
        else
            spinnerPhase.setEnabled(false);
        return spinnerPhase;
    }

    /**
     * Shorthand used by every caller: no leading blank item.
     */
    private Spinner populateSpinner (View rootView, int spinnerId, boolean elecSysValue) {
        return populateSpinner (rootView, spinnerId,false, elecSysValue);
    }

    /**
     * Same as the three-argument form with "%s", so range items show the bare number.
     */
    private SpinnerItemValue[] dataForTokenPath (GenericHeader token, String path) {
        return dataForTokenPath (token,path,"%s");
    }
    /**
     * Turns one protocol token into spinner items. A from/to token gives one item per integer in
     * the inclusive range, with the formatted number as text and the Integer as value. For
     * example, from 1 to 3 gives "1", "2" and "3" with values 1, 2 and 3. Any other token gives
     * one item per sub-token with its name and value. The path must resolve to a token, since the
     * result is used without a null check.
     */
    private SpinnerItemValue[] dataForTokenPath (GenericHeader token, String path, String format) {
        ArrayList<SpinnerItemValue> arr = new ArrayList<>();
        DataToken pathToken = token.tokenForPath(path);
        if (pathToken.isValueFromTo()) {
            for (int i = pathToken.getValuefrom(); i <= pathToken.getValueto(); i++) {
                SpinnerItemValue itemValue = new SpinnerItemValue(String.format(format, String.valueOf(i)), i);
                arr.add(itemValue);
            }

        }
        else { //e' una lista defina nel protocollo:
            for (DataToken dataToken : pathToken.getSubdata()) {
                String name = dataToken.getName();
                Object value = dataToken.getValue();
                // Only the exact paths clamp1 and clamp2 swap the value for the name; the
                // full-scale paths such as "clamp1.<name>" keep the sub-token values.
                if (path.equals("clamp1") || path.equals("clamp2")) {
                    value = name;
                }
                SpinnerItemValue itemValue = new SpinnerItemValue(name, value);
                arr.add(itemValue);
            }
        }
        SpinnerItemValue[] retVal = new SpinnerItemValue[arr.size()];
        arr.toArray(retVal);
        return retVal;
    }

    /**
     * Fills spinnerValues from the configuration. The PQA819 and PQAIR1 models lose the "3ph4w"
     * system type. The clamp2 list and the three anomaly thresholds are stored only when the
     * protocol has those tokens. A spinner whose key is missing ends up with no choices and
     * disabled.
     */
    private void populateSpinnerValues(GenericHeader configurationToken) {
        SpinnerItemValue[] systypeSpinnerItemValues = dataForTokenPath(configurationToken, "systype");
        if (instrument.getName().equals("PQA819") || instrument.getName().equals("PQAIR1")) {
            ArrayList<SpinnerItemValue> validSystypeSpinnerItemValues = new ArrayList<>();
            for (SpinnerItemValue systypeSpinnerItemValue : systypeSpinnerItemValues) {
                if (!systypeSpinnerItemValue.toString().equals("3ph4w")) {
                    validSystypeSpinnerItemValues.add(systypeSpinnerItemValue);
                }
            }
            systypeSpinnerItemValues = new SpinnerItemValue[validSystypeSpinnerItemValues.size()];
            validSystypeSpinnerItemValues.toArray(systypeSpinnerItemValues);
        }
        spinnerValues.put(R.id.prog_settings_tiposistema, systypeSpinnerItemValues);
        spinnerValues.put(R.id.prog_settings_rapportotv, dataForTokenPath(configurationToken, "tvratio"));
        // Manual maps to true and programmed to false; the start and end type spinners use the
        // same pair, and the header selection builds matching items.
        spinnerValues.put(R.id.prog_settings_inizio_recording_tipo, new SpinnerItemValue[]{new SpinnerItemValue(getResources().getString(R.string.program_tipo_manuale), new Boolean(true)),
                                                                                            new SpinnerItemValue(getResources().getString(R.string.program_tipo_programmato), new Boolean(false))});
        spinnerValues.put(R.id.prog_settings_fine_recording_tipo, new SpinnerItemValue[]{new SpinnerItemValue(getResources().getString(R.string.program_tipo_manuale), new Boolean(true)),
                                                                                            new SpinnerItemValue(getResources().getString(R.string.program_tipo_programmato), new Boolean(false))});
        spinnerValues.put(R.id.prog_settings_periodiintegrazione, dataForTokenPath(configurationToken, "integrationperiods"));
        spinnerValues.put(R.id.prog_settings_tipopinze, dataForTokenPath(configurationToken, "clamp1"));
        if (configurationToken.tokenForPath("clamp2") != null)
            spinnerValues.put(R.id.prog_settings_tipopinzeneutro, dataForTokenPath(configurationToken, "clamp2"));
        // Anomaly recording is a Boolean choice: the active text maps to true and the inactive
        // text to false.
        spinnerValues.put(R.id.prog_settings_anomalie_num, new SpinnerItemValue[]{new SpinnerItemValue(getResources().getString(R.string.flag_attivo), new Boolean(true)),
                                                                                    new SpinnerItemValue(getResources().getString(R.string.flag_disattivo), new Boolean(false))});
        if (configurationToken.tokenForPath("measures.Flags.flag_anomalies.vnom") != null)
            spinnerValues.put(R.id.prog_settings_anom_v_nominale, dataForTokenPath(configurationToken, "measures.Flags.flag_anomalies.vnom"));
        if (configurationToken.tokenForPath("measures.Flags.flag_anomalies.vmin") != null)
            spinnerValues.put(R.id.prog_settings_anom_min, dataForTokenPath(configurationToken, "measures.Flags.flag_anomalies.vmin"));
        if (configurationToken.tokenForPath("measures.Flags.flag_anomalies.vmax") != null)
            spinnerValues.put(R.id.prog_settings_anom_max, dataForTokenPath(configurationToken, "measures.Flags.flag_anomalies.vmax"));


    }
    /**
     * Copies the header into the screen: plain text for model, firmware, serial number and memory
     * size, then a selection in each spinner. The model name, trimmed of surrounding spaces, then
     * decides which rows are hidden for that model.
     */
    private void populateHeaderViews() {
        View rootView = this.getView();
        if (rootView != null && header != null) {
            String instrumentName = header.getInstrumentName().trim();

            ((TextView)rootView.findViewById(R.id.prog_settings_modello)).setText(instrumentName);
            ((TextView)rootView.findViewById(R.id.prog_settings_firmware)).setText(header.getFirmwareVersion());
            ((TextView)rootView.findViewById(R.id.prog_settings_seriale)).setText(header.getSerialNumber());
            ((TextView)rootView.findViewById(R.id.prog_settings_memoria)).setText(String.format ("%d MB", header.getMemorySize()));

            // The item is built from the header's phase text and integer so it can match the
            // protocol's system-type entry; with no match it is appended.
            setSpinnerValue(rootView, R.id.prog_settings_tiposistema, new SpinnerItemValue(header.getPhaseSelected().toValue(), header.getPhaseSelected().toInt()));
            setSpinnerValue(rootView, R.id.prog_settings_rapportotv, new SpinnerItemValue(String.valueOf(header.getTvratio()), header.getTvratio()));
            // Fresh items are built for each selection; selection works through equality, not
            // identity.
            SpinnerItemValue value = new SpinnerItemValue(getResources().getString(R.string.program_tipo_manuale), new Boolean(true));
            SpinnerItemValue value2 = new SpinnerItemValue(getResources().getString(R.string.program_tipo_programmato), new Boolean(false));
            setSpinnerValue(rootView, R.id.prog_settings_inizio_recording_tipo, header.isManualStartMode() ? value : value2);
            ((TextView)rootView.findViewById(R.id.prog_settings_inizio_recording)).setText(dateFormatter.format(header.getProgrammedStartDate()));
            value = new SpinnerItemValue(getResources().getString(R.string.program_tipo_manuale), new Boolean(true));
            value2 = new SpinnerItemValue(getResources().getString(R.string.program_tipo_programmato), new Boolean(false));
            setSpinnerValue(rootView, R.id.prog_settings_fine_recording_tipo, header.isManualEndMode() ? value : value2);
            ((TextView)rootView.findViewById(R.id.prog_settings_fine_recording)).setText(dateFormatter.format(header.getProgrammedStopDate()));
            setSpinnerValue(rootView, R.id.prog_settings_periodiintegrazione, new SpinnerItemValue(header.getIntegrationPeriodStr(), header.getIntegrationPeriod()));
            // Clamp items carry the clamp text as both text and value, matching the name-as-value
            // lists from dataForTokenPath.
            Spinner spinnerTipoPinze = setSpinnerValue(rootView, R.id.prog_settings_tipopinze, new SpinnerItemValue(header.getClamps().toValue(), header.getClamps().toValue()));
            Spinner spinnerFSCorrenti = setSpinnerValue(rootView, R.id.prog_settings_fondoscalacorrenti, new SpinnerItemValue(String.valueOf(header.getClampFullScale()), header.getClampFullScale()));
            Spinner spinnerClampNeutro = setSpinnerValue(rootView, R.id.prog_settings_tipopinzeneutro, new SpinnerItemValue(header.getClampsNeutral().toValue(), header.getClampsNeutral().toValue()));
            Spinner spinnerFsCorrentiNeutro = setSpinnerValue(rootView, R.id.prog_settings_fondoscalacorrenti_neutro, new SpinnerItemValue(String.valueOf(header.getClampNeutralFullScale()), header.getClampNeutralFullScale()));

            value = new SpinnerItemValue(getResources().getString(R.string.flag_attivo), new Boolean(true));
            value2 = new SpinnerItemValue(getResources().getString(R.string.flag_disattivo), new Boolean(false));
            Spinner spinnerFlagAlternateCurrents = setSpinnerValue(rootView, R.id.prog_settings_anomalie_num, header.isAnomaliesRecordingEnabled() ? value : value2);
            Spinner spinnerAnomaliesvnominale = setSpinnerValue(rootView, R.id.prog_settings_anom_v_nominale, new SpinnerItemValue(String.valueOf(header.getVreference()), header.getVreference()));
            Spinner spinnerAnomaliesLowLevel =setSpinnerValue(rootView, R.id.prog_settings_anom_min, new SpinnerItemValue(String.valueOf(header.getLimitPercentLow()), header.getLimitPercentLow()));
            Spinner spinnerAnomaliesHighLevel =setSpinnerValue(rootView, R.id.prog_settings_anom_max, new SpinnerItemValue(String.valueOf(header.getLimitPercentHigh()), header.getLimitPercentHigh()));


            // For these three model names the clamp, full-scale and anomaly rows are hidden, and
            // the cogeneration and unbalance rows are forced to the inactive text.
            if (instrumentName.equals("HT9022") || instrumentName.equals("AK2303") || instrumentName.equals("AKIP-2303")) {
                //nella TAG viene mostrata solo la fase!!!
                setVisibilityWithLabel(spinnerTipoPinze, View.GONE);
                setVisibilityWithLabel(spinnerTipoPinze, View.GONE);
                setVisibilityWithLabel(spinnerFSCorrenti, View.GONE);
                setVisibilityWithLabel(spinnerClampNeutro, View.GONE);
                setVisibilityWithLabel(spinnerFsCorrentiNeutro, View.GONE);
                setVisibilityWithLabel(spinnerFlagAlternateCurrents, View.GONE);
                setVisibilityWithLabel(spinnerAnomaliesvnominale, View.GONE);
                setVisibilityWithLabel(spinnerAnomaliesLowLevel, View.GONE);
                setVisibilityWithLabel(spinnerAnomaliesHighLevel, View.GONE);

                ((TextView)rootView.findViewById(R.id.prog_settings_flag_cogen)).setText(R.string.flag_disattivo);
                ((TextView)rootView.findViewById(R.id.prog_settings_flag_unbalance)).setText(R.string.flag_disattivo);
            }
            else {
                // These two models keep the main clamp rows but hide the neutral clamp, its full
                // scale and the anomaly rows.
                if (instrumentName.equals("PQA819") || instrumentName.equals("PQAIR1")) {
                    setVisibilityWithLabel(spinnerClampNeutro, View.GONE);
                    setVisibilityWithLabel(spinnerFsCorrentiNeutro, View.GONE);
                    setVisibilityWithLabel(spinnerFlagAlternateCurrents, View.GONE);
                    setVisibilityWithLabel(spinnerAnomaliesvnominale, View.GONE);
                    setVisibilityWithLabel(spinnerAnomaliesLowLevel, View.GONE);
                    setVisibilityWithLabel(spinnerAnomaliesHighLevel, View.GONE);

                }
                else {
                    // All other models show every clamp and anomaly row.
                    setVisibilityWithLabel(spinnerTipoPinze, View.VISIBLE);
                    setVisibilityWithLabel(spinnerFSCorrenti, View.VISIBLE);
                    setVisibilityWithLabel(spinnerClampNeutro, View.VISIBLE);
                    setVisibilityWithLabel(spinnerFsCorrentiNeutro, View.VISIBLE);
                    setVisibilityWithLabel(spinnerFlagAlternateCurrents, View.VISIBLE);
                    setVisibilityWithLabel(spinnerAnomaliesvnominale, View.VISIBLE);
                    setVisibilityWithLabel(spinnerAnomaliesLowLevel, View.VISIBLE);
                    setVisibilityWithLabel(spinnerAnomaliesHighLevel, View.VISIBLE);

                }
            }
        }

    }

    /**
     * The inflated layout is not attached here; the framework adds the returned view to the
     * container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.prog_settings, container, false);
        return rootView;
    }

    /**
     * The setters may have run before the view existed and done nothing, so everything is filled
     * again now.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateViews();
    }

    /**
     * Loads the large image from the app's private files directory; Drawable.createFromPath
     * returns null when the file cannot be read, which leaves the image view empty.
     */
    private void populateInstrumentViews() {
        View rootView = this.getView();
        if (rootView != null && this.instrument != null) {
            ImageView mainIconView = (ImageView) rootView.findViewById(R.id.prog_settings_large_image);

            File imageFile = new File(currentActivity.getFilesDir(), instrument.getBigFilename());
            mainIconView.setImageDrawable(Drawable.createFromPath(imageFile.getAbsolutePath()));

        }

    }
    /**
     * Builds all choice lists and listeners from the protocol. It must run before
     * populateHeaderViews, which selects values in the adapters created here.
     */
    private void populateMetaProtocolViews() {
        View rootView = this.getView();
        if (rootView != null && metaProtocol != null) {

            // The token manager is rooted at configuration, and every later lookup uses short
            // paths such as systype or clamp1 under that root.
            final TokenManager configurationToken = new TokenManager(metaProtocol.getConfigurationToken("RECORDING_PROGRAMMING"));
            configurationToken.setRootTokenPath("configuration");
            populateSpinnerValues (configurationToken);

            // The only spinner built with splitting, so "|" entries in the system-type list become
            // separate choices.
            final Spinner tipoSistemaSpinner = populateSpinner(rootView, R.id.prog_settings_tiposistema, true);
            populateSpinner (rootView, R.id.prog_settings_rapportotv, false);

            final TextView inizioRecordingTextView = (TextView) rootView.findViewById(R.id.prog_settings_inizio_recording);
            // The selected item's text is compared with this localized text to decide whether the
            // start date field is needed.
            String progProgrammed = getResources().getString(R.string.program_tipo_programmato);
            final Spinner inizioRecordingTipoSpinner = populateSpinner (rootView, R.id.prog_settings_inizio_recording_tipo, false);
            // The date field is editable exactly when its type spinner is.
            inizioRecordingTextView.setEnabled(inizioRecordingTipoSpinner.isEnabled());
            final ProgrammingSettingsFragment fragment = this;
            // Opens a date-time picker that starts from the date in the field, or from the current
            // time when the text does not parse; the picker's OK writes the chosen date back in
            // the shared format.
            inizioRecordingTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateTimePickerFragment dateTimePickerFragment = DateTimePickerFragment.create(new DateTimePickerFragment.OkCallback() {
                        @Override
                        public void call(Date date) {
                            inizioRecordingTextView.setText(dateFormatter.format(date));
                        }
                    });
                    Date date = new Date();
                    try {
                        date = dateFormatter.parse (inizioRecordingTextView.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    dateTimePickerFragment.setInitialDate (date);
                    dateTimePickerFragment.show (fragment.getFragmentManager(), "dateTimePicker");
                }
            });
            // The start date row is shown only for the programmed type and hidden for manual or
            // when nothing is selected.
            inizioRecordingTipoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String value = inizioRecordingTipoSpinner.getSelectedItem().toString();
                    if (value.equals(progProgrammed)) {
                        setVisibilityWithLabel(inizioRecordingTextView, View.VISIBLE);
                    } else {
                        setVisibilityWithLabel(inizioRecordingTextView, View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    setVisibilityWithLabel(inizioRecordingTextView, View.GONE);
                }
            });
            // The end date field and its type spinner follow the same rules as the start date
            // above.
            final TextView fineRecordingTextView = (TextView) rootView.findViewById(R.id.prog_settings_fine_recording);
            String progProgrammed2 = getResources().getString(R.string.program_tipo_programmato);
            final Spinner fineRecordingTipoSpinner = populateSpinner (rootView, R.id.prog_settings_fine_recording_tipo, false);
            fineRecordingTextView.setEnabled(fineRecordingTipoSpinner.isEnabled());
            fineRecordingTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DateTimePickerFragment dateTimePickerFragment = DateTimePickerFragment.create(new DateTimePickerFragment.OkCallback() {
                        @Override
                        public void call(Date date) {
                            fineRecordingTextView.setText(dateFormatter.format(date));
                        }
                    });
                    Date date = new Date();
                    try {
                        date = dateFormatter.parse (fineRecordingTextView.getText().toString());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    dateTimePickerFragment.setInitialDate (date);
                    dateTimePickerFragment.show (fragment.getFragmentManager(), "dateTimePicker");
                }
            });
            fineRecordingTipoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String value = fineRecordingTipoSpinner.getSelectedItem().toString();
                    if (value.equals(progProgrammed2)) {
                        setVisibilityWithLabel(fineRecordingTextView, View.VISIBLE);
                    } else {
                        setVisibilityWithLabel(fineRecordingTextView, View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    setVisibilityWithLabel(fineRecordingTextView, View.GONE);
                }
            });

            // The integration period list comes straight from the protocol's integrationperiods
            // token.
            populateSpinner (rootView, R.id.prog_settings_periodiintegrazione, false);

            setEnabledFieldValue (rootView, configurationToken, "measures.Flags.flag_cogen", "FUNCTIONALITY_CANRECORDCOGENERATION", R.id.prog_settings_flag_cogen, R.id.prog_settings_flag_cogen_label, R.string.flag_attivo, R.string.flag_disattivo);
            setEnabledFieldValue (rootView, configurationToken, "measures.Flags.flag_unbalance", "FUNCTIONALITY_CANRECORDUNBALANCE", R.id.prog_settings_flag_unbalance, R.id.prog_settings_flag_unbalance_label, R.string.flag_attivo, R.string.flag_disattivo);
            setEnabledFieldValue (rootView, configurationToken, "measures.Flags.flag_harmonicsV", "FUNCTIONALITY_CANRECORDHARMONICS", R.id.prog_settings_flag_harmonicsv, R.id.prog_settings_flag_harmonicsv_label, R.string.flag_attivo, R.string.flag_disattivo);
            setEnabledFieldValue (rootView, configurationToken, "measures.Flags.flag_harmonicsI", "FUNCTIONALITY_CANRECORDHARMONICS", R.id.prog_settings_flag_harmonicsi, R.id.prog_settings_flag_harmonicsi_label, R.string.flag_attivo, R.string.flag_disattivo);

            // The full-scale spinner has no stored choices, so it starts empty and disabled; the
            // clamp listener below fills it.
            final Spinner tipoPinzeSpinner = populateSpinner (rootView, R.id.prog_settings_tipopinze,  false);
            final Spinner fondoScalaCorrentiSpinner = populateSpinner (rootView, R.id.prog_settings_fondoscalacorrenti,  false);
            // Each clamp selection reloads the full-scale choices from the clamp1.<selected name>
            // token. The previous full-scale selection is reselected when the new list still
            // contains it; otherwise the spinner keeps its default selection. The full-scale
            // spinner is enabled exactly when the clamp spinner is.
            tipoPinzeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    fondoScalaCorrentiSpinner.setEnabled(tipoPinzeSpinner.isEnabled());
                    if (tipoPinzeSpinner.isEnabled()) {
                        String tipoPinzeValue = ((SpinnerItemValue)tipoPinzeSpinner.getSelectedItem()).getValue().toString();
                        SpinnerItemValue[] values = dataForTokenPath(configurationToken, String.format("clamp1.%s", tipoPinzeValue));
                        SpinnerItemValue fondoScalaCorrentiValue = null;
                        if (fondoScalaCorrentiSpinner.getSelectedItem() != null) {
                            fondoScalaCorrentiValue = (SpinnerItemValue) fondoScalaCorrentiSpinner.getSelectedItem();
                        }

                        ArrayAdapter<SpinnerItemValue> adapter = (ArrayAdapter<SpinnerItemValue>)fondoScalaCorrentiSpinner.getAdapter();
                        adapter.clear();
                        adapter.addAll(new ArrayList<SpinnerItemValue>(Arrays.asList(values)));
                        adapter.notifyDataSetChanged();
                        // When nothing was selected, fondoScalaCorrentiValue is null and the list
                        // holds no null items, so the position is -1 and no selection is forced.
                        int prevValuePosition = adapter.getPosition (fondoScalaCorrentiValue);
                        if (prevValuePosition >= 0)
                            fondoScalaCorrentiSpinner.setSelection(prevValuePosition);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // The neutral clamp and its full scale take their enabled state from the system-type
            // spinner, not from their own choice count.
            final Spinner tipoPinzeNeutroSpinner = populateSpinner (rootView, R.id.prog_settings_tipopinzeneutro,  false);
            tipoPinzeNeutroSpinner.setEnabled(tipoSistemaSpinner.isEnabled());
            final Spinner fsCorrentiNeutro = populateSpinner (rootView, R.id.prog_settings_fondoscalacorrenti_neutro,  false);
            fsCorrentiNeutro.setEnabled(tipoSistemaSpinner.isEnabled());

            // Chooses which rows fit the selected system type. The neutral clamp rows are shown
            // for the listed phase types, with 3ph4w left out for PQA819 and PQAIR1 protocols, and
            // only when the protocol's clamp2 token has sub-items. Every other type hides them.
            // The unbalance row reads inactive for the single-phase-like types and active for the
            // rest.
            tipoSistemaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String value = tipoSistemaSpinner.getSelectedItem().toString();
                    String metaProtocolName = fragment.metaProtocol.readName();
                    if ((value.equals(Phase.PHASE_3ph4w.toValue()) && !metaProtocolName.contains("PQA819") && !metaProtocolName.contains("PQAIR1")) || value.equals(Phase.PHASE_openleg.toValue()) || value.equals(Phase.PHASE_3ph3w2andHalf.toValue())
                                                                 || value.equals(Phase.PHASE_1ph3w.toValue()) || value.equals(Phase.PHASE_3ph4whighleg.toValue()) || value.equals(Phase.PHASE_3ph4wpe.toValue())) {
                        DataToken clamps2Token = configurationToken.tokenForPath("clamp2");
                        if (clamps2Token != null && clamps2Token.getSubdata() != null && clamps2Token.getSubdata().size() > 0) {
                            setVisibilityWithLabel(tipoPinzeNeutroSpinner, View.VISIBLE);
                            setVisibilityWithLabel(fsCorrentiNeutro, View.VISIBLE);
                        }
                    }
                    else {
                        setVisibilityWithLabel(tipoPinzeNeutroSpinner, View.GONE);
                        setVisibilityWithLabel(fsCorrentiNeutro, View.GONE);
                    }

                    if (value.equals(Phase.PHASE_1ph.toValue()) || value.equals(Phase.PHASE_1ph3w.toValue()) || value.equals(Phase.PHASE_3ph3w2andHalf.toValue()) || value.equals(Phase.PHASE_openleg.toValue())) {
                        if (fragment.getView() != null)
                            ((TextView)fragment.getView().findViewById(R.id.prog_settings_flag_unbalance)).setText(R.string.flag_disattivo);
                    }
                    else {
                        ((TextView)fragment.getView().findViewById(R.id.prog_settings_flag_unbalance)).setText(R.string.flag_attivo);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    setVisibilityWithLabel(tipoPinzeNeutroSpinner, View.GONE);
                    setVisibilityWithLabel(fsCorrentiNeutro, View.GONE);
                }
            });
            // Reloads the neutral full-scale list from clamp2.<selected name>, sets the adapter
            // again, and reselects the previous value when it is still offered.
            tipoPinzeNeutroSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    fsCorrentiNeutro.setEnabled(tipoPinzeNeutroSpinner.isEnabled());
                    // Without a clamp2 list in the protocol the full scale read from the header
                    // stays.
                    if (tipoPinzeNeutroSpinner.isEnabled() && configurationToken.tokenForPath("clamp2") != null) {
                        String tipoPinzeValue = ((SpinnerItemValue) tipoPinzeNeutroSpinner.getSelectedItem()).getValue().toString();
                        SpinnerItemValue[] strings = dataForTokenPath(configurationToken, String.format("clamp2.%s", tipoPinzeValue));
                        SpinnerItemValue fsValue = null;
                        if (fsCorrentiNeutro.getSelectedItem() != null)
                            fsValue = (SpinnerItemValue) fsCorrentiNeutro.getSelectedItem();
                        ArrayAdapter<SpinnerItemValue> adapter = (ArrayAdapter<SpinnerItemValue>)fsCorrentiNeutro.getAdapter();
                        adapter.clear();
                        adapter.addAll(new ArrayList<SpinnerItemValue>(Arrays.asList(strings)));
                        adapter.notifyDataSetChanged();
                        int prevValuePosition = adapter.getPosition (fsValue);
                        fsCorrentiNeutro.setAdapter(adapter);
                        if (prevValuePosition >= 0)
                            fsCorrentiNeutro.setSelection(prevValuePosition);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // The active text is what the anomalies listener compares against to show the
            // threshold rows.
            String anomaliaAttivaStr = getResources().getString(R.string.flag_attivo);
            final Spinner anomalieNumSpinner = populateSpinner (rootView, R.id.prog_settings_anomalie_num, false);
            // Without the anomaly recording functionality the spinner is always disabled; with it,
            // the state chosen by populateSpinner stays.
            if (metaProtocol.isFunctionalityEnabled("FUNCTIONALITY_CANRECORDANOMALIES")) {
                anomalieNumSpinner.setEnabled(anomalieNumSpinner.isEnabled());
            }
            else {
                anomalieNumSpinner.setEnabled(false);
            }
            // The three threshold spinners are editable only when the anomalies spinner is.
            final Spinner anomalieVNominaleSpinner = populateSpinner (rootView, R.id.prog_settings_anom_v_nominale, false);
            anomalieVNominaleSpinner.setEnabled(anomalieNumSpinner.isEnabled());
            final Spinner anomalieMinSpinner = populateSpinner (rootView, R.id.prog_settings_anom_min, false);
            anomalieMinSpinner.setEnabled(anomalieNumSpinner.isEnabled());
            final Spinner anomalieMaxSpinner = populateSpinner (rootView, R.id.prog_settings_anom_max, false);
            anomalieMaxSpinner.setEnabled(anomalieNumSpinner.isEnabled());
            // The nominal, minimum and maximum rows are shown only while the selected text equals
            // the active label.
            anomalieNumSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    String value = anomalieNumSpinner.getSelectedItem().toString();
                    if (value.equals(anomaliaAttivaStr)) {
                        setVisibilityWithLabel(anomalieVNominaleSpinner, View.VISIBLE);
                        setVisibilityWithLabel(anomalieMinSpinner, View.VISIBLE);
                        setVisibilityWithLabel(anomalieMaxSpinner, View.VISIBLE);
                    } else {
                        setVisibilityWithLabel(anomalieVNominaleSpinner, View.GONE);
                        setVisibilityWithLabel(anomalieMinSpinner, View.GONE);
                        setVisibilityWithLabel(anomalieMaxSpinner, View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    setVisibilityWithLabel(anomalieVNominaleSpinner, View.GONE);
                    setVisibilityWithLabel(anomalieMinSpinner, View.GONE);
                    setVisibilityWithLabel(anomalieMaxSpinner, View.GONE);
                }
            });

        }
    }

    /**
     * Order matters: the instrument name feeds the system-type filter in the meta-protocol step,
     * and the header step selects values in adapters that the meta-protocol step creates.
     */
    private void populateViews () {
        populateInstrumentViews();
        populateMetaProtocolViews();
        populateHeaderViews();
    }

    /**
     * Leaving the screen removes the save action and hides the progress indicator, so no save can
     * start while it is paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        disableSaveButton();
    }

    /**
     * enableSaveButton also checks readOnly, so a read-only screen stays without a save action
     * here.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Coming back to the shown, editable screen gives the save action back.
        if (currentActivity != null && !isHidden()) {
            enableSaveButton();
        }
    }

    /**
     * Hiding the fragment removes the save action; showing it restores the action only on a
     * writable screen.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (currentActivity != null) {
            if (!hidden && !readOnly) {
                enableSaveButton();
            } else {
                disableSaveButton();
            }
        }
    }
    /**
     * instrumentConnector is fetched only while still null, so a connector kept from an earlier
     * attach is reused.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof MainActivity) {
            currentActivity = (MainActivity) activity;
            if (instrumentConnector == null)
                instrumentConnector = currentActivity.getInstrumentConnector();
        }
    }

    /**
     * Puts a save label on the activity's right toolbar button, wired to onSaveButtonClick, and
     * hides the progress indicator. A read-only screen gets neither, and this needs
     * currentActivity to be set.
     */
    private void enableSaveButton() {
        if (!readOnly) {
            final ProgrammingSettingsFragment fragment = this;
            currentActivity.setRightToolbarButtonClick(new View.OnClickListener() {
                                                           @Override
                                                           public void onClick(View v) {
                                                               fragment.onSaveButtonClick(v);
                                                           }
                                                       }, R.string.salva
            );

            currentActivity.hideRightProgress();
        }
    }

    /**
     * Clearing the click listener removes the save action; guarded so it can run before attach.
     */
    private void disableSaveButton() {
        if (currentActivity != null) {
            currentActivity.setRightToolbarButtonClick(null);
            currentActivity.hideRightProgress();
        }
    }

    /**
     * For the system-type id, the unbalance row reads inactive for the four single-phase-like
     * types and is left unchanged otherwise; for any other spinner id the unbalance row is set to
     * active.
     */
    private void refreshSpinnerValuesAfterSelection (View rootView, int spinnerId) {
        if (spinnerId == R.id.prog_settings_tiposistema) {
            Phase phaseSelected = Phase.decidePhase (((Integer) getSpinnerValue(rootView, R.id.prog_settings_tiposistema)).intValue());
            if (phaseSelected == Phase.PHASE_1ph || phaseSelected == Phase.PHASE_1ph3w || phaseSelected == Phase.PHASE_3ph3w2andHalf | phaseSelected == Phase.PHASE_openleg) {
                ((TextView)rootView.findViewById(R.id.prog_settings_flag_unbalance)).setText(R.string.flag_disattivo);
            }
        }
        else {
            ((TextView)rootView.findViewById(R.id.prog_settings_flag_unbalance)).setText(R.string.flag_attivo);
        }
    }

    /**
     * Text counterpart of getSpinnerValue: returns the selected item's displayed text, or null
     * when the id is not a Spinner or nothing is selected.
     */
    private String getSpinnerTextValue (View rootView, int spinnerId) {
        SpinnerItemValue val = null;
        View view = rootView.findViewById(spinnerId);
        if (view instanceof Spinner) {
            Spinner value = (Spinner) view;
            if (value.getSelectedItem() != null) {
                val = (SpinnerItemValue) value.getSelectedItem();
                return val.toString();
            }
        }

        return null;
    }

}
