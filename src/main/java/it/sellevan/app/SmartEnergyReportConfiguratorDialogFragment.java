/*
 * Shows a dialog where the user picks an analysis window, a unit price and optional client
 * references, then builds a JSON energy report and passes it to MainActivity for download. The
 * fields are filled only when three things are all present: the finished view, a recording data
 * source and a measure. populateValues is called from onViewCreated and from both setters, so
 * those three can arrive in any order. The two Calendar fields are the shared state: the picker
 * listeners and populateValues write them, and generateReport reads them. The text inputs only
 * mirror the calendars and are checked just for emptiness.
 */
package it.sellevan.app;

import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import com.pelsavik.android.DateUtils;
import com.pelsavik.android.Utils;

import it.sellevan.app.core.Measure;
import it.sellevan.app.core.RecordingDataSource;
import it.sellevan.app.core.RecordingHeader;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmartEnergyReportConfiguratorDialogFragment extends DialogFragment{

    private TextView closeButton;
    private TextView generateReportButton;

    private EditText startAnalysisDateInput;
    private EditText startAnalysisTimeInput;
    private EditText endAnalysisDateInput;
    private EditText endAnalysisTimeInput;
    private EditText unitPriceInput;
    private CheckBox insertReferencesCheckBox;

    private ViewGroup referencesContainer;
    private EditText ragioneSocialeInput;
    private EditText addressInput;
    private EditText telephoneInput;
    private EditText emailInput;
    private EditText operatorInput;
    private EditText notesInput;

    /**
     * These calendars hold the chosen start and end instants. Validation, offsets and the report
     * timestamps all come from them, never from parsing the text inputs.
     */
    private Calendar startAnalysisCalendar;
    private Calendar endAnalysisCalendar;

    private RecordingDataSource recordingDataSource;
    private Measure measure;
    /**
     * This stays null until onViewCreated has found the views and created the calendars, so
     * populateValues can safely be called by a setter before then. It is only null-checked and is
     * never set back to false.
     */
    private Boolean onViewCreatedEnded = null;

    /**
     * Both collaborators start null and must be supplied through the setters. generateReport calls
     * recordingDataSource.getHeader() with no null check, so setRecordingDataSource must have run
     * before the generate button is pressed.
     */
    public SmartEnergyReportConfiguratorDialogFragment() {
        recordingDataSource = null;
        measure = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.dialog_smart_energy_report_configurator, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeButton = (TextView) view.findViewById(R.id.dialog_smart_energy_report_configurator_close);
        generateReportButton = (TextView) view.findViewById(R.id.dialog_smart_energy_report_configurator_generate_report);

        startAnalysisDateInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_start_analysis_date_input);
        startAnalysisTimeInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_start_analysis_time_input);
        endAnalysisDateInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_end_analysis_date_input);
        endAnalysisTimeInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_end_analysis_time_input);
        unitPriceInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_unit_price_input);
        insertReferencesCheckBox = (CheckBox) view.findViewById(R.id.dialog_smart_energy_report_configurator_insert_references_checkbox);

        referencesContainer = (ViewGroup) view.findViewById(R.id.dialog_smart_energy_report_configurator_references_container);
        ragioneSocialeInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_ragione_sociale_input);
        addressInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_address_input);
        telephoneInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_telephone_input);
        emailInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_email_input);
        operatorInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_operator_input);
        notesInput = (EditText) view.findViewById(R.id.dialog_smart_energy_report_configurator_notes_input);

        // Both calendars start at the current time. populateValues replaces them with the
        // recording bounds once data is available. Without a data source, the pickers open on
        // "now".
        startAnalysisCalendar = Calendar.getInstance();
        endAnalysisCalendar = Calendar.getInstance();

        // The anonymous listeners below reach the fragment's fields and methods through this
        // reference.
        final SmartEnergyReportConfiguratorDialogFragment fragment = this;

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.dismiss();
            }
        });

        generateReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.generateReport();
            }
        });

        // This listener changes only the year, month and day, so a time already picked or
        // populated is kept. The input then shows the result in the locale's short date format.
        final DatePickerDialog.OnDateSetListener startAnalysisDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Save the date
                fragment.startAnalysisCalendar.set(Calendar.YEAR, year);
                fragment.startAnalysisCalendar.set(Calendar.MONTH, monthOfYear);
                fragment.startAnalysisCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                fragment.startAnalysisDateInput.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(fragment.startAnalysisCalendar.getTime()));
            }
        };

        startAnalysisDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the calendar's current date, so after populateValues it
                // starts on the recording's first day.
                DatePickerDialog startAnalysisDateDialog = new DatePickerDialog(getActivity(),
                        startAnalysisDateListener,
                        fragment.startAnalysisCalendar.get(Calendar.YEAR),
                        fragment.startAnalysisCalendar.get(Calendar.MONTH),
                        fragment.startAnalysisCalendar.get(Calendar.DAY_OF_MONTH)
                );
                // This hides the calendar widget so that only the date spinners are shown.
                startAnalysisDateDialog.getDatePicker().setCalendarViewShown(false);
                startAnalysisDateDialog.show();
            }
        });

        final TimePickerDialog.OnTimeSetListener startAnalysisTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                // Save the time
                fragment.startAnalysisCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                // Hour and minute replace the current values while the date is left untouched.
                fragment.startAnalysisCalendar.set(Calendar.MINUTE, minute);
                // Seconds are cleared so the picked minute is not shifted by seconds left over
                // from the initial value.
                fragment.startAnalysisCalendar.set(Calendar.SECOND, 0);

                fragment.startAnalysisTimeInput.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(fragment.startAnalysisCalendar.getTime()));
            }
        };

        startAnalysisTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog startAnalysisTimeDialog = new TimePickerDialog(getActivity(),
                        startAnalysisTimeListener,
                        fragment.startAnalysisCalendar.get(Calendar.HOUR_OF_DAY),
                        fragment.startAnalysisCalendar.get(Calendar.MINUTE),
                        true
                );

                startAnalysisTimeDialog.show();
            }
        });

        // This mirrors the start date listener but writes to endAnalysisCalendar.
        final DatePickerDialog.OnDateSetListener endAnalysisDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Save the date
                fragment.endAnalysisCalendar.set(Calendar.YEAR, year);
                fragment.endAnalysisCalendar.set(Calendar.MONTH, monthOfYear);
                fragment.endAnalysisCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                fragment.endAnalysisDateInput.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(fragment.endAnalysisCalendar.getTime()));
            }
        };

        endAnalysisDateInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog endAnalysisDateDialog = new DatePickerDialog(getActivity(),
                        endAnalysisDateListener,
                        fragment.endAnalysisCalendar.get(Calendar.YEAR),
                        fragment.endAnalysisCalendar.get(Calendar.MONTH),
                        fragment.endAnalysisCalendar.get(Calendar.DAY_OF_MONTH)
                );
                endAnalysisDateDialog.getDatePicker().setCalendarViewShown(false);
                endAnalysisDateDialog.show();
            }
        });

        // This mirrors the start time listener but writes to endAnalysisCalendar, also clearing
        // the seconds.
        final TimePickerDialog.OnTimeSetListener endAnalysisTimeListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute)
            {
                // Save the time
                fragment.endAnalysisCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                fragment.endAnalysisCalendar.set(Calendar.MINUTE, minute);
                fragment.endAnalysisCalendar.set(Calendar.SECOND, 0);

                fragment.endAnalysisTimeInput.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(fragment.endAnalysisCalendar.getTime()));
            }
        };

        endAnalysisTimeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog endAnalysisTimeDialog = new TimePickerDialog(getActivity(),
                        endAnalysisTimeListener,
                        fragment.endAnalysisCalendar.get(Calendar.HOUR_OF_DAY),
                        fragment.endAnalysisCalendar.get(Calendar.MINUTE),
                        true
                );

                endAnalysisTimeDialog.show();
            }
        });

        // Hiding the container does not clear its inputs. generateReport ignores them unless the
        // box is checked, so hidden values never reach the report.
        insertReferencesCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    fragment.referencesContainer.setVisibility(View.VISIBLE);
                else
                    fragment.referencesContainer.setVisibility(View.GONE);
            }
        });

        // Read client data heading information
        SharedPreferences clientHeadingData = Utils.readClientHeadingData(getActivity());
        // These four keys are the ones generateReport saves through Utils.saveClientHeadingData.
        // Operator and notes are not stored, so they always start empty.
        String ragioneSociale = clientHeadingData.getString("ragione_sociale", null);
        String address = clientHeadingData.getString("address", null);
        String telephone = clientHeadingData.getString("telephone", null);
        String email = clientHeadingData.getString("email", null);

        // Populate client data heading information
        if(ragioneSociale != null && !ragioneSociale.isEmpty())
            ragioneSocialeInput.setText(ragioneSociale);

        if(address != null && !address.isEmpty())
            addressInput.setText(address);

        if(telephone != null && !telephone.isEmpty())
            telephoneInput.setText(telephone);

        if(email != null && !email.isEmpty())
            emailInput.setText(email);

        // The flag must be set before the call below so that a data source and measure supplied
        // earlier can fill the fields now.
        onViewCreatedEnded = true;

        populateValues();
    }

    /**
     * This does nothing until the view, data source and measure are all set. It then sets start to
     * the recording begin and end to the last sample time, and overwrites the four inputs. Each
     * setter call repeats this, replacing any dates the user has already picked.
     */
    public void populateValues() {
        // If the view is ready and both the data source and the measure have been set, populate the fields
        if(onViewCreatedEnded != null && recordingDataSource != null && measure != null)
        {
            // Set the dates initial value
            Date registrationBeginDate = recordingDataSource.getHeader().getRecordingDateBegin();
            startAnalysisCalendar.setTime(registrationBeginDate);

            // The span is period × (count − 1) seconds, because n samples cover n − 1 intervals.
            // For example, a 60 s period with 10 samples gives 540 s, so the end is 9 minutes
            // after the begin. The 1000L below forces long arithmetic for the millisecond
            // conversion.
            Integer registrationPeriod = recordingDataSource.getHeader().getIntegrationPeriod() * (recordingDataSource.getHeader().getIntegrationPeriodsNumber() - 1);
            Date registrationEndDate = new Date(registrationBeginDate.getTime() + registrationPeriod * 1000L);
            endAnalysisCalendar.setTime(registrationEndDate);

            startAnalysisDateInput.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(startAnalysisCalendar.getTime()));
            startAnalysisTimeInput.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(startAnalysisCalendar.getTime()));
            endAnalysisDateInput.setText(DateFormat.getDateInstance(DateFormat.SHORT).format(endAnalysisCalendar.getTime()));
            endAnalysisTimeInput.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(endAnalysisCalendar.getTime()));
        }
    }

    private void generateReport()
    {
        // The button stays unclickable while the report is built, which blocks a second
        // submission. Every exit path below makes it clickable again.
        generateReportButton.setClickable(false);

        String startAnalysisDate = startAnalysisDateInput.getText().toString();
        String startAnalysisTime = startAnalysisTimeInput.getText().toString();
        String endAnalysisDate = endAnalysisDateInput.getText().toString();
        String endAnalysisTime = endAnalysisTimeInput.getText().toString();

        // Only emptiness is checked here. The instants themselves come from the calendars, which
        // always hold a value.
        if(startAnalysisDate.isEmpty() || startAnalysisTime.isEmpty() || endAnalysisDate.isEmpty() || endAnalysisTime.isEmpty())
        {
            ((MainActivity) getActivity()).showAlert(getString(R.string.attenzione),
                    getString(R.string.field_insertion_not_complete));

            generateReportButton.setClickable(true);

            return;
        }

        RecordingHeader header = recordingDataSource.getHeader();

        Date registrationBeginDate = header.getRecordingDateBegin();
        Integer integrationPeriod = header.getIntegrationPeriod();
        Integer integrationPeriodsNumber = header.getIntegrationPeriodsNumber();

        // This is the same end-of-recording computation as in populateValues, so the allowed range
        // matches the prefilled end.
        Integer registrationPeriod = integrationPeriod * (integrationPeriodsNumber - 1);
        Date registrationEndDate = new Date(registrationBeginDate.getTime() + registrationPeriod * 1000L);

        // Check if the selected dates are in the specified range
        if((startAnalysisCalendar.getTime().before(registrationBeginDate) || startAnalysisCalendar.getTime().after(registrationEndDate) ||
                endAnalysisCalendar.getTime().before(registrationBeginDate) || endAnalysisCalendar.getTime().after(registrationEndDate)) || startAnalysisCalendar.getTime().after(endAnalysisCalendar.getTime()))
        {
            ((MainActivity) getActivity()).showAlert(getString(R.string.attenzione),
                    getString(R.string.smart_energy_report_wrong_dates_error));

            generateReportButton.setClickable(true);

            return;
        }

        try{

            JSONObject reportJson = new JSONObject();
            reportJson.putOpt("instrument_name", header.getInstrumentName());
            reportJson.putOpt("instrument_serial_number", header.getSerialNumber());
            reportJson.putOpt("start_analysis", DateUtils.formatDate(startAnalysisCalendar.getTime(), "dd/MM/yyyy HH:mm:ss"));
            reportJson.putOpt("end_analysis", DateUtils.formatDate(endAnalysisCalendar.getTime(), "dd/MM/yyyy HH:mm:ss"));

            // Compute the seconds passed from the beginning of the recording to the selected start and end of the analysis
            int startSecond = (int) Math.abs((startAnalysisCalendar.getTime().getTime() - registrationBeginDate.getTime()) / 1000.0);
            int endSecond = (int) Math.abs((endAnalysisCalendar.getTime().getTime() - registrationBeginDate.getTime()) / 1000.0);

            // This fetches the chosen measure's values between the two offsets, passing the
            // integration period along with them.
            ArrayList<Object> powerValues = recordingDataSource.getValuesForMeasureInInterval(measure, startSecond, endSecond, integrationPeriod);

            // Each energy value is the energy of all values up to and including the current one,
            // divided by 1000. For values v0, v1 and v2, the series is E([v0]), E([v0,v1]) and
            // E([v0,v1,v2]), a running total. Because each step recomputes from the first value,
            // the work grows quadratically with the number of values.
            ArrayList<Object> tempPowerValues = new ArrayList<>();
            ArrayList<Double> energyValues = new ArrayList<>();
            for(Object value : powerValues)
            {
                tempPowerValues.add(value);
                energyValues.add(recordingDataSource.energyFromValues(tempPowerValues)/1000.0);
            }

            // JSONArray is built from the list of doubles, so the report's values are the
            // cumulative energies, not the raw power values.
            reportJson.putOpt("values", new JSONArray(energyValues));
            reportJson.putOpt("integration_period", integrationPeriod);

            // The total uses the same /1000 scale as the series, so it matches the series' last
            // element.
            Double totalEnergy = recordingDataSource.energyFromValues(powerValues)/1000.0;
            reportJson.putOpt("total_energy", totalEnergy);

            // The price defaults to 0 when parsing fails. An empty input throws
            // NumberFormatException and lands in the empty catch. A comma is accepted as the
            // decimal separator, so "0,25" becomes 0.25.
            Double unitPrice = 0.0;
            try{
                String unitPriceString = unitPriceInput.getText().toString();
                unitPrice = Double.valueOf(unitPriceString.replace(",", "."));
            }
            catch (NumberFormatException e)
            {}
            reportJson.putOpt("unit_price", unitPrice);
            // The total price is totalEnergy × unitPrice, for example 12.5 × 0.25 = 3.125. With no
            // valid price it is 0.
            reportJson.putOpt("total_price", totalEnergy * unitPrice);

            // Only non-empty reference fields are written, so a blank field's key is absent from
            // the JSON rather than set to an empty string.
            if(insertReferencesCheckBox.isChecked())
            {
                String ragioneSociale = ragioneSocialeInput.getText().toString();
                String address = addressInput.getText().toString();
                String telephone = telephoneInput.getText().toString();
                String email = emailInput.getText().toString();
                String operator = operatorInput.getText().toString();
                String notes = notesInput.getText().toString();

                if(!ragioneSociale.isEmpty())
                    reportJson.putOpt("ragione_sociale", ragioneSociale);

                if(!address.isEmpty())
                    reportJson.putOpt("address", address);

                if(!telephone.isEmpty())
                    reportJson.putOpt("telephone", telephone);

                if(!email.isEmpty())
                    reportJson.putOpt("email", email);

                if(!operator.isEmpty())
                    reportJson.putOpt("operator", operator);

                if(!notes.isEmpty())
                    reportJson.putOpt("notes", notes);

                // Save them for future analysis
                Utils.saveClientHeadingData(getActivity(), ragioneSociale, address, telephone, email);
            }

            ((MainActivity) getActivity()).downloadSmartEnergyReport(reportJson);
            generateReportButton.setClickable(true);

            dismiss();
        }catch (JSONException e)
        {
            e.printStackTrace();
            generateReportButton.setClickable(true);
        }
    }

    /**
     * This stores the source and tries to fill the fields, which resets both calendars to the
     * recording bounds once the view and measure are also present.
     */
    public void setRecordingDataSource(RecordingDataSource recordingDataSource)
    {
        this.recordingDataSource = recordingDataSource;

        populateValues();
    }

    /**
     * This stores the measure and tries to fill the fields. The measure selects which values
     * generateReport fetches.
     */
    public void setMeasure(Measure measure) {
        this.measure = measure;

        populateValues();
    }

}
