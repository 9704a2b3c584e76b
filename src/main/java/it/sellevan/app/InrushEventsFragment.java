/*
 * Builds a sectioned list for one inrush recording: a parameters section with the threshold and
 * interval, then one row per event with its start time. Rows are filled only when a module
 * configuration with a non-null inrush block arrives. Each row is a map keyed title, subtitle,
 * eventIdx and section, and the adapter groups rows by section. Tapping an event row checks it and
 * broadcasts its index as an InrushEventSelectedIntent, which InrushChartFragment receives to
 * switch the plotted event. Parameter rows carry a null eventIdx, so tapping them does nothing.
 */
package it.sellevan.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.InrushDataSource;
import it.sellevan.app.core.InrushHeader;
import it.sellevan.app.core.InrushSerie;
import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.events.InrushEventSelectedIntent;
import it.sellevan.app.events.ShowWaveFormIntent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Questa classe si occupa di popolare la listView con tutti gli eventi di tipo Inrush.
 * Nella prima parte vengono visualizzati i parametri della registrazione
 * (ovvero il valore di soglia e l'intervallo)
 * Nella seconda sezione vengono visualizzati tutti gli eventi di quella registrazione
 */
public class InrushEventsFragment extends CloudItemFunctionalityFragment {
    @Override
    protected void onModuleConfigReadyIntentReceived(ModuleConfigurator moduleConfigurator) {
        Object obj = moduleConfigurator.getInrushdatablock();
        if (obj != null) {
            moduleConfigurator.getArrGrandezze();
            loadInrushEvents(moduleConfigurator);
        }
    }

    private void loadInrushEvents(ModuleConfigurator moduleConfigurator) {
        // Clearing first keeps repeated configuration events from duplicating rows.
        listAdapter.clear();

        // The pattern gives 23 characters; the substring below keeps 22, so a fraction of .123
        // shows as .12.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
        InrushDataSource dataSource = moduleConfigurator.getInrushdatablock();
        InrushHeader header = (InrushHeader) dataSource.getHeader();

        String parametri = getResources().getString(R.string.parametri);
        String inrush_soglia = getResources().getString(R.string.inrush_soglia);
        String inrush_intervallo = getResources().getString(R.string.inrush_intervallo);
        // A limit of 25000 is shown with two decimals, as 25.00A.
        double soglia = header.getInrushHighLimit() / 1000.0;
        HashMap<String, String> dict = new HashMap<>();
        dict.put("title", String.format("%s %.2fA", inrush_soglia, soglia));
        dict.put("subtitle", null);
        // A null eventIdx marks a row that the click listener ignores.
        dict.put("eventIdx", null);
        dict.put("section", parametri);

        listAdapter.add(dict);

        int inrushIntervalSeconds = header.getInrushInterval();
        dict = new HashMap<>();
        // The interval is an integer and the ".00" is literal text, so 5 shows as 5.00s.
        dict.put("title", String.format("%s %d.00s", inrush_intervallo, inrushIntervalSeconds));
        dict.put("subtitle", null);
        dict.put("eventIdx", null);
        dict.put("section", parametri);
        listAdapter.add(dict);

        String evento = getResources().getString(R.string.inrush_evento);
        String inrushSection = getResources().getString(R.string.inrush_analysis);

        Date recordingBegin = header.getRecordingDateBegin();
        for (int idx = 0; idx < dataSource.getValues().size(); idx++) {
            InrushSerie inrushSerie = (InrushSerie) dataSource.getValues().get(idx);
            // A fresh Calendar per event keeps each offset relative to the recording start instead
            // of adding up across events.
            Calendar beginOffset = Calendar.getInstance();
            beginOffset.setTime(recordingBegin);
            beginOffset.add(Calendar.MILLISECOND, inrushSerie.getOffset());

            dict = new HashMap<>();
            // Event titles count from 1, while eventIdx keeps the 0-based position that the chart
            // uses.
            dict.put("title", String.format("%s %d", evento, idx + 1));
            String subTitle = sdf.format(beginOffset.getTime()).substring(0, 22);
            dict.put("subtitle", subTitle);
            // Stored as text because the row map holds only strings; the click listener parses it
            // back.
            dict.put("eventIdx", String.valueOf(idx));
            dict.put("section", inrushSection);
            listAdapter.add(dict);
        }

        // Position 4 is checked just after the rows are loaded.
        listAdapter.notifyDataSetChanged();
        // Posizione 4: primo evento, dopo le due intestazioni di sezione e le due righe dei parametri
        listView.setItemChecked(4, true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);


        return view;
    }

    @Override
    protected void onShow() {
        super.onShow();
        // The broadcast is skipped until a cloud item is set.
        if (cloudItem != null)
            ShowWaveFormIntent.sendLocalBroadcast(getActivity(), cloudItem);
    }

    @Override
    protected void populateListAdapter() {

    }

    @Override
    protected SectionedListAdapter initListAdapter() {
        SectionedListAdapter listAdapter = new SectionedListAdapter(
                getActivity(),
                R.layout.list_item_title_subtitle,
                new String[]{"title", "subtitle"},
                new int[]{R.id.list_item_title, R.id.list_item_subtitle}
        );

        listAdapter.setHideViewOnNull(true);
        // Rows are grouped under headers by the value of their "section" key.
        listAdapter.useSectionHeaders(R.layout.list_section_header, "section", R.id.list_section_header_title);
        final String parametri = getResources().getString(R.string.parametri);
        // La sezione dei parametri viene sempre mostrata per prima
        listAdapter.setSectionHeaderComparator(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Ranks the parameters section before any other section; every other pair,
                // including equal names, falls back to String.compareTo.
                return lhs.equals(parametri) && !rhs.equals(parametri) ? -1 : rhs.equals(parametri) && !lhs.equals(parametri) ? 1 : lhs.compareTo(rhs);
            }
        });

        return listAdapter;
    }

    @Override
    protected SectionedListAdapter.OnItemClickListener buildOnItemClickListener() {
        final InrushEventsFragment fragment = this;
        return new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup parent, View view, HashMap<String, String> dict, int listItemPosition) {
                String inrushIdx = dict.get("eventIdx");
                // Only event rows have an index, so taps on parameter rows neither check the row
                // nor broadcast.
                if (inrushIdx != null) {
                    fragment.listView.setItemChecked(listItemPosition, true);
                    // Parses the stored text back to the 0-based index that InrushChartFragment
                    // compares with its current event.
                    InrushEventSelectedIntent.sendLocalBroadcast(fragment.getActivity(), Integer.valueOf(inrushIdx));
                }
            }
        };
    }

}
