/*
 * Shows a searchable list of panel models grouped into sections, and passes the tapped row to the
 * fragment registered through setCallerFragment. onResume parses a JSON file on a worker thread
 * into row maps and posts them to the adapter on the main thread. It then merges the custom panels
 * stored through IVUtils under their own section, sorts the rows and reveals the list. Typing in
 * the search box filters rows by title after a 500 ms pause. Custom panels are added through a
 * child dialog that reports back via setCustomPanel, and can all be removed at once.
 */
package it.sellevan.app;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelsavik.android.Utils;
import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.IVUtils;
import it.sellevan.app.ui.StickyListManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.json.JSONArray;
import org.json.JSONException;

public class IVChangePanelDialogFragment extends DialogFragment {

	private View rootView;
	/**
	 * parseJSONTask loads the rows in onResume and is cancelled in onStop. searchTask holds the
	 * pending debounced filter so that the next keystroke can cancel it.
	 */
	private AsyncTask<Void, Void, Void> parseJSONTask, searchTask;
	private SectionedListAdapter listAdapter;
	private ListView listView;
	/**
	 * The generic caller reference. setCallerFragment fills the matching typed field below, so the
	 * item click can call setNewPanel on the right type.
	 */
	private Fragment callerFragment;
	private IVParametersListMenuFragment parametersListCallerFragment;
	private IVDBFeatureMenuFragment ivdbCallerFragment;
	private IVCreateNewPanelDialogFragment createNewPanelDialog;
	/**
	 * Keys that toMap adds to each row map; the adapter bindings, the comparators and the title
	 * filter read them.
	 */
	private String itemTitleField = "title";
	private String itemDescriptionField = "subtitle";
	private String headerField = "section";
	private String customHeaderValue = "#CUSTOM";
	View deleteAllCustomPanels;
	private ViewGroup listContainer;
	private View loader;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The view, list and adapter are kept on the fragment and built only once; if the view is
		// created again, the existing rootView is returned. The touch lock and the search wiring
		// still run on every call.
		if (rootView == null || listView == null || listAdapter == null) {
			rootView = inflater.inflate(R.layout.iv_change_panel_dialog_fragment,
					container, false);
			listView = (ListView) rootView.findViewById(R.id.fragment_listview);
			listContainer = (ViewGroup) rootView.findViewById(R.id.iv_change_panel_dialog_list_container);
			loader = rootView.findViewById(R.id.iv_change_panel_dialog_loader);
			listView.setDivider(null);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			listView.setClickable(true);
			listAdapter = initListAdapter();
			listView.setAdapter(listAdapter);
			new StickyListManager(listView, (ViewGroup) rootView.findViewById(R.id.iv_change_panel_dialog_stickyheader));
		}
		temporaryDisableTouchEvent();
		enableSearch();
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final IVChangePanelDialogFragment fragment = this;
		View closeDialog = rootView.findViewById(R.id.iv_change_panel_dialog_close);
		closeDialog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.dismiss();
			}
		});
		
		View createNewPanel = rootView.findViewById(R.id.iv_change_panel_dialog_create_new);
		createNewPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap creates a fresh dialog and passes this fragment as its caller;
				// setCustomPanel dismisses the dialog after saving.
				fragment.createNewPanelDialog = new IVCreateNewPanelDialogFragment();
				fragment.createNewPanelDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomFragmentDialog);
				fragment.createNewPanelDialog.setCallerFragment(fragment);
				fragment.createNewPanelDialog.show(fragment.getActivity().getFragmentManager(), "IVCreateNewPanelDialogFragment");
			}
		});
		
		deleteAllCustomPanels = rootView.findViewById(R.id.iv_change_panel_dialog_delete_all_custom);
		deleteAllCustomPanels.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				fragment.deleteCustomPanels();
			}
		});
	}
	
	private SectionedListAdapter initListAdapter() {
		listAdapter = new SectionedListAdapter(getActivity(),
				R.layout.iv_change_panel_dialog_item, new String[] {
						itemTitleField, itemDescriptionField }, new int[] {
						R.id.iv_change_panel_dialog_item_title,
						R.id.iv_change_panel_dialog_item_subtitle });
		listAdapter.setHideViewOnNull(true);
		listAdapter.useSectionHeaders(R.layout.list_section_header, headerField,
				R.id.list_section_header_title);
		// Sections use plain String order. '#' sorts before digits and letters, so the "#CUSTOM"
		// section comes before any section whose name starts with one of them.
		listAdapter.setSectionHeaderComparator(new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareTo(rhs);
			}
		});
		final IVChangePanelDialogFragment fragment = this;
		// Rows are ordered by title in case-sensitive String order, so "Zeta" comes before
		// "alpha".
		listAdapter.setObjectComparator(new Comparator<HashMap<String, String>>() {
			@Override
			public int compare(HashMap<String, String> lhs,
					HashMap<String, String> rhs) {
				return lhs.get(fragment.itemTitleField)
						.compareTo(rhs.get(fragment.itemTitleField));
			}
		});
		listAdapter
				.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {

					@Override
					public void onClick(ViewGroup parent, View view,
							HashMap<String, String> item, int position) {
						// Only a caller of one of these two types receives clicks; with any other
						// caller, or none, a click does nothing.
						if (fragment.callerFragment instanceof IVParametersListMenuFragment) {
							fragment.parametersListCallerFragment.setNewPanel(item);
						}
						if (fragment.callerFragment instanceof IVDBFeatureMenuFragment) {
							fragment.ivdbCallerFragment.setNewPanel(item);
						}
					}
				});
		return listAdapter;
	}
	
	/**
	 * Blocks touches on the whole activity window, then clears the flag 500 ms later through a
	 * Handler on the main thread.
	 */
	private void temporaryDisableTouchEvent() {
		final Window window = getActivity().getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		}, 500);
	}
	
	/**
	 * Tapping the clear button sets an empty string. That fires afterTextChanged again, which
	 * filters with "" after the usual pause.
	 */
	private void enableSearch() {
		final IVChangePanelDialogFragment fragment = this;
		final ImageView deleteSearch = (ImageView) rootView
				.findViewById(R.id.iv_change_panel_dialog_delete_search_button);
		final EditText inputSearch = (EditText) rootView
				.findViewById(R.id.iv_change_panel_dialog_search);
		inputSearch.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence itemName, int arg1, int arg2,
					int arg3) {
				if (itemName.length() > 0) {
					deleteSearch.setVisibility(View.VISIBLE);
				} else {
					deleteSearch.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(final Editable itemName) {
				fragment.searchPanel(itemName.toString());
			}
		});
		deleteSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				inputSearch.setText("");
			}
		});
	}

	/**
	 * Each call cancels the pending task, interrupting its sleep, and starts a new one that waits
	 * 500 ms and then filters on the main thread. A cancelled task never reaches onPostExecute, so
	 * typing "a" then "ab" within half a second filters only once, by "ab".
	 */
	public void searchPanel(final String itemName) {
		final IVChangePanelDialogFragment fragment = this;
		listAdapter.setFilterByField(itemTitleField);
		if (searchTask != null)
			searchTask.cancel(true);
		// Debounce: filter only after a short pause in typing
		searchTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ex) {

				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid ) {
				fragment.listAdapter.getFilter().filter(itemName);
			}
		};
		searchTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	public void onResume() {
		super.onResume();
		final IVChangePanelDialogFragment fragment = this;
		// Rows are parsed again on every resume; the contains checks skip rows that are already
		// present, since HashMap equality compares content.
		parseJSONTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				fragment.populateAdapter();
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				fragment.addCustomPanels();
				listAdapter.sort();
				listAdapter.notifyDataSetChanged();
				loader.setVisibility(View.GONE);
				listContainer.setVisibility(View.VISIBLE);
			}
		};
		parseJSONTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Converts each stored custom panel into a row under the custom section and adds any row not
	 * already present, so running it again after a save adds only new rows. The delete-all button
	 * is shown only while at least one custom panel is stored.
	 */
	private void addCustomPanels() {
		JSONArray customPanels = IVUtils.getCustomPanels(getActivity());
		try {
			List<Object> customPanelsMap = Utils.toList(customPanels);
			for (Object map : customPanelsMap) {
				HashMap<String, String> panelMap = toMap((HashMap<String, String>) map, customHeaderValue);
				if (!listAdapter.getItems().contains(panelMap)) {
					listAdapter.add(panelMap, false);
				}
			}
			if (customPanelsMap.size() > 0) {
				deleteAllCustomPanels.setVisibility(View.VISIBLE);
			} else {
				deleteAllCustomPanels.setVisibility(View.GONE);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds each stored panel's row exactly as addCustomPanels did, so equality matches the
	 * rows in the adapter. The rows are removed before the storage is cleared, because they are
	 * found through the stored list.
	 */
	private void deleteCustomPanels() {
		JSONArray customPanels = IVUtils.getCustomPanels(getActivity());
		try {
			List<Object> customPanelsMap = Utils.toList(customPanels);
			for (Object map : customPanelsMap) {
				HashMap<String, String> panelMap = toMap((HashMap<String, String>) map, customHeaderValue);
				if (listAdapter.getItems().contains(panelMap)) {
					listAdapter.remove(panelMap);
				}
			}
			deleteAllCustomPanels.setVisibility(View.GONE);
			IVUtils.deleteAllCustomPanels(getActivity());
			listAdapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// cancel(true) prevents onPostExecute from running, so a stopped dialog does not update
		// its loader or list container.
		if (parseJSONTask != null)
			parseJSONTask.cancel(true);
	}

	/**
	 * Streams ivmodules.json from app-private storage. It expects an object whose field names are
	 * families, each mapped to an array of flat objects. For {"A":[{"model":"X","voc":40}]} the
	 * tokens are START_OBJECT, FIELD_NAME A, START_ARRAY, START_OBJECT, then name/value pairs
	 * until END_OBJECT ends a panel and END_ARRAY ends the family. Values are stored as text, so
	 * 40 becomes "40". A missing or unreadable file only prints the exception, and no rows are
	 * posted.
	 */
	private void populateAdapter() {
		JsonParser jParser = null;
		try {
			JsonFactory jfactory = new JsonFactory();
			jParser = jfactory.createJsonParser(getActivity()
					.openFileInput("ivmodules.json"));
			final List<HashMap<String, String>> parsedPanels = new ArrayList<HashMap<String, String>>();
			Log.e(getClass().getSimpleName(), "Parsing started");
			String family = null;
			String fieldName = null;
			String fieldValue = null;
			int counter = 0;
			// The file maps each family name to an array of panel objects
			for (JsonToken token = jParser.nextToken(); token != JsonToken.END_OBJECT
					&& token != null; token = jParser.nextToken()) {
				// This skips the opening brace of the first family so that its name is current;
				// each later family already starts on its FIELD_NAME token.
				if (token == JsonToken.START_OBJECT)
					jParser.nextToken();
				family = jParser.getCurrentName();
				token = jParser.nextToken();
				counter = 0;
				for (; token != JsonToken.END_ARRAY && token != null; token = jParser.nextToken()) {
					counter++;
					// Only the first panel in a family starts at START_ARRAY; later panels begin
					// directly at their START_OBJECT.
					if (token == JsonToken.START_ARRAY)
						token = jParser.nextToken();
					HashMap<String, String> panel = new HashMap<String, String>();
					for (; token != JsonToken.END_OBJECT && token != null; token = jParser.nextToken()) {
						if (token == JsonToken.START_OBJECT)
							jParser.nextToken();
						// The name is read while on the FIELD_NAME token; the parser then steps
						// onto the value and stores its text.
						fieldName = jParser.getCurrentName();
						jParser.nextToken();
						fieldValue = jParser.getText();
						panel.put(fieldName, fieldValue);
					}
					HashMap<String, String> map = toMap(panel, family);
					parsedPanels.add(map);
				}
			}
			// Adapter changes go through the main looper because this code runs on the AsyncTask
			// worker thread.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					for (HashMap<String, String> item : parsedPanels) {
						if (!listAdapter.getItems().contains(item)) {
							listAdapter.add(item, false);
						}
					}
					listAdapter.notifyDataSetChanged();
				}
			});
			Log.e(getClass().getSimpleName(), "Parsing ended");
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (jParser != null) {
				try {
					jParser.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Mutates the given map in place: the title comes from "model", plus a subtitle and the
	 * section. For maxp "250", voc "37.6" and isc "8.7" the subtitle is "Pmax: 250W Voc: 37.6V
	 * Isc: 8.7A"; a missing key prints as "null". Returns null while the fragment is not attached
	 * to an activity.
	 */
	private HashMap<String, String> toMap(HashMap<String, String> panel,
			String family) {
		if (isAdded()) {
			panel.put(itemTitleField, panel.get("model"));
			panel.put(itemDescriptionField, String.format(
					"Pmax: %1$sW Voc: %2$sV Isc: %3$sA", panel.get("maxp"),
					panel.get("voc"), panel.get("isc")));
			panel.put(headerField, family);
		} else {
			panel = null;
		}
		return panel;
	}
	
	public void setCallerFragment(Fragment callerFragment) {
		this.callerFragment = callerFragment;
		if (this.callerFragment instanceof IVParametersListMenuFragment) {
			parametersListCallerFragment = (IVParametersListMenuFragment) this.callerFragment;
		}
		if (this.callerFragment instanceof IVDBFeatureMenuFragment) {
			ivdbCallerFragment = (IVDBFeatureMenuFragment) this.callerFragment;
		}
	}
	
	/**
	 * Dismisses the create dialog if one was opened, saves the panel, and reloads the custom
	 * panels; rows already shown are skipped before the list is sorted again.
	 */
	public void setCustomPanel(HashMap<String, String> panel) {
		if (createNewPanelDialog != null) {
			createNewPanelDialog.dismiss();
		}
		IVUtils.saveCustomPanel(getActivity(), panel);
		addCustomPanels();
		listAdapter.sort();
		listAdapter.notifyDataSetChanged();
	}
}
