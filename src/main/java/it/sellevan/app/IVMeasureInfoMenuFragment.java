/*
 * Shows one stored I-V measure in a side-drawer screen and lets the user edit five of its
 * parameters before saving them back. setIVGenericCollection loads the measure, copies the
 * editable values into the temp fields, and draws both the editable list and the read-only
 * results. Each edit dialog hands its parsed value to a callback. The callback updates a temp
 * field, calls enableSaveChangesIfNeeded and redraws the list through populateList. The measure
 * object is not touched until the save dialog runs saveChanges, which writes the temp values into
 * it and passes it to the caller fragment; the media buttons instead swap in the collection
 * returned by their forms.
 */
package it.sellevan.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavik.android.Callback;
import com.pelsavik.android.Utils;

import it.sellevan.app.core.IVCollection;
import it.sellevan.app.core.IVGenericCollection;
import it.sellevan.app.core.IVUtils;
import it.sellevan.app.database.models.CloudItem;

import org.jetbrains.annotations.Nullable;

/**
 * The host must call onCreateView before setIVGenericCollection, because the latter writes into
 * the looked-up views and uses res. setCallerFragment, setCloudItem and setRelatedMeasureItem
 * should also be called before the user taps save, a media button or the parameters button, since
 * those handlers read the fields without null checks.
 */
public class IVMeasureInfoMenuFragment extends LeftDrawerMenuFragment {

    private TextView measureName;
    private TextView saveChanges;
    private ViewGroup nOfPanels;
    private ViewGroup irradiance;
    private ViewGroup temperatureMode;
    private ViewGroup junctionTemperature;
    private ViewGroup age;
    private TextView nOfPanelsValue;
    private TextView irradianceValue;
    private TextView temperatureModeValue;
    private TextView junctionTemperatureValue;
    private TextView ageValue;

    private ViewGroup relatedMeasureItem;
    /**
     * The measure being shown. saveChanges writes the edits into it in place, and each media form
     * callback replaces it with the collection the form returns.
     */
    private IVGenericCollection collection;
    /**
     * Passed unchanged to every media form and to the caller's saveNewConfiguration.
     */
    private CloudItem cloudItem;
    private Resources res;
    /**
     * Receives the edited collection in saveChanges and is also passed on when the parameters
     * screen is opened.
     */
    private IVTreeMenuFragment callerFragment;

    private ViewGroup videoButton;
    private ViewGroup audioButton;
    private ViewGroup photoButton;
    private ViewGroup textButton;
    private ViewGroup parametersButton;

    private ImageView videoButtonEnabled;
    private ImageView audioButtonEnabled;
    private ImageView photoButtonEnabled;
    private ImageView textButtonEnabled;

    private View loader;
    private TextView panelName;

    /**
     * Pending, unsaved values for the editable parameters. populateList displays them,
     * enableSaveChangesIfNeeded compares them with the collection, and saveChanges writes them
     * into it. The starting values here are replaced when initTempParameterValues runs.
     */
    private int tempNOfPanelsValue = Integer.MIN_VALUE;
    private int tempIrradianceValue = Integer.MIN_VALUE;
    /**
     * Stays empty until initTempParameterValues loads it, so until then the junction temperature
     * click shows the warning instead of the edit dialog.
     */
    private String tempTemperatureModeValue = "";
    private float tempJunctionTemperatureValue = Float.MIN_VALUE;
    private float tempAgeValue = Float.MIN_VALUE;
    private String tempPanelName = "";

    private String title;

    @Override
    protected int getLayout() {
        return R.layout.iv_measure_info_fragment;
    }

    @Override
    protected String getActionBarText(String prevTitle) {
        // Uses the fragment's own title when one is set and otherwise keeps whatever title the
        // action bar showed before.
        return title != null ? title : prevTitle;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected void onShow() {
        super.onShow();
    }

    @Override
    protected void onHide() {
        super.onHide();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // All views are looked up once here and kept in fields. res is also set here, so
        // setIVGenericCollection and the dialogs depend on this having run first.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        res = getActivity().getResources();

        measureName = (TextView) view.findViewById(R.id.iv_measure_info_header_measure_name);
        saveChanges = (TextView) view.findViewById(R.id.iv_measure_info_save_changes);
        // Save starts disabled and is only enabled by an edit that differs from the stored
        // measure, or by loading with a new panel chosen.
        disableSaveChanges();
        nOfPanels = (ViewGroup) view.findViewById(R.id.iv_measure_info_n_of_panels);
        irradiance = (ViewGroup) view.findViewById(R.id.iv_measure_info_irradiance);
        temperatureMode = (ViewGroup) view.findViewById(R.id.iv_measure_info_temperature_mode);
        junctionTemperature = (ViewGroup) view.findViewById(R.id.iv_measure_info_junction_temperature);
        age = (ViewGroup) view.findViewById(R.id.iv_measure_info_module_age);
        nOfPanelsValue = (TextView) view.findViewById(R.id.iv_measure_info_n_of_panels_value);
        irradianceValue = (TextView) view.findViewById(R.id.iv_measure_info_irradiance_value);
        temperatureModeValue = (TextView) view.findViewById(R.id.iv_measure_info_temperature_mode_value);
        junctionTemperatureValue = (TextView) view.findViewById(R.id.iv_measure_info_junction_temperature_value);
        ageValue = (TextView) view.findViewById(R.id.iv_measure_info_module_age_value);
        videoButton = (ViewGroup) view.findViewById(R.id.iv_measure_info_video_button);
        audioButton = (ViewGroup) view.findViewById(R.id.iv_measure_info_audio_button);
        photoButton = (ViewGroup) view.findViewById(R.id.iv_measure_info_photo_button);
        textButton = (ViewGroup) view.findViewById(R.id.iv_measure_info_text_button);
        videoButtonEnabled = (ImageView) view.findViewById(R.id.iv_measure_info_video_button_enabled);
        audioButtonEnabled = (ImageView) view.findViewById(R.id.iv_measure_info_audio_button_enabled);
        photoButtonEnabled = (ImageView) view.findViewById(R.id.iv_measure_info_photo_button_enabled);
        textButtonEnabled = (ImageView) view.findViewById(R.id.iv_measure_info_text_button_enabled);

        parametersButton = (ViewGroup) view.findViewById(R.id.iv_measure_info_parameters_button);

        panelName = (TextView) view.findViewById(R.id.iv_measure_info_panel_name);

        loader = view.findViewById(R.id.iv_measure_info_loader);

        return view;

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Alias used by the anonymous listeners below to reach the fragment's private fields and
        // methods.
        final IVMeasureInfoMenuFragment fragment = this;

        saveChanges.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showSaveChangesDialog();
            }
        });

        nOfPanels.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hint shows the number stored in the collection, not the pending value. The
                // callback only runs for a positive integer, then stores it as pending, possibly
                // enables save, and redraws the list.
                fragment.showChangeIntParameterDialog(
                        fragment.res.getString(R.string.iv_number_of_panels),
                        String.valueOf(fragment.collection.getHeader().getNumberOfPanelsInString()),
                        new Callback<Integer>() {
                            @Override
                            public void call(Integer nOfPanels) {
                                fragment.tempNOfPanelsValue = nOfPanels;
                                fragment.enableSaveChangesIfNeeded();
                                fragment.populateList();
                            }
                        }
                );
            }
        });

        irradiance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Irradiance is entered as a float but kept as an int, so an entry of 850.9 is
                // stored as 850 by intValue, which truncates rather than rounds.
                fragment.showChangeFloatParameterDialog(
                        fragment.res.getString(R.string.iv_irradiance) + " (W/m2)",
                        String.valueOf(((IVCollection) fragment.collection).getIrradianceMeasured()),
                        new Callback<Float>() {
                            @Override
                            public void call(Float irradiance) {
                                fragment.tempIrradianceValue = irradiance.intValue();
                                fragment.enableSaveChangesIfNeeded();
                                fragment.populateList();
                            }
                        }
                );
            }
        });

        temperatureMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.showChangeTemperatureModeDialog(
                        fragment.res.getString(R.string.iv_temperature_mode),
                        new Callback<String>() {
                            @Override
                            public void call(String temperatureMode) {
                                // The mode dialog returns "AUTO" or "MAN", and the pending value
                                // is kept in lower case, for example "man".
                                fragment.tempTemperatureModeValue = temperatureMode.toLowerCase();
                                fragment.enableSaveChangesIfNeeded();
                                fragment.populateList();
                            }
                        });
            }
        });

        junctionTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the junction temperature can only be edited in manual temperature mode
                if (fragment.tempTemperatureModeValue.equalsIgnoreCase("man")) {
                    // This tests the pending mode, not the saved one, so switching to manual in
                    // this screen unlocks the edit before anything is saved. equalsIgnoreCase also
                    // matches a mode loaded in upper case from the header.
                    fragment.showChangeFloatParameterDialog(
                            fragment.res.getString(R.string.iv_junction_temperature) + " (\u00b0C)",
                            String.valueOf(((IVCollection) fragment.collection).getJunctionTemperature()),
                            new Callback<Float>() {
                                @Override
                                public void call(Float junctionTemperature) {
                                    fragment.tempJunctionTemperatureValue = junctionTemperature;
                                    fragment.enableSaveChangesIfNeeded();
                                    fragment.populateList();
                                }
                            }
                    );
                } else {
                    // In any mode other than manual, the only response to the tap is a warning
                    // dialog, and the pending junction temperature is left unchanged.
                    Utils.showAlertDialog(
                            fragment.getActivity(),
                            fragment.res.getString(R.string.warning),
                            fragment.res.getString(R.string.iv_cannot_change_junction_temperature)
                    );
                }
            }
        });

        age.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label joins the age and year strings as "age (years)". The hint is the
                // service age stored in the header.
                fragment.showChangeFloatParameterDialog(
                        String.format("%1$s (%2$s)", fragment.res.getString(R.string.iv_module_age), fragment.res.getString(R.string.years)),
                        String.valueOf(fragment.collection.getHeader().getAgeOfService()),
                        new Callback<Float>() {
                            @Override
                            public void call(Float age) {
                                fragment.tempAgeValue = age;
                                fragment.enableSaveChangesIfNeeded();
                                fragment.populateList();
                            }
                        }
                );
            }
        });

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form receives the current collection and cloud item. The collection it hands
                // back replaces the fragment's own, so later edits and saves act on that returned
                // object. The video indicator is then shown or hidden to match it.
                Utils.showVideoForm(fragment.getActivity(), fragment.collection, fragment.cloudItem, new Callback<IVGenericCollection>() {
                    @Override
                    public void call(IVGenericCollection collection) {
                        fragment.collection = collection;
                        if (fragment.collection.hasVideo()) {
                            fragment.videoButtonEnabled.setVisibility(View.VISIBLE);
                        } else {
                            fragment.videoButtonEnabled.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the video button: the returned collection replaces the current one,
                // and the audio indicator follows hasAudio.
                Utils.showAudioForm(fragment.getActivity(), fragment.collection, fragment.cloudItem, new Callback<IVGenericCollection>() {
                    @Override
                    public void call(IVGenericCollection collection) {
                        fragment.collection = collection;
                        if (fragment.collection.hasAudio()) {
                            fragment.audioButtonEnabled.setVisibility(View.VISIBLE);
                        } else {
                            fragment.audioButtonEnabled.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the video button, with the photo indicator following hasPhoto.
                Utils.showPhotoForm(fragment.getActivity(), fragment.collection, fragment.cloudItem, new Callback<IVGenericCollection>() {
                    @Override
                    public void call(IVGenericCollection collection) {
                        fragment.collection = collection;
                        if (fragment.collection.hasPhoto()) {
                            fragment.photoButtonEnabled.setVisibility(View.VISIBLE);
                        } else {
                            fragment.photoButtonEnabled.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the video button for the text comment, with the indicator following
                // hasComment.
                Utils.showCommentForm(fragment.getActivity(), fragment.collection, fragment.cloudItem, new Callback<IVGenericCollection>() {
                    @Override
                    public void call(IVGenericCollection collection) {
                        fragment.collection = collection;
                        if (fragment.collection.hasComment()) {
                            fragment.textButtonEnabled.setVisibility(View.VISIBLE);
                        } else {
                            fragment.textButtonEnabled.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });

        // Needs the host activity to be a MainActivity. It passes the current collection, which
        // may already have been replaced by a media form.
        parametersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) fragment.getActivity()).showIVParametersListMenuFragment(fragment.callerFragment, fragment.relatedMeasureItem, fragment.collection);
            }
        });

    }

    /**
     * Redraws the editable rows from the pending temp values rather than from the collection, so
     * each edit shows at once. Nothing is drawn while no collection has been set.
     */
    private void populateList() {
        if (collection != null) {
            nOfPanelsValue.setText(String.valueOf(tempNOfPanelsValue));
            // An irradiance of 65535 or more is shown as "---". For example, 70000 shows "---",
            // while 850 shows "850 W/m2".
            if (tempIrradianceValue >= 65535) {
                irradianceValue.setText("---");
            } else {
                irradianceValue.setText(String.format("%1$d %2$s", tempIrradianceValue, "W/m2"));
            }
            temperatureModeValue.setText(String.valueOf(tempTemperatureModeValue));
            // Values outside -20 to 100 are shown as "---", so 120.0 shows "---" and 25.0 shows
            // "25.0 °C". The pending value itself is kept either way.
            if (tempJunctionTemperatureValue < -20 || tempJunctionTemperatureValue > 100) {
                junctionTemperatureValue.setText("---");
            } else {
                junctionTemperatureValue.setText(String.format("%1$.1f %2$s", tempJunctionTemperatureValue, "\u00b0C"));
            }
            // The age row uses a format taken from a string resource, so its layout depends on the
            // translation.
            ageValue.setText(String.format(res.getString(R.string.iv_module_age_text), tempAgeValue));
            // The panel label comes from the collection's panel configuration, not from
            // tempPanelName.
            panelName.setText(collection.getHeader().getIVPanelConfiguration().getLabelPVModule());
        }
    }

    /**
     * Builds a single-field dialog with the current value as a greyed hint. The callback is only
     * reached for a parsable integer greater than zero.
     */
    private void showChangeIntParameterDialog(String message, String hint, final Callback<Integer> callback) {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(message);
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(Utils.convertDpToPixel(30, getActivity()), Utils.convertDpToPixel(20, getActivity()), Utils.convertDpToPixel(30, getActivity()), Utils.convertDpToPixel(10, getActivity()));
        final EditText input = new EditText(getActivity());
        input.setTextColor(res.getColor(R.color.primary_text));
        input.setHint(hint);
        input.setHintTextColor(res.getColor(R.color.tertiary_text));
        linearLayout.addView(input, params);
        dialog.setView(linearLayout);

        final IVMeasureInfoMenuFragment fragment = this;

        dialog.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int nOfPanels;
                        try {
                            // The hint is not text in the field, so pressing OK on an empty field
                            // does not keep the current value. Integer.valueOf("") throws, and the
                            // error toast is shown.
                            nOfPanels = Integer.valueOf(input.getText().toString());
                        } catch (NumberFormatException ex) {
                            dialog.dismiss();
                            Toast.makeText(fragment.getActivity(), fragment.res.getString(R.string.iv_change_parameters_dialog_error), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Zero and negative numbers, such as "0" or "-3", are refused with the
                        // same toast, and the callback is not called.
                        if (nOfPanels <= 0) {
                            Toast.makeText(fragment.getActivity(), fragment.res.getString(R.string.iv_change_parameters_dialog_error), Toast.LENGTH_SHORT).show();
                        } else {
                            callback.call(nOfPanels);
                        }
                    }
                }
        );

        dialog.setNegativeButton(
                res.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }
        );

        dialog.show();
    }

    /**
     * Same layout as the integer dialog, but any string Float.valueOf accepts is passed on with no
     * range check. A junction temperature of 150, for example, is stored as pending but displayed
     * as "---".
     */
    private void showChangeFloatParameterDialog(String message, String hint, final Callback<Float> callback) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(message);
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(Utils.convertDpToPixel(30, getActivity()), Utils.convertDpToPixel(20, getActivity()), Utils.convertDpToPixel(30, getActivity()), Utils.convertDpToPixel(10, getActivity()));
        final EditText input = new EditText(getActivity());
        input.setTextColor(res.getColor(R.color.primary_text));
        input.setHint(hint);
        input.setHintTextColor(res.getColor(R.color.tertiary_text));
        linearLayout.addView(input, params);
        dialog.setView(linearLayout);

        final IVMeasureInfoMenuFragment fragment = this;

        dialog.setPositiveButton(
                android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        float value;
                        try {
                            value = Float.valueOf(input.getText().toString());
                        } catch (NumberFormatException ex) {
                            dialog.dismiss();
                            Toast.makeText(fragment.getActivity(), fragment.res.getString(R.string.iv_change_parameters_dialog_error), Toast.LENGTH_SHORT).show();
                            return;
                        }
                        callback.call(value);
                    }
                }
        );

        dialog.setNegativeButton(
                res.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }
        );

        dialog.show();
    }

    /**
     * Offers the two localized mode labels, with the first, auto, preselected. The callback
     * receives the fixed strings "AUTO" or "MAN" rather than the labels.
     */
    private void showChangeTemperatureModeDialog(String title, final Callback<String> callback) {
        final String[] choices = new String[2];
        choices[0] = res.getString(R.string.iv_temperature_measurement_mode_auto);
        choices[1] = res.getString(R.string.iv_temperature_measurement_mode_manual);

        final IVMeasureInfoMenuFragment fragment = this;

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setSingleChoiceItems(choices, 0, null)
                .setNegativeButton(
                        res.getString(android.R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }
                )
                .setPositiveButton(
                        android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                                // Because item 0 is checked when the dialog opens, pressing OK
                                // without touching the list gives position 0 and so "AUTO".
                                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                // The chosen label is compared with the auto label again, so any
                                // choice other than auto yields "MAN".
                                if (choices[selectedPosition].equalsIgnoreCase(fragment.res.getString(R.string.iv_temperature_measurement_mode_auto))) {
                                    callback.call("AUTO");
                                } else {
                                    callback.call("MAN");
                                }
                            }
                        }
                );
        dialog.show();
    }

    /**
     * Offers three outcomes: the positive button saves as a new configuration (overwrite false),
     * the neutral button overwrites (overwrite true), and cancel does nothing, leaving the pending
     * edits in place.
     */
    private void showSaveChangesDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(res.getString(R.string.warning));
        dialog.setMessage(res.getString(R.string.iv_measure_info_save_changes));

        final IVMeasureInfoMenuFragment fragment = this;

        dialog.setPositiveButton(
                R.string.save_as_new,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        fragment.saveChanges(false);
                    }
                }
        );

        dialog.setNeutralButton(
                R.string.overwrite,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        fragment.saveChanges(true);
                    }
                }
        );

        dialog.setNegativeButton(
                res.getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }
        );

        dialog.show();
    }

    /**
     * Copies every pending value into the collection before handing it over, so the collection
     * object itself is changed even before the caller stores it. The irradiance goes in as the
     * truncated int held in tempIrradianceValue.
     */
    private void saveChanges(boolean overwrite) {
        ((IVCollection) collection).setIrradianceMeasured(tempIrradianceValue);
        ((IVCollection) collection).setJunctionTemperature(tempJunctionTemperatureValue);
        collection.getHeader().setNumberOfPanelsInString(tempNOfPanelsValue);
        collection.getHeader().setAgeOfService(tempAgeValue);
        collection.getHeader().setTemperatureMeasurementMode(tempTemperatureModeValue);
        callerFragment.saveNewConfiguration(relatedMeasureItem, collection, cloudItem, overwrite);
    }

    /**
     * Loads the pending values from the collection, treating it as an IVCollection. Irradiance is
     * cast to int here in the same way enableSaveChangesIfNeeded compares it, so an untouched
     * value never counts as a change.
     */
    private void initTempParameterValues() {
        tempNOfPanelsValue = collection.getHeader().getNumberOfPanelsInString();
        tempIrradianceValue = (int) ((IVCollection) collection).getIrradianceMeasured();
        tempTemperatureModeValue = collection.getHeader().getTemperatureMeasurementMode();
        tempJunctionTemperatureValue = ((IVCollection) collection).getJunctionTemperature();
        tempAgeValue = collection.getHeader().getAgeOfService();
        tempPanelName = collection.getHeader().getIVPanelConfiguration().getLabelPVModule();
    }

    public void setRelatedMeasureItem(ViewGroup relatedMeasureItem) {
        this.relatedMeasureItem = relatedMeasureItem;
    }

    /**
     * Sets a new measure and redraws the whole screen. It must run after onCreateView, because it
     * writes into the views and uses res.
     */
    public void setIVGenericCollection(IVGenericCollection collection, boolean newPanelChosen) {
        this.collection = collection;
        // Shows the measure label followed by the header's order number, for example the label and
        // 3 for order 3.
        measureName.setText(String.format("%1$s %2$d", res.getString(R.string.measure), this.collection.getHeader().getOrder()));
        // Save is reset to disabled first. With newPanelChosen it is enabled straight away, and
        // the pending values are not reloaded from the collection, so they keep what they held
        // before.
        disableSaveChanges();
        if (newPanelChosen) {
            enableSaveChanges();
        } else {
            initTempParameterValues();
        }
        activateMediaButtonsIfNeeded();
        populateList();
        populateSignificantValues();
    }

    /**
     * Fills the read-only results from the collection, treated as an IVCollection. It does nothing
     * if the fragment's view is not available. Each number is formatted with the default locale,
     * so the decimal separator follows the device settings.
     */
    private void populateSignificantValues() {
        View view = getView();
        if (view != null) {
            IVCollection ivCollection = (IVCollection) collection;
            TextView pMaxOpc = (TextView) view.findViewById(R.id.iv_measure_info_pmax_opc_value);
            // Each maximum-power row shows the Y value of its point in watts, or "-- W" when the
            // point is null.
            if (ivCollection.getPMaxPoint() != null) {
                pMaxOpc.setText(String.format("%1$.2f %2$s", ivCollection.getPMaxPoint().getY(), "W"));
            } else {
                pMaxOpc.setText(String.format("%1$s %2$s", "--", "W"));
            }
            TextView pMaxAvg = (TextView) view.findViewById(R.id.iv_measure_info_pmax_avg_value);
            if (ivCollection.getAvgOPCPMaxPoint() != null) {
                pMaxAvg.setText(String.format("%1$.2f %2$s", ivCollection.getAvgOPCPMaxPoint().getY(), "W"));
            } else {
                pMaxAvg.setText(String.format("%1$s %2$s", "--", "W"));
            }
            TextView pMaxNom = (TextView) view.findViewById(R.id.iv_measure_info_pmax_nom_value);
            if (ivCollection.getIdealPMaxPoint() != null) {
                pMaxNom.setText(String.format("%1$.2f %2$s", ivCollection.getIdealPMaxPoint().getY(), "W"));
            } else {
                pMaxNom.setText(String.format("%1$s %2$s", "--", "W"));
            }

            // STC values are hidden for outcomes from ordinal 4 onwards
            if (ivCollection.getOutcome().ordinal() >= 4) {
                view.findViewById(R.id.iv_measure_info_pmax_stc).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.iv_measure_info_pmax_stc).setVisibility(View.VISIBLE);
                TextView pMaxStc = (TextView) view.findViewById(R.id.iv_measure_info_pmax_stc_value);
                if (ivCollection.getStcPMaxPoint() != null) {
                    pMaxStc.setText(String.format("%1$.2f %2$s", ivCollection.getStcPMaxPoint().getY(), "W"));
                } else {
                    pMaxStc.setText(String.format("%1$s %2$s", "--", "W"));
                }
            }

            // The measured and averaged Voc rows are always shown. Only the STC row below follows
            // the same outcome-ordinal rule as the power row.
            TextView vocOpc = (TextView) view.findViewById(R.id.iv_measure_info_voc_opc_value);
            vocOpc.setText(String.format("%1$.2f %2$s", ivCollection.getVocMeasured(), "V"));
            TextView vocAvgOpc = (TextView) view.findViewById(R.id.iv_measure_info_voc_avg_value);
            vocAvgOpc.setText(String.format("%1$.2f %2$s", ivCollection.getVocAvgOPC(), "V"));

            if (ivCollection.getOutcome().ordinal() >= 4) {
                view.findViewById(R.id.iv_measure_info_voc_stc).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.iv_measure_info_voc_stc).setVisibility(View.VISIBLE);
                TextView vocStc = (TextView) view.findViewById(R.id.iv_measure_info_voc_stc_value);
                vocStc.setText(String.format("%1$.2f %2$s", ivCollection.getVocSTC(), "V"));
            }

            TextView vocNom = (TextView) view.findViewById(R.id.iv_measure_info_voc_nom_value);
            // Nominal values are read from the panel configuration in the header, not from the
            // measured curve.
            vocNom.setText(String.format("%1$.2f %2$s", ivCollection.getHeader().getIVPanelConfiguration().getNominalVOC(), "V"));

            TextView vmppOpc = (TextView) view.findViewById(R.id.iv_measure_info_vmpp_opc_value);
            vmppOpc.setText(String.format("%1$.2f %2$s", ivCollection.getVmppMeasured(), "V"));
            TextView vmppAvgOpc = (TextView) view.findViewById(R.id.iv_measure_info_vmpp_avg_value);
            vmppAvgOpc.setText(String.format("%1$.2f %2$s", ivCollection.getVmppAvgOPC(), "V"));

            if (ivCollection.getOutcome().ordinal() >= 4) {
                view.findViewById(R.id.iv_measure_info_vmpp_stc).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.iv_measure_info_vmpp_stc).setVisibility(View.VISIBLE);
                TextView vmppStc = (TextView) view.findViewById(R.id.iv_measure_info_vmpp_stc_value);
                vmppStc.setText(String.format("%1$.2f %2$s", ivCollection.getVmppSTC(), "V"));
            }

            TextView VmppNom = (TextView) view.findViewById(R.id.iv_measure_info_vmpp_nom_value);
            VmppNom.setText(String.format("%1$.2f %2$s", ivCollection.getHeader().getIVPanelConfiguration().getNominalVMPP(), "V"));

            TextView imppOpc = (TextView) view.findViewById(R.id.iv_measure_info_impp_opc_value);
            imppOpc.setText(String.format("%1$.2f %2$s", ivCollection.getImppMeasured(), "A"));
            TextView imppAvgOpc = (TextView) view.findViewById(R.id.iv_measure_info_impp_avg_value);
            imppAvgOpc.setText(String.format("%1$.2f %2$s", ivCollection.getImppAvgOPC(), "A"));

            if (ivCollection.getOutcome().ordinal() >= 4) {
                view.findViewById(R.id.iv_measure_info_impp_stc).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.iv_measure_info_impp_stc).setVisibility(View.VISIBLE);
                TextView imppStc = (TextView) view.findViewById(R.id.iv_measure_info_impp_stc_value);
                imppStc.setText(String.format("%1$.2f %2$s", ivCollection.getImppSTC(), "A"));
            }

            TextView ImppNom = (TextView) view.findViewById(R.id.iv_measure_info_impp_nom_value);
            ImppNom.setText(String.format("%1$.2f %2$s", ivCollection.getHeader().getIVPanelConfiguration().getNominalIMPP(), "A"));

            TextView iscOpc = (TextView) view.findViewById(R.id.iv_measure_info_isc_opc_value);
            iscOpc.setText(String.format("%1$.2f %2$s", ivCollection.getIscMeasured(), "A"));
            TextView iscAvgOpc = (TextView) view.findViewById(R.id.iv_measure_info_isc_avg_value);
            iscAvgOpc.setText(String.format("%1$.2f %2$s", ivCollection.getIscAvgOPC(), "A"));

            if (ivCollection.getOutcome().ordinal() >= 4) {
                view.findViewById(R.id.iv_measure_info_isc_stc).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.iv_measure_info_isc_stc).setVisibility(View.VISIBLE);
                TextView iscSTc = (TextView) view.findViewById(R.id.iv_measure_info_isc_stc_value);
                iscSTc.setText(String.format("%1$.2f %2$s", ivCollection.getIscSTC(), "A"));
            }

            TextView IscNom = (TextView) view.findViewById(R.id.iv_measure_info_isc_nom_value);
            IscNom.setText(String.format("%1$.2f %2$s", ivCollection.getHeader().getIVPanelConfiguration().getNominalISC(), "A"));

            // fill factor in percent
            TextView FF = (TextView) view.findViewById(R.id.iv_measure_info_ff_value);
            // Fill factor is the product of the measured Vmpp and Impp over the product of Voc and
            // Isc, times 100, rounded to a whole percent. For example, 30 V × 8 A = 240, and 37.5
            // V × 8.5 A = 318.75, giving 75.29, which is shown as "75 %".
            float FFValue = (ivCollection.getVmppMeasured() * ivCollection.getImppMeasured()) / (ivCollection.getVocMeasured() * ivCollection.getIscMeasured()) * 100.0f;
            FF.setText(String.format("%1$d %2$s", Math.round(FFValue), "%"));

            if (ivCollection.getOutcome().ordinal() >= 4) {
                view.findViewById(R.id.iv_measure_info_ff_stc).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.iv_measure_info_ff_stc).setVisibility(View.VISIBLE);
                TextView FFStc = (TextView) view.findViewById(R.id.iv_measure_info_ff_stc_value);
                // Same formula applied to the STC values, shown only when the outcome ordinal is
                // below 4.
                float FFStcValue = (ivCollection.getVmppSTC() * ivCollection.getImppSTC()) / (ivCollection.getVocSTC() * ivCollection.getIscSTC()) * 100.0f;
                FFStc.setText(String.format("%1$d %2$s", Math.round(FFStcValue), "%"));
            }

            if (ivCollection.getOutcome().ordinal() >= 4) {
                view.findViewById(R.id.iv_measure_info_delta_p_percent).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.iv_measure_info_delta_p_percent).setVisibility(View.VISIBLE);
                TextView deltaP = (TextView) view.findViewById(R.id.iv_measure_info_delta_p_percent_value);
                // The percentage comes from IVUtils.getDeltaPValue and is shown with two decimals,
                // again only when the outcome ordinal is below 4.
                double delta_P_Value = IVUtils.getDeltaPValue(ivCollection);
                deltaP.setText(String.format("%1$.2f %2$s", delta_P_Value, "%"));
            }

            TextView decay = (TextView) view.findViewById(R.id.iv_measure_info_decay_value);
            // Shows the panel configuration's yearly efficiency loss with one decimal and a
            // percent sign.
            decay.setText(String.format("%1$.1f %2$s", ivCollection.getHeader().getIVPanelConfiguration().getEfficiencyYearlyLoss(), "%"));

        }
    }

    /**
     * Shows each media indicator only when the collection holds that kind of attachment, and does
     * nothing while no collection is set.
     */
    private void activateMediaButtonsIfNeeded() {
        if (collection != null) {
            if (collection.hasVideo()) {
                videoButtonEnabled.setVisibility(View.VISIBLE);
            } else {
                videoButtonEnabled.setVisibility(View.GONE);
            }
            if (collection.hasAudio()) {
                audioButtonEnabled.setVisibility(View.VISIBLE);
            } else {
                audioButtonEnabled.setVisibility(View.GONE);
            }
            if (collection.hasPhoto()) {
                photoButtonEnabled.setVisibility(View.VISIBLE);
            } else {
                photoButtonEnabled.setVisibility(View.GONE);
            }
            if (collection.hasComment()) {
                textButtonEnabled.setVisibility(View.VISIBLE);
            } else {
                textButtonEnabled.setVisibility(View.GONE);
            }
        }
    }

    public void setCloudItem(CloudItem cloudItem) {
        this.cloudItem = cloudItem;
    }

    /**
     * Must be set before a save is confirmed, since saveChanges calls this fragment without a null
     * check.
     */
    public void setCallerFragment(IVTreeMenuFragment callerFragment) {
        this.callerFragment = callerFragment;
    }

    public void enableSaveChangesIfNeeded() {
        // Each pending value is compared with the one stored in the collection, with irradiance
        // cast to int and the mode compared ignoring case. Save is only ever enabled here, never
        // disabled, so it stays active even if an edit is later set back to the stored value.
        if (tempNOfPanelsValue != collection.getHeader().getNumberOfPanelsInString() ||
                tempIrradianceValue != (int) ((IVCollection) collection).getIrradianceMeasured() ||
                !tempTemperatureModeValue.toLowerCase().equalsIgnoreCase(collection.getHeader().getTemperatureMeasurementMode().toLowerCase()) ||
                tempJunctionTemperatureValue != ((IVCollection) collection).getJunctionTemperature() ||
                tempAgeValue != collection.getHeader().getAgeOfService()) {
            enableSaveChanges();
        }
    }

    /**
     * Makes the save action clickable and colours its text white.
     */
    private void enableSaveChanges() {
        saveChanges.setEnabled(true);
        saveChanges.setTextColor(res.getColor(android.R.color.white));
    }

    /**
     * Makes the save action unclickable and colours its text in the disabled colour.
     */
    private void disableSaveChanges() {
        saveChanges.setEnabled(false);
        saveChanges.setTextColor(res.getColor(R.color.disabled_on_ht_blue));
    }

}
