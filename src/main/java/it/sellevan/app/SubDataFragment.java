/*
 * Shows a list of rows supplied as maps from view id to text, and can offer an EN50160 report
 * built from result lists. initialize must be called before the view is created. onCreateView then
 * converts the rows into string-keyed maps, builds a SectionedListAdapter from the view ids found
 * and fills it. When combined results are present, a button opens a dialog for selecting results.
 * The selected results and the worst results are sorted, serialized to JSON with the dialog's
 * heading fields and passed to MainActivity.downloadEN50160Report.
 */
package it.sellevan.app;

import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.EN50160Utils;
import it.sellevan.app.ui.RightDrawerManager;
import it.sellevan.app.utils.CallbackTwoValues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubDataFragment extends Fragment {
    private ListView listView;
    private View rootView;

    private SectionedListAdapter listAdapter;
    /**
     * One map per row, keyed by the id of the view that shows each value. A
     * list_section_header_title key carries the section header text.
     */
    private ArrayList<LinkedHashMap<Integer, String>> data;
    private ArrayList<ArrayList<Integer>> textViewColors;
    private int listItemLayout;

    /**
     * The same rows with each view id written as a decimal string, which is the key form the
     * adapter reads.
     */
    private ArrayList<LinkedHashMap<String, String>> parsedData;
    private String[] listFrom;
    private int[] listTo;
    private String sectionHeaderFrom;

    private RightDrawerManager rightDrawerManager;
    /**
     * Index 0 holds all results and index 1 the worst results. When this is null the report button
     * is hidden.
     */
    private ArrayList<ArrayList<EN50160Utils.Result>> combinedResults;

    public SubDataFragment() {
    }

    public static SubDataFragment create(RightDrawerManager rightDrawerManager) {
        SubDataFragment subDataFragment = new SubDataFragment();
        subDataFragment.setRightDrawerManager(rightDrawerManager);

        return subDataFragment;
    }

    public void setRightDrawerManager(RightDrawerManager rightDrawerManager) {
        this.rightDrawerManager = rightDrawerManager;
    }

    public void initialize(ArrayList<LinkedHashMap<Integer, String>> data, int listItemLayout, ArrayList<ArrayList<Integer>> colorsArrays, ArrayList<ArrayList<EN50160Utils.Result>> combinedResults) {
        this.data = data;
        this.listItemLayout = listItemLayout;
        this.textViewColors = colorsArrays;
        this.combinedResults = combinedResults;
    }

    /**
     * Gathers every distinct view id except the header id, in first-seen order, into listTo, and
     * the same ids as strings into listFrom. For example, rows {A:"x", B:"y"} and {B:"z", C:"w"}
     * give listTo [A, B, C] and listFrom ["A", "B", "C"]. The header value is still copied into
     * its row, and sectionHeaderFrom records its key.
     */
    private void parseData() {
        ArrayList<Integer> to = new ArrayList<>();
        ArrayList<String> from = new ArrayList<>();

        parsedData = new ArrayList<>();

        for (LinkedHashMap<Integer, String> h : data) {
            Set<Integer> keys = h.keySet();
            LinkedHashMap<String, String> pData = new LinkedHashMap<>();
            for (Integer i : keys) {
                String d = h.get(i);
                if (i.equals(R.id.list_section_header_title)) {
                    sectionHeaderFrom = i.toString();
                } else {
                    if (!to.contains(i)) {
                        to.add(i);
                        from.add(i.toString());
                    }
                }
                pData.put(i.toString(), d);
            }
            parsedData.add(pData);
        }

        listTo = new int[to.size()];
        for (int i = 0; i < to.size(); i++) {
            listTo[i] = to.get(i);
        }

        listFrom = new String[from.size()];
        from.toArray(listFrom);
    }

    private SectionedListAdapter initListAdapter() {
        // Must run before the adapter is built, because the constructor reads listFrom and listTo.
        parseData();
        SectionedListAdapter adapter = new SectionedListAdapter(getActivity(), listItemLayout, listFrom, listTo, textViewColors);

        // Section headers are turned on only if at least one row carried the header id.
        if (sectionHeaderFrom != null) {
            adapter.useSectionHeaders(R.layout.list_section_header, sectionHeaderFrom, R.id.list_section_header_title);
        }

        return adapter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sub_data_fragment, container, false);

        View generateReportButton = rootView.findViewById(R.id.sub_data_generate_report_button);
        if (combinedResults != null) {
            generateReportButton.setVisibility(View.VISIBLE);
            final SubDataFragment fragment = this;
            generateReportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Relies on the layout given to initialize: all results first, worst results
                    // second.
                    final ArrayList<EN50160Utils.Result> allResults = fragment.combinedResults.get(0);
                    final ArrayList<EN50160Utils.Result> worstResults = fragment.combinedResults.get(1);

                    SelectEN50160ResultsDialogFragment fragmentDialog = new SelectEN50160ResultsDialogFragment();
                    // The dialog takes an ArrayList<Object>, so the results are copied into one.
                    ArrayList<Object> measures = new ArrayList<>();
                    measures.addAll(allResults);
                    fragmentDialog.setMeasures(measures);
                    fragmentDialog.setCallback(new CallbackTwoValues<ArrayList<Object>, JSONObject>() {
                        @Override
                        public void call(ArrayList<Object> selectedMeasures, JSONObject headingData) {
                            // A null or empty selection produces no report.
                            if (selectedMeasures != null && !selectedMeasures.isEmpty()) {
                                ArrayList<EN50160Utils.Result> selectedEN50160Results = new ArrayList<>();
                                for (Object e : selectedMeasures) {
                                    // The cast assumes every selected item is an
                                    // EN50160Utils.Result.
                                    EN50160Utils.Result r = (EN50160Utils.Result)e;
                                    selectedEN50160Results.add(r);
                                }
                                fragment.generateEN50160Report(selectedEN50160Results, worstResults, headingData);
                            }
                        }
                    });
                    fragmentDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomFragmentDialog);
                    fragmentDialog.show(fragment.getFragmentManager(), "SelectEN50160ResultsDialogFragment");
                }
            });
        } else {
            generateReportButton.setVisibility(View.GONE);
        }

        listView = (ListView) rootView.findViewById(R.id.fragment_listview);
        listView.setSelected(false);

        // The list is filled only when initialize supplied data and a positive layout id.
        if (data != null && listItemLayout > 0) {
            listAdapter = initListAdapter();
            listView.setAdapter(listAdapter);
            // Rows are added after the adapter is attached, then one notifyDataSetChanged
            // refreshes the view.
            for (LinkedHashMap<String, String> pData : parsedData) {
                listAdapter.add(pData);
            }
            listAdapter.notifyDataSetChanged();
        }

        return rootView;
    }

    private void generateEN50160Report(ArrayList<EN50160Utils.Result> selectedResults, ArrayList<EN50160Utils.Result> worstResults, JSONObject headingData) {
        try {
            JSONObject json = new JSONObject();
            JSONArray a = new JSONArray();
            JSONArray al = new JSONArray();
            // The arrays are attached while still empty. The object keeps references to them, so
            // results added later still appear in the output.
            json.putOpt("all_results", a);
            json.putOpt("worst_results", al);

            // Sorts the given lists in place by the natural order of Result.
            Collections.sort(selectedResults);

            for (EN50160Utils.Result r : selectedResults) {
                JSONObject resultJson = generateResultJson(r);
                // A result whose JSON could not be built is left out of the report.
                if (resultJson != null) {
                    a.put(resultJson);
                }
            }

            Collections.sort(worstResults);

            for (EN50160Utils.Result r : worstResults) {
                JSONObject resultJson = generateResultJson(r);
                if (resultJson != null) {
                    al.put(resultJson);
                }
            }

            // Heading fields are copied to the top level of the report. A heading key named
            // "all_results" or "worst_results" would replace that array.
            if (headingData != null && headingData.length() > 0) {
                Iterator<?> keys = headingData.keys();
                while (keys.hasNext()) {
                    String k = (String)keys.next();
                    json.putOpt(k, headingData.get(k));
                }
            }

            ((MainActivity)getActivity()).downloadEN50160Report(json);
        } catch (JSONException e) {
            // On a JSON error the report is not passed to the activity.
            e.printStackTrace();
        }
    }

    /**
     * A NaN ratio means the result has no measured data. Success and the measured values become
     * "---", and samples and periods are empty arrays, while the reference limits are still
     * written. Double.equals compares bit patterns, so NaN equals NaN here, which a primitive ==
     * test would not give.
     */
    private JSONObject generateResultJson(EN50160Utils.Result result) {
        JSONObject resultJson = null;

        try {
            resultJson = new JSONObject();

            resultJson.putOpt("name", result.getMeasure().getName());
            resultJson.putOpt("success", !result.getRatio().equals(Double.NaN) ? result.isSuccessful() : "---");
            resultJson.putOpt("low_limit_string", result.getLowLimitPercentString());
            resultJson.putOpt("high_limit_string", result.getHighLimitPercentString());
            resultJson.putOpt("ref_ratio", result.getRefRatio());
            resultJson.putOpt("ratio", !result.getRatio().equals(Double.NaN)
                    ? String.format(Locale.getDefault(), "%.1f%s", result.getRatio(), "%") : "---");
            resultJson.putOpt("avg", !result.getRatio().equals(Double.NaN) ?
                    String.valueOf(result.getVAvg()) : "---");
            resultJson.putOpt("min", !result.getRatio().equals(Double.NaN) ?
                    String.valueOf(result.getVMin()) : "---");
            resultJson.putOpt("max", !result.getRatio().equals(Double.NaN) ?
                    String.valueOf(result.getVMax()) : "---");
            resultJson.putOpt("avg_ref", result.getRefAvgValue());
            resultJson.putOpt("min_ref", result.getLowLimit());
            resultJson.putOpt("max_ref", result.getHighLimit());

            resultJson.putOpt("n_of_samples", !result.getRatio().equals(Double.NaN) ? String.valueOf(result.getNOfSamples()) : "---");
            resultJson.putOpt("n_of_samples_inside_range",
                    !result.getRatio().equals(Double.NaN) ?
                            String.valueOf(result.getNOfSamplesInsideRange()) : "---");

            JSONArray samples = new JSONArray();
            if (!result.getRatio().equals(Double.NaN)) {
                // Each distribution entry becomes a point, with the key as x and the count as y.
                Map<Double, Integer> samplesDistribution = result.getSamplesDistribution();
                for (Map.Entry<Double, Integer> e : samplesDistribution.entrySet()) {
                    JSONObject p = new JSONObject();
                    p.putOpt("x", e.getKey());
                    p.putOpt("y", e.getValue());
                    samples.put(p);
                }
            }
            resultJson.putOpt("samples", samples);

            resultJson.putOpt("registration_period", result.getRegistrationPeriod());

            JSONArray periods = new JSONArray();
            if (!result.getRatio().equals(Double.NaN)) {
                // Each out-of-range period is written with its date and its average, minimum and
                // maximum.
                for (EN50160Utils.Period rp : result.getOutOfRangePeriods()) {
                    JSONObject rpj = new JSONObject();
                    rpj.putOpt("period_date", rp.getDate());
                    rpj.putOpt("period_avg", rp.getAvg());
                    rpj.putOpt("period_min", rp.getMin());
                    rpj.putOpt("period_max", rp.getMax());
                    periods.put(rpj);
                }
            }
            resultJson.putOpt("periods", periods);
        } catch (JSONException e) {
            e.printStackTrace();
            // Null tells the callers to skip this result.
            resultJson = null;
        }

        return resultJson;
    }

}
