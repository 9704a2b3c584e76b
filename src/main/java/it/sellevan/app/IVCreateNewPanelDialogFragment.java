/*
 * Lets the user build a custom PV panel by editing thirteen Float fields and an Integer Rs, then
 * hands the result to the caller fragment as a string map. onViewCreated gives each field a
 * default, shows it in its label, and wires each row so a click opens showGetFloatValueDialog.
 * That dialog parses the typed text, and the row's callback checks it with validateValue before
 * updating the field and label. Save checks every field for null, then generateCustomPanelMap asks
 * for a name through showGetPanelNameDialog and builds the map. setCallerFragment has to be called
 * before Save is pressed, because the save path calls setCustomPanel on callerFragment.
 */
package it.sellevan.app;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelsavik.android.Callback;
import com.pelsavik.android.Utils;

import java.util.HashMap;

/**
 * Fragment displayed to create new PV panel config.
 *
 */
public class IVCreateNewPanelDialogFragment extends DialogFragment
{
	/**
	 * Parent fragment to be notified with new panel information.
	 */
	private IVChangePanelDialogFragment callerFragment;

	/**
	 * The chosen panel values.
	 */
	private Float chosenPMax, chosenVoc, chosenVmpp, chosenIsc, chosenImpp,
			chosenTolPlus, chosenTolMinus, chosenAlpha, chosenBeta,
			chosenGamma, chosenNoct, chosenTechnology, chosenYearlyLoss;

	/**
	 * The chosen panel Rs (it is saved as int)
	 */
	private Integer chosenRs;

	/**
	 * Inflates the form layout with attachToRoot false, because the fragment machinery attaches
	 * the returned view itself. All wiring happens later in onViewCreated, once the inflated views
	 * exist.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.iv_create_new_panel_dialog_fragment,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Final alias so the anonymous listeners below can reach this fragment's private fields
		// and methods.
		final IVCreateNewPanelDialogFragment fragment = this;

		// Close
		View closeDialog = view.findViewById(R.id.iv_create_new_panel_dialog_close);
		closeDialog.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.dismiss();
			}
		});

		// Save Changes
		View saveChanges = view.findViewById(R.id.iv_create_new_panel_dialog_save_changes);
		// Save proceeds in two steps. It first checks for nulls and shows a long toast if any
		// field is unset. Otherwise it opens the name dialog, and only confirming that dialog
		// delivers the map to the caller.
		saveChanges.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Check if all values have been inserted
				if (fragment.chosenPMax == null || fragment.chosenVoc == null
						|| fragment.chosenVmpp == null
						|| fragment.chosenIsc == null
						|| fragment.chosenImpp == null
						|| fragment.chosenTolPlus == null
						|| fragment.chosenTolMinus == null
						|| fragment.chosenAlpha == null
						|| fragment.chosenBeta == null
						|| fragment.chosenGamma == null
						|| fragment.chosenNoct == null
						|| fragment.chosenTechnology == null
						|| fragment.chosenRs == null
						|| fragment.chosenYearlyLoss == null)
				{
					// If are not: display toast
					Toast.makeText(
							fragment.getActivity(),
							fragment.getString(R.string.field_insertion_not_complete),
							Toast.LENGTH_LONG).show();

				} else
				{
					/*
					 * If all fields have been set:
					 * get the custom panel
					 */
					fragment.generateCustomPanelMap(new Callback<HashMap<String, String>>()
					{
						// Runs only after the user confirms a name. If the name dialog is
						// cancelled this callback is never called and nothing is stored.
						@Override
						public void call(HashMap<String, String> panel)
						{
							// Store new panel
							fragment.callerFragment.setCustomPanel(panel);
						}
					});
				}
			}
		});

		// Assign hard-coded values and callback
		// retrieves values by the dialog box, then updates the textview with the new value.
		// #Model - Technology
		((TextView) view.findViewById(R.id.iv_panel_config_label)).setText("#DEFAULT");
		// The change-panel control in the header row is hidden, so the form offers only field
		// edits and Save.
		view.findViewById(R.id.iv_panel_config_change_panel).setVisibility(
				View.GONE);

		// Nominal PMax
		chosenPMax = 165f;
		((TextView) view.findViewById(R.id.iv_panel_config_nominalpmax_value)).setText(String.format(
				"%1$d W", Math.round(chosenPMax)));
		// The PMax row follows the pattern every editable row uses below. The dialog shows the
		// range as text, and validateValue enforces the same numeric bounds, here 50 to 4800
		// inclusive.
		View pMax = view.findViewById(R.id.iv_panel_config_nominalpmax);
		pMax.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_nominalpmax),
						"W",
						String.valueOf(50f),
						String.valueOf(4800f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								// Only an in-range value updates the field and label. Math.round
								// returns an int for %d, so 165.4 is shown as "165 W" while 165.4
								// is kept in chosenPMax.
								if (validateValue(value, 50f, 4800f))
								{
									// Change label value
									fragment.chosenPMax = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_nominalpmax_value)).setText(
											String.format("%1$d W",
													Math.round(value)));
								}
							}
						});
			}
		});

		// Nominal VOC
		chosenVoc = 36f;
		((TextView) view.findViewById(R.id.iv_panel_config_nominalvoc_value)).setText(String.format(
				"%1$.2f V", chosenVoc));
		// The bounds are passed as int strings here, so the dialog message reads "15 → 320" rather
		// than "15.0 → 320.0". The check still uses 15f and 320f.
		View voc = view.findViewById(R.id.iv_panel_config_nominalvoc);
		voc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_nominalvoc),
						"V", String.valueOf(15), String.valueOf(320),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								// The default label used two decimals ("36.00 V"), but an edited
								// value is shown with one, e.g. 37.24 becomes "37.2 V". The stored
								// value keeps full float precision.
								if (validateValue(value, 15f, 320f))
								{
									// Change label value
									fragment.chosenVoc = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_nominalvoc_value)).setText(
											String.format("%1$.1f V", value));
								}
							}
						});
			}
		});

		// Nominal VMPP
		chosenVmpp = 27.5f;
		((TextView) view.findViewById(R.id.iv_panel_config_nominalvmpp_value)).setText(String.format(
				"%1$.2f V", chosenVmpp));
		// Vmpp uses the same 15 to 320 V range and the same one-decimal label after an edit as
		// Voc.
		View vmpp = view.findViewById(R.id.iv_panel_config_nominalvmpp);
		vmpp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_nominalvmpp),
						"V", String.valueOf(15), String.valueOf(320),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								if (validateValue(value, 15f, 320f))
								{
									fragment.chosenVmpp = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_nominalvmpp_value)).setText(
											String.format("%1$.1f V", value));
								}
							}
						});
			}
		});

		// Nominal ISC
		chosenIsc = 6.5f;
		((TextView) view.findViewById(R.id.iv_panel_config_nominalisc_value)).setText(String.format(
				"%1$.2f A", chosenIsc));
		// Isc accepts 0.5 to 15 A inclusive, and the dialog message shows "0.5 → 15.0".
		View isc = view.findViewById(R.id.iv_panel_config_nominalisc);
		isc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_nominalisc),
						"A", String.valueOf(0.5f), String.valueOf(15f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								if (validateValue(value, 0.5f, 15f))
								{
									fragment.chosenIsc = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_nominalisc_value)).setText(
											String.format("%1$.2f A", value));
								}
							}
						});
			}
		});

		// Nominal IMPP
		chosenImpp = 6.0f;
		((TextView) view.findViewById(R.id.iv_panel_config_nominalimpp_value)).setText(String.format(
				"%1$.2f A", chosenImpp));
		// Impp uses the same 0.5 to 15 A bounds and two-decimal label as Isc.
		View impp = view.findViewById(R.id.iv_panel_config_nominalimpp);
		impp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_nominalimpp),
						"A", String.valueOf(0.5f), String.valueOf(15f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								if (validateValue(value, 0.5f, 15f))
								{
									fragment.chosenImpp = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_nominalimpp_value)).setText(
											String.format("%1$.2f A", value));
								}
							}
						});
			}
		});

		// Tolerance PLUS
		chosenTolPlus = 5f;
		((TextView) view.findViewById(R.id.iv_panel_config_toleranceplus_value)).setText(String.format(
				"%1$.2f %%", chosenTolPlus));
		// In the format string, "%%" prints a literal percent sign, so the default 5 is shown as
		// "5.00 %". The accepted range is 0 to 25.
		View tolPlus = view.findViewById(R.id.iv_panel_config_toleranceplus);
		tolPlus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_toleranceplus),
						"%", String.valueOf(0f), String.valueOf(25f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								if (validateValue(value, 0f, 25f))
								{
									fragment.chosenTolPlus = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_toleranceplus_value)).setText(
											String.format("%1$.2f %%", value));
								}
							}
						});
			}
		});

		// Tolerance MINUS
		chosenTolMinus = 5f;
		((TextView) view.findViewById(R.id.iv_panel_config_toleranceminus_value)).setText(String.format(
				"%1$.2f %%", chosenTolMinus));
		// Minus tolerance is stored as a non-negative percentage with the same 0 to 25 bounds as
		// plus tolerance, not as a negative number.
		View tolMinus = view.findViewById(R.id.iv_panel_config_toleranceminus);
		tolMinus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_toleranceminus),
						"%", String.valueOf(0f), String.valueOf(25f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								if (validateValue(value, 0f, 25f))
								{
									fragment.chosenTolMinus = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_toleranceminus_value)).setText(
											String.format("%1$.2f %%", value));
								}
							}
						});
			}
		});

		// Alpha
		chosenAlpha = 0.036f;
		((TextView) view.findViewById(R.id.iv_panel_config_alpha_value)).setText(String.format(
				"%1$.3f %%/°C", chosenAlpha));
		// Alpha is the only coefficient range that spans zero, -0.1 to 0.1. It is shown with three
		// decimals, so the default reads "0.036 %/°C".
		View alpha = view.findViewById(R.id.iv_panel_config_alpha);
		alpha.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_alpha),
						"%/°C", String.valueOf(-0.1f), String.valueOf(0.1f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								if (validateValue(value, -0.1f, 0.1f))
								{
									fragment.chosenAlpha = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_alpha_value)).setText(
											String.format("%1$.3f %%/°C",
													value));
								}
							}
						});
			}
		});

		// Beta
		chosenBeta = -0.33f;
		((TextView) view.findViewById(R.id.iv_panel_config_beta_value)).setText(String.format(
				"%1$.3f %%/°C", chosenBeta));
		// Both Beta bounds are negative, so zero and any positive input fail validation. For
		// example, -0.5 is accepted and 0.2 is rejected with a toast.
		View beta = view.findViewById(R.id.iv_panel_config_beta);
		beta.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_beta),
						"%/°C", String.valueOf(-0.99f), String.valueOf(-0.01f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								if (validateValue(value, -0.99f, -0.01f))
								{
									fragment.chosenBeta = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_beta_value)).setText(
											String.format("%1$.3f %%/°C",
													value));
								}
							}
						});
			}
		});

		// Gamma
		chosenGamma = -0.45f;
		((TextView) view.findViewById(R.id.iv_panel_config_gamma_value)).setText(String.format(
				"%1$.2f %%/°C", chosenGamma));
		// Gamma shares Beta's negative-only range of -0.99 to -0.01 but is labelled with two
		// decimals, e.g. -0.45 shows as "-0.45 %/°C".
		View gamma = view.findViewById(R.id.iv_panel_config_gamma);
		gamma.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_gamma),
						"%/°C", String.valueOf(-0.99f), String.valueOf(-0.01f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								if (validateValue(value, -0.99f, -0.01f))
								{
									fragment.chosenGamma = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_gamma_value)).setText(
											String.format("%1$.2f %%/°C",
													value));
								}
							}
						});
			}
		});

		// Kappa
		View kappa = view.findViewById(R.id.iv_panel_config_kappa);
		// The kappa row is hidden, so the user cannot edit it. generateCustomPanelMap writes a
		// fixed "k" value instead.
		kappa.setVisibility(View.GONE);

		// NOCT
		chosenNoct = 45f;
		((TextView) view.findViewById(R.id.iv_panel_config_noct_value)).setText(String.format(
				"%1$.2f °C", chosenNoct));
		View noct = view.findViewById(R.id.iv_panel_config_noct);
		noct.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_noct), "°C",
						String.valueOf(0f), String.valueOf(100f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								// The int bounds 0 and 100 widen to float, so 0 and 100 °C
								// themselves are accepted.
								if (validateValue(value, 0, 100))
								{
									fragment.chosenNoct = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_noct_value)).setText(
											String.format("%1$.2f °C", value));
								}
							}
						});
			}
		});

		// Technology
		chosenTechnology = 1f;
		((TextView) view.findViewById(R.id.iv_panel_config_technology_value)).setText(
				getTechnologyStringFromValue(chosenTechnology));
		// Technology is entered as a number, and the unit text in the dialog title lists the
		// codes. Fractions in 1 to 3 pass validation, e.g. 2.7 is stored as 2.7 but labelled via
		// intValue 2 as the CAP string.
		View technology = view.findViewById(R.id.iv_panel_config_technology);
		technology.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_technology),
						"1:STD 2:CAP 3:HIT", String.valueOf(1f),
						String.valueOf(3f), new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								// Unlike other rows, the label comes from
								// getTechnologyStringFromValue rather than a number format.
								if (validateValue(value, 1, 3))
								{
									// Change label value
									fragment.chosenTechnology = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_technology_value)).setText(
											fragment.getTechnologyStringFromValue(value));
								}
							}
						});
			}
		});

		// Rs
		chosenRs = 1000;
		((TextView) view.findViewById(R.id.iv_panel_config_rs_value)).setText(String.format(
				"%1$.2f Ω",
				(float) Float.valueOf((int) (chosenRs / 1000))));
		// Rs is entered and stored in milliohms but displayed in ohms. The default 1000 goes
		// through integer division to 1, so it shows as "1.00 Ω".
		View rs = view.findViewById(R.id.iv_panel_config_rs);
		rs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_rs), "mΩ",
						String.valueOf(0f), String.valueOf(10000f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								if (validateValue(value, 0, 10000))
								{
									// intValue truncates the stored milliohms while the label uses
									// the untruncated float. For example, 1234.7 stores 1234 and
									// shows "1.23 Ω".
									fragment.chosenRs = value.intValue();
									((TextView) view.findViewById(
											R.id.iv_panel_config_rs_value)).setText(
											String.format("%1$.2f Ω",
													value / 1000f));
								}
							}
						});
			}
		});

		// Yearly loss
		chosenYearlyLoss = 0f;
		((TextView) view.findViewById(R.id.iv_panel_config_yearlyloss_value)).setText(String.format(
				"%1$.2f %%", chosenYearlyLoss));
		// Yearly loss accepts 0 to 25 % and starts at 0, which passes validation.
		View yearlyloss = view.findViewById(R.id.iv_panel_config_yearlyloss);
		yearlyloss.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				fragment.showGetFloatValueDialog(
						fragment.getString(R.string.iv_panel_config_yearlyloss),
						"%", String.valueOf(0f), String.valueOf(25f),
						new Callback<Float>()
						{
							@Override
							public void call(Float value)
							{
								if (validateValue(value, 0f, 25f))
								{
									fragment.chosenYearlyLoss = value;
									((TextView) view.findViewById(
											R.id.iv_panel_config_yearlyloss_value)).setText(
											String.format("%1$.2f %%", value));
								}
							}
						});
			}
		});
	}

	/**
	 * Parse the given technology value into a readable string
	 *
	 * @param value
	 *            The given technology value.
	 * @return The corresponding technology string.
	 */
	private String getTechnologyStringFromValue(Float value)
	{
		// The float is truncated with intValue before the switch, so 1.9 maps to STD and 3.0 to
		// HIT. Any code outside 1 to 3 falls back to the STD string. Auto-unboxing means a null
		// argument would throw.
		String ret;
		switch (value.intValue())
		{
		case 1:
			ret = getString(R.string.iv_panel_config_technology_std);
			break;
		case 2:
			ret = getString(R.string.iv_panel_config_technology_cap);
			break;
		case 3:
			ret = getString(R.string.iv_panel_config_technology_hit);
			break;
		default:
			ret = getString(R.string.iv_panel_config_technology_std);
		}
		return ret;
	}

	/**
	 * Show the dialog to parse a new float value for a specific panel
	 * parameters.
	 *
	 * @param message
	 *            Represents the name of the parameter to update.
	 * @param measurementUnit
	 *            The measurement unit to show for the given parameter.
	 * @param startValue
	 *            The minimum allowed value to show for the given parameter.
	 * @param endValue
	 *            The maximum allowed value to show for the given parameter.
	 * @param callback
	 *            The callback to pass the new value to.
	 */
	private void showGetFloatValueDialog(String message,
			String measurementUnit, String startValue, String endValue,
			final Callback<Float> callback)
	{
		// startValue and endValue only appear in the dialog message. The real bounds check happens
		// in the caller's callback through validateValue.
		final IVCreateNewPanelDialogFragment fragment = this;

		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setTitle(String.format("%1$s (%2$s)", message, measurementUnit));

		// The message combines the localised range label with the two bounds, e.g. "<value_range>
		// 50.0 → 4800.0".
		dialog.setMessage(String.format("%1$s %2$s → %3$s", getString(R.string.value_range), startValue, endValue));
		//Field for parsing value
		LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The margins are given in dp and converted to pixels, so the spacing around the input
        // field stays the same across screen densities.
        lp.setMargins(Utils.convertDpToPixel(30, getActivity()), Utils.convertDpToPixel(20, getActivity()), Utils.convertDpToPixel(30, getActivity()), Utils.convertDpToPixel(10, getActivity()));
        final EditText input = new EditText(getActivity());
        input.setTextColor(getResources().getColor(R.color.primary_text));
        linearLayout.addView(input, lp);

        dialog.setView(linearLayout);


		dialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						try
						{
							// Empty or non-numeric text makes Float.valueOf throw
							// NumberFormatException, which leads to the error toast. Text such as
							// "NaN" or "1e3" parses successfully, so range rejection is left to
							// validateValue.
							float value = Float.valueOf(
                                    input.getText().toString());
							// The callback gets a primitive float boxed to a non-null Float, so
							// callers can unbox it without checks.
							callback.call(value);
						} catch (NumberFormatException e)
						{
							// A parse failure closes the dialog and shows a short error toast. The
							// field keeps its previous value, and the callback is not called.
							dialog.dismiss();
							Toast.makeText(fragment.getActivity(),
									fragment.getString(R.string.iv_change_parameters_dialog_error),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		dialog.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// If cancel: do nothing
					}
				});
		dialog.show();

	}

	/**
	 * Check if the value is between the minimum and the maximum values.
	 *
	 * @param value
	 * @param minValue
	 * @param maxValue
	 * @return True if the value fits between the minimum and maximum values
	 *         both included, otherwise false.
	 */
	private boolean validateValue(float value, float minValue, float maxValue)
	{
		// The bounds are inclusive, so with 50 and 4800, 4800 passes and 4800.5 fails. The method
		// shows its own error toast, so callers only need to skip their update when it returns
		// false.
		boolean ret = true;

		// Written this way so that NaN is rejected as well
		if (!(value >= minValue && value <= maxValue))
		{
			ret = false;
			Toast.makeText(getActivity(),
					getString(R.string.iv_change_parameters_dialog_error),
					Toast.LENGTH_SHORT).show();
		}

		return ret;
	}


	/**
	 * Generates a custom panel and pass it the given callback.
	 *
	 * @param callback
	 */
	private void generateCustomPanelMap(final Callback<HashMap<String, String>> callback)
	{
		// The chosen values are read when the name is confirmed, not when Save is pressed. All
		// values are written as decimal strings through Float.toString, e.g. 36f becomes "36.0".
		final IVCreateNewPanelDialogFragment fragment = this;
		showGetPanelNameDialog(getString(R.string.panel_name),
				new Callback<String>()
				{
					@Override
					public void call(String panelName)
					{

						HashMap<String, String> panel = new HashMap<String, String>();
						panel.put("model", panelName);
						panel.put("voc",
								Float.toString(fragment.chosenVoc));
						panel.put("vmpp",
								Float.toString(fragment.chosenVmpp));
						panel.put("isc",
								Float.toString(fragment.chosenIsc));
						panel.put("impp",
								Float.toString(fragment.chosenImpp));
						panel.put("maxp",
								Float.toString(fragment.chosenPMax));
						panel.put("a",
								Float.toString(fragment.chosenAlpha));
						panel.put("b",
								Float.toString(fragment.chosenBeta));
						panel.put("g", Float.toString(fragment.chosenGamma));
						panel.put("noct",
								Float.toString(fragment.chosenNoct));
						panel.put("tolp",
								Float.toString(fragment.chosenTolPlus));
						panel.put("tolm",
								Float.toString(fragment.chosenTolMinus));
						// Rs is converted from stored milliohms back to ohms. For example, 1234
						// becomes "1.234".
						panel.put("rs",
								Float.toString(fragment.chosenRs / 1000f));
						// The constant k of 1.25 is written because the kappa row is hidden and
						// has no chosen field.
						panel.put("k", Double.toString(1.25));
						// The technology code becomes zero-based after truncation: 1 (STD) becomes
						// "0", 2 becomes "1", and 3 becomes "2".
						panel.put("tech",
								Integer.toString(fragment.chosenTechnology.intValue() - 1));
						panel.put("degr",
								Float.toString(fragment.chosenYearlyLoss));
						// The map is passed to the Save handler's callback, which stores it in the
						// caller fragment.
						callback.call(panel);
					}
				});
	}

	/**
	 * Display dialog asking for panel name.
	 *
	 * @param message
	 * @param callback
	 */
	private void showGetPanelNameDialog(String message,
			final Callback<String> callback)
	{
		// This dialog uses the message text as its prompt and has no title, unlike the value
		// dialogs.
		AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		dialog.setMessage(message);

		LinearLayout linearLayout = new LinearLayout(getActivity());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.setMargins(Utils.convertDpToPixel(30, getActivity()),
				Utils.convertDpToPixel(20, getActivity()), Utils.convertDpToPixel(30, getActivity()),
				Utils.convertDpToPixel(10, getActivity()));
		final EditText input = new EditText(getActivity());
		input.setTextColor(getResources().getColor(R.color.primary_text));
		linearLayout.addView(input, lp);
		dialog.setView(linearLayout);

		dialog.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Only a truly empty name falls back to "CUSTOM". A whitespace-only name
						// is not empty, so it is passed through unchanged.
						String panelName = input.getText().toString();
						if (panelName.isEmpty())
							callback.call("CUSTOM");
						else
							callback.call(panelName);
					}
				});

		dialog.setNegativeButton(getString(android.R.string.cancel),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// If cancel: do nothing
					}
				});

		dialog.show();
	}

	/**
	 * Set the parent fragment ({@link IVChangePanelDialogFragment}). The parent fragment will be updated with the new panel information.
	 * @param callerFragment The fragment that will be updated with the new panel information
	 *
	 */
	public void setCallerFragment(IVChangePanelDialogFragment callerFragment){
        // This reference is used only by the Save path, so it has to be set before the user
        // confirms a panel name.
        this.callerFragment = callerFragment;
    }
}
