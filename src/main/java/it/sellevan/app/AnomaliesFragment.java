/*
 * Shows a list of anomalies, one row per entry, which are handed over through setAnomalies. Each
 * row's title names the measure of the anomaly's phase, with its value and duration. Its subtitle
 * is the recording start plus the anomaly's offset, and a color and one of three icons mark it.
 * onCreateView builds the adapter and binds it to the list view, and onShow rebuilds the rows, so
 * setAnomalies must be called before the fragment is shown.
 */
package it.sellevan.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.AnomalyHeaderAndDatablock;
import it.sellevan.app.core.Measure;
import it.sellevan.app.core.MeasureGroup;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

public class AnomaliesFragment extends LeftDrawerMenuFragment  {
    protected ListView listView;
    protected SectionedListAdapter listAdapter;
    private ArrayList<AnomalyHeaderAndDatablock> anomalies;
    private MeasureGroup measures;
    private Date recordingDateBegin;
    @Override protected int getLayout () { return R.layout.fragment_list; }
    @Override protected String getActionBarText (String current) {
        return getResources().getString(R.string.flag_anomalies);
    }
    @Override protected boolean showBackButton () { return true; }
    public void setAnomalies (ArrayList<AnomalyHeaderAndDatablock> anomalies, MeasureGroup measures, Date recordingDateBegin) {
        this.anomalies = anomalies;
        this.measures = measures;
        this.recordingDateBegin = recordingDateBegin;
    }
    protected SectionedListAdapter initListAdapter () {
        // Title and subtitle are bound as text. Each icon view is shown only for a non-null flag
        // value, and the color view takes the row's "color" value.
        SectionedListAdapter listAdapter = new SectionedListAdapter(getActivity(), R.layout.anomaly_list_item,
                new String[] {"title", "subtitle"}, new int[] {R.id.list_item_title, R.id.list_item_subtitle});
        listAdapter.useImages(new String[] {"is_break", "is_up", "is_down"}, new int[] {R.id.anomaly_list_item_image_break, R.id.anomaly_list_item_image_up, R.id.anomaly_list_item_image_down});
        listAdapter.hideOnNullValues(new String[] {"is_break", "is_up", "is_down"}, new int[] {R.id.anomaly_list_item_image_break, R.id.anomaly_list_item_image_up, R.id.anomaly_list_item_image_down});
        listAdapter.useColorable(new String[] {"color"}, new int[] {R.id.anomaly_list_item_color});
        return listAdapter;
    }
    private HashMap<String, String> buildListItem (AnomalyHeaderAndDatablock anomaly, int listId) {
        HashMap<String, String> item = new HashMap<String, String>();
        // The measure is looked up at three times the selected phase, so phase 2 reads item 6.
        Measure measure = measures.getItem(anomaly.getSelectedPhase() * 3);
        // Example: a measure named "V1 avg" with a value of 230.456 and a duration of 20 gives "V1
        // 230.46V  20ms".
        String title = String.format("%s  %.2fV  %dms",
                measure.getName().replace(" avg", ""),
                anomaly.getAnomalyvalue(),
                anomaly.getDuration());
        item.put("title", title);
        Calendar c = Calendar.getInstance();
        c.setTime(recordingDateBegin);
        // The offset is in milliseconds and is split so that each Calendar.add gets an int. For
        // example, 12345 adds 12 seconds and then 345 milliseconds.
        long seconds = anomaly.getOffset() / 1000;
        long milliSecs = anomaly.getOffset() - seconds * 1000;
        c.add(Calendar.SECOND, (int) seconds);
        c.add(Calendar.MILLISECOND, (int) milliSecs);
        // The pattern yields 21 characters, dd/mm/yy HH:MM:SS.LLL. Cutting to 20 drops the last
        // millisecond digit and leaves hundredths.
        String subtitle = String.format("%1$td/%1$tm/%1$ty %1$tH:%1$tM:%1$tS.%1$tL", c.getTime()).substring(0, 20);
        item.put("subtitle", subtitle);
        item.put("color", measure.getColor());

        // All three flags start as null so the adapter hides every icon except the one matching
        // the anomaly type. A type outside the three cases shows no icon.
        item.put("is_break", null);
        item.put("is_up", null);
        item.put("is_down", null);
        switch (anomaly.getType()) {
            case ANOMALY_UP:
                item.put("is_up", "true");
                break;
            case ANOMALY_DOWN:
                item.put("is_down", "true");
                break;
            case ANOMALY_BREAK:
                item.put("is_break", "true");
                break;
        }
        return item;
    }
    protected void populateListAdapter () {
        // Clearing first means each show replaces the rows instead of appending to them.
        listAdapter.clear();
        for (AnomalyHeaderAndDatablock anomaly : anomalies) {
            HashMap<String, String> item = buildListItem(anomaly, anomalies.indexOf(anomaly));
            listAdapter.add(item);
        }
        final AnomaliesFragment fragment = this;
        // The redraw is posted to the UI thread after all rows have been added.
        getActivity().runOnUiThread(new Runnable() { public void run() {
            fragment.listAdapter.notifyDataSetChanged();
        }});
    }
    protected SectionedListAdapter.OnItemClickListener buildOnItemClickListener () {
        return new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup group, View view, HashMap<String, String> item, int position) {

            }
        };
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view of the layout is cast here, so it has to be a ListView.
        listView = (ListView) super.onCreateView(inflater, container, savedInstanceState);
        listAdapter = initListAdapter();
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        listAdapter.setOnItemClickListener(buildOnItemClickListener());
        return listView;
    }
    @Override
    public void onShow () {
        super.onShow();
        populateListAdapter();
    }
    @Override
    protected void onHide () {
        super.onHide();
    }
}
