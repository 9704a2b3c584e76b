package it.sellevan.app;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelsavik.android.listview.SectionedListAdapter;

import it.sellevan.app.core.ModuleConfigurator;
import it.sellevan.app.ui.RightDrawerManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.Nullable;

/**
 * Fragment che mostra la lista dei colori disponibili.
 * Contiene anche il pulsante per tornare indietro per andare alla lista delle misure.
 */
public class ColorListFragment extends Fragment {

    /**
     * Crea una nuova istanza di questo Fragment con le proprietà specificate.
     *
     * @param measureItem Misura per cui verrà effettuato il cambio colore.
     * @param rightDrawerManager RightDrawerManager che gestisce il RightDrawer.
     * @return Istanza di ColorListFragment creata.
     */
    public static ColorListFragment create(HashMap<String, String> measureItem, RightDrawerManager rightDrawerManager) {
        ColorListFragment colorListFragment = new ColorListFragment();
        colorListFragment.setClickedMeasureItem(measureItem);
        colorListFragment.setRightDrawerManager(rightDrawerManager);
        return colorListFragment;
    }

    private HashMap<String, String> measureItem;
    private RightDrawerManager rightDrawerManager;
    private SectionedListAdapter listAdapter;
    private ListView listView;
    private View rootView;

    /**
     * Specifica la misura per cui dovrebbe essere effettuato il cambio colore.
     *
     * @param measureItem Item della misura per cui verrà effettuato il cambio colore.
     */
    public void setClickedMeasureItem(HashMap<String, String> measureItem) {
        this.measureItem = measureItem;
    }

    /**
     * Specifica il RightDrawerManager che gestisce il RightDrawer.
     *
     * @param rightDrawerManager RightDrawerManager che gestisce il RightDrawer.
     */
    public void setRightDrawerManager(RightDrawerManager rightDrawerManager) {
        this.rightDrawerManager = rightDrawerManager;
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built only once per instance and reused by later onCreateView calls.
        if (rootView == null || listView == null || listAdapter == null) {
            // Inflate del layout di questo Fragment.
            rootView = inflater.inflate(R.layout.color_list_fragment, container, false);

            // Inizializza la ListView.
            listView = (ListView)rootView.findViewById(R.id.fragment_listview);
            listView.setDivider(null);
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listView.setClickable(true);

            // Inizializza e imposta l'adapter della ListView.
            listAdapter = initListAdapter();
            listView.setAdapter(listAdapter);

            // Imposta il listener per il click sul pulsante per tornare indietro e dunque
            // tornare alla lista delle misure.
            setBackArrowClickListener();
        }

        // Touch is blocked on every view creation, including when cached views are reused.
        temporaryDisableTouchEvent();

        return rootView;
    }

    /**
     * Touch input on the whole activity window is ignored for 500 ms. The Handler posts the
     * re-enable to the thread that calls this, which is the UI thread during onCreateView.
     */
    private void temporaryDisableTouchEvent() {
        // Abilita temporaneamente il flag FLAG_NOT_TOUCHABLE che non permette più
        // di interagire fisicamente con la UI. Dopo mezzo secondo si rimuove questo
        // flag così da riabilitare la possibilità di interagire con la UI.
        final Window window = getActivity().getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            }
        }, 500);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Popola l'adapter della ListView per visualizzare i colori disponibili.
        populateAdapter();
    }

    private void setBackArrowClickListener() {
        final ColorListFragment fragment = this;
        rootView.findViewById(R.id.color_list_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fragment.rightDrawerManager.showMeasures();
            }
        });
    }

    private SectionedListAdapter initListAdapter() {
        // The from/to arrays are empty because only the "color" key is bound, through
        // useColorable, to the item view.
        listAdapter = new SectionedListAdapter(getActivity(), R.layout.color_list_item, new String[0], new int[0]);
        listAdapter.useColorable(new String[]{"color"}, new int[]{R.id.color_list_item_value});

        // Imposta il listener per il click sul colore.
        final ColorListFragment fragment = this;
        listAdapter.setOnItemClickListener(new SectionedListAdapter.OnItemClickListener() {
            @Override
            public void onClick(ViewGroup viewGroup, View view, HashMap<String, String> item, int position) {
                // The picked color string and the original measure item are handed back to the
                // drawer manager.
                fragment.rightDrawerManager.changeMeasureColor(item.get("color"), fragment.measureItem);
            }
        });

        return listAdapter;
    }

    private void populateAdapter() {
        // The list is filled only once, so the same colors stay when the view is shown again.
        if (listAdapter == null || listAdapter.getCount() <= 0) {
            ArrayList<String> colorsAlreadyUsed = new ArrayList<String>();

            // Numero di colori da mostrare nella lista.
            final int NUM_COLORS = 250;

            // This yields 250 distinct colors, because randomColor is retried until it returns one
            // not yet in the list.
            for (int i = 0; i < NUM_COLORS; i++) {
                String color = ModuleConfigurator.randomColor();
                while (colorsAlreadyUsed.contains(color)) {
                    color = ModuleConfigurator.randomColor();
                }
                colorsAlreadyUsed.add(color);
                HashMap<String, String> colorItem = toMap(color);
                // toMap returns null while the fragment is not added, so in that case no row is
                // added for that color.
                if (colorItem != null && !listAdapter.getItems().contains(colorItem)) {
                    listAdapter.add(colorItem);
                }
            }

            listAdapter.notifyDataSetChanged();
        }
    }

    private HashMap<String, String> toMap(String color) {
        HashMap<String, String> result = null;
        if (isAdded()) {
            result = new HashMap<String, String>();
            result.put("color", color);
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaching from the parent lets the cached rootView be attached again on the next
        // onCreateView, since a View can have only one parent. This clears every child of that
        // parent, not just rootView.
        if (rootView != null) {
            ViewGroup parentViewGroup = (ViewGroup)rootView.getParent();
            if (parentViewGroup != null) {
                parentViewGroup.removeAllViewsInLayout();
            }
        }
    }
}
