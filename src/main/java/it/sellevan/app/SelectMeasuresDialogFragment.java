/*
 * Runs a two-step dialog. The first step is a client heading form (ragione sociale, address,
 * telephone, email) prefilled from saved preferences. After the proceed button is pressed, the
 * second step shows a checkbox list of the measures. That list is built only once three things
 * have happened in any order: the view is created, setMeasures is called and setCallback is
 * called; each of these calls populateViews, and the last one triggers the build. On dismissal the
 * callback gets the checked measures and a JSON object of the non-empty heading fields if confirm
 * was pressed, or two nulls otherwise.
 */
package it.sellevan.app;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelsavik.android.Utils;

import it.sellevan.app.utils.CallbackTwoValues;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectMeasuresDialogFragment extends DialogFragment {

	/**
	 * Holds the objects passed to setMeasures; while it is null, populateViews builds no rows.
	 */
	private ArrayList<Object> measures = null;
	private CallbackTwoValues<ArrayList<Object>, JSONObject> callback = null;
	/**
	 * Boxed flag that stays null until onViewCreated finishes, so populateViews never fills views
	 * before they are looked up.
	 */
	private Boolean onViewCreatedEnded = null;
	private View headingDialogContainer;
	private View measuresDialogContainer;
	private EditText ragioneSocialeInput;
	private EditText addressInput;
	private EditText telephoneInput;
	private EditText emailInput;
	private View proceedButton;
	private View selectAllMeasuresWrapper;
	private CheckBox selectAllMeasuresCheckbox;
	private ViewGroup measuresContainer;
	private View confirmButton;
	/**
	 * Maps each row's checkbox to the measure it stands for; onDismiss reads it to collect the
	 * selections, and the select-all handler walks its keys.
	 */
	private HashMap<CheckBox, Object> measureCheckboxMap;
	/**
	 * Set only by the confirm button, so onDismiss can tell a confirmed close from any other
	 * dismissal.
	 */
	private boolean confirmButtonClicked = false;

	public SelectMeasuresDialogFragment()
    {
        super();
        measureCheckboxMap = new HashMap<CheckBox, Object>();
    }

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Taps outside the dialog don't close it, so a stray touch can't end it with a null, null
		// callback.
		getDialog().setCanceledOnTouchOutside(false);
		return inflater.inflate(R.layout.dialog_fragment_select_measures, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		headingDialogContainer = view.findViewById(R.id.dialog_fragment_select_measures_heading_dialog_container);
		ragioneSocialeInput = (EditText) view.findViewById(R.id.dialog_fragment_select_measures_ragione_sociale_input);
		addressInput = (EditText) view.findViewById(R.id.dialog_fragment_select_measures_address_input);
		telephoneInput = (EditText) view.findViewById(R.id.dialog_fragment_select_measures_telephone_input);
		emailInput = (EditText) view.findViewById(R.id.dialog_fragment_select_measures_email_input);
		proceedButton = view.findViewById(R.id.dialog_fragment_select_measures_proceed_button);
		measuresDialogContainer = view.findViewById(R.id.dialog_fragment_select_measures_measures_dialog_container);
		selectAllMeasuresWrapper = view.findViewById(R.id.dialog_fragment_select_measures_select_all_measures_wrapper);
		selectAllMeasuresCheckbox = (CheckBox) view.findViewById(R.id.dialog_fragment_select_measures_select_all_measures_checkbox);
		measuresContainer = (ViewGroup) view.findViewById(R.id.dialog_fragment_select_measures_container);
		confirmButton = view.findViewById(R.id.dialog_fragment_select_measures_confirm_button);

		// Starts on the heading step; the proceed button swaps the two containers.
		headingDialogContainer.setVisibility(View.VISIBLE);
		measuresDialogContainer.setVisibility(View.GONE);
		SharedPreferences clientHeadingData = Utils.readClientHeadingData(getActivity());
		String ragioneSociale = clientHeadingData.getString("ragione_sociale", null);
		String address = clientHeadingData.getString("address", null);
		String telephone = clientHeadingData.getString("telephone", null);
		String email = clientHeadingData.getString("email", null);
		// Only non-empty saved values are written, so a missing or empty preference leaves the
		// field as inflated.
		if(ragioneSociale != null && !ragioneSociale.isEmpty()) {
			ragioneSocialeInput.setText(ragioneSociale);
		}
		if(address != null && !address.isEmpty()) {
			addressInput.setText(address);
		}
		if(telephone != null && !telephone.isEmpty()) {
			telephoneInput.setText(telephone);
		}
		if(email != null && !email.isEmpty()) {
			emailInput.setText(email);
		}
		final SelectMeasuresDialogFragment fragment = this;
		proceedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.headingDialogContainer.setVisibility(View.GONE);
				fragment.measuresDialogContainer.setVisibility(View.VISIBLE);
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.confirmButtonClicked = true;
				fragment.dismiss();
			}
		});
		// Marked done before populateViews, so the build runs right here if measures and callback
		// were set before the view existed.
		onViewCreatedEnded = true;
		populateViews();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Reset so that a later dismissal of the same instance without confirm reports nulls.
		if(confirmButtonClicked) {
			confirmButtonClicked = false;
			ArrayList<Object> chosenMeasures = new ArrayList<>();
			// Follows HashMap iteration order, so the chosen list need not keep the order of the
			// measures list.
			for(CheckBox checkBox: measureCheckboxMap.keySet()) {
				if(checkBox.isChecked()) {
					chosenMeasures.add(measureCheckboxMap.get(checkBox));
				}
			}
			JSONObject json = new JSONObject();
			try {
				String ragioneSociale = ragioneSocialeInput.getText().toString();
				String address = addressInput.getText().toString();
				String telephone = telephoneInput.getText().toString();
				String email = emailInput.getText().toString();
				// Empty fields are left out of the JSON, but all four values, empty or not, go to
				// saveClientHeadingData for the next prefill.
				if (!ragioneSociale.isEmpty()) {
					json.putOpt("ragione_sociale", ragioneSociale);
				}
				if (!address.isEmpty()) {
					json.putOpt("address", address);
				}
				if (!telephone.isEmpty()) {
					json.putOpt("telephone", telephone);
				}
				if (!email.isEmpty()) {
					json.putOpt("email", email);
				}
				Utils.saveClientHeadingData(getActivity(), ragioneSociale, address, telephone, email);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(callback != null) {
				callback.call(chosenMeasures, json);
			}
		} else {
			// Any close other than confirm, such as back, reports null for both values.
			if(callback != null) {
				callback.call(null, null);
			}
		}
	}

	private void populateViews() {
		// Example: if setMeasures and setCallback both run before display, the build happens in
		// onViewCreated; if setCallback comes after display, it happens there instead.
		if(onViewCreatedEnded != null && measures != null && callback != null) {
			buildMeasuresSelection();
		}
	}

	private void buildMeasuresSelection() {
		for (Object measure : measures) {
			View item = getActivity().getLayoutInflater().inflate(R.layout.item_text_with_checkbox, null, false);
			TextView title = (TextView) item.findViewById(R.id.item_text_with_checkbox_title);
			title.setText(getMeasureName(measure));
			final CheckBox checkBox = (CheckBox) item.findViewById(R.id.item_text_with_checkbox_checkbox);
			final SelectMeasuresDialogFragment fragment = this;
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap anywhere on the row toggles its checkbox. Unchecking a row also clears
					// select-all, while checking a row leaves select-all as it is.
					checkBox.performClick();
					if(!checkBox.isChecked()) {
						fragment.selectAllMeasuresCheckbox.setChecked(false);
					}
				}
			});
			measureCheckboxMap.put(checkBox, measure);
			measuresContainer.addView(item);
		}
		final SelectMeasuresDialogFragment fragment = this;
		selectAllMeasuresWrapper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles select-all and checks every row only when select-all ends up checked;
				// unchecking select-all leaves the rows unchanged.
				fragment.selectAllMeasuresCheckbox.performClick();
				if(fragment.selectAllMeasuresCheckbox.isChecked()) {
					for(CheckBox checkBox : fragment.measureCheckboxMap.keySet()) {
						checkBox.setChecked(true);
					}
				}
			}
		});
	}

	/**
	 * Default label, the same for every measure; subclasses override it to add per-measure detail.
	 */
	protected String getMeasureName(Object measure) {
		return getString(R.string.measure);
	}

	public void setMeasures(ArrayList<Object> measures) {
		this.measures = measures;
		populateViews();
	}

	public void setCallback(CallbackTwoValues<ArrayList<Object>, JSONObject> callback) {
		this.callback = callback;
		populateViews();
	}
}
