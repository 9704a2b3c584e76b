/*
 * Keeps a separate container showing the section header of the first visible row of a ListView.
 * The constructor requires the list's adapter to be set already and to be a SectionedListAdapter,
 * then registers a scroll listener so each scroll calls updateHeader. updateHeader asks the
 * adapter for the header position, renders that header into the container and notifies registered
 * listeners, which can read it back through getCurrentItem and getCurrentView.
 */
package it.sellevan.app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelsavik.android.listview.SectionedListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class StickyListManager {
    /**
     * Adapter position of the header last shown; null until updateHeader finds one, so
     * getCurrentItem returns null before that.
     */
    private Integer currHeaderPosition;
    private ListView list;
    private ViewGroup stickyHeader;
    /**
     * Holds the rendered header between updates so the adapter can reuse it.
     */
    private AtomicReference<View> currHeader = new AtomicReference<>();
    private SectionedListAdapter adapter;
    private ArrayList<HeaderChangeListener> headerChangeListeners = new ArrayList<>();

    public interface HeaderChangeListener {
        void headerChanged(View headerView, StickyListManager manager);
    }

    public StickyListManager(ListView list, ViewGroup stickyHeader) {
        this.list = list;
        if(this.list.getAdapter() instanceof SectionedListAdapter) {
            this.adapter = (SectionedListAdapter) this.list.getAdapter();
        } else {
            throw new AssertionError("The adapter of the list have to be instance of SectionedListAdapter");
        }
        this.stickyHeader = stickyHeader;

        this.stickyHeader.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {

            }
        });

        final StickyListManager manager = this;
        // setOnScrollListener replaces any scroll listener the list already had.
        this.list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                manager.updateHeader();
            }
        });
    }

    public void updateHeader() {
        // Stops when no row is visible, and below when the first position lies outside the
        // adapter's range.
        if (list.getLastVisiblePosition() < 0) {
            return;
        }
        int firstVisibleItemPosition = list.getFirstVisiblePosition();
        if (firstVisibleItemPosition < 0 || firstVisibleItemPosition > list.getAdapter().getCount() - 1) {
            return;
        }
        Integer sectionHeaderPosition = adapter.getHeaderPositionOf(firstVisibleItemPosition);
        if (sectionHeaderPosition != null) {
            currHeaderPosition = sectionHeaderPosition;
            // The previous header view is passed for reuse together with the reference; the view
            // read back from the reference afterwards is the one shown.
            adapter.getView(sectionHeaderPosition, currHeader.get(), null, currHeader);
            // Clearing first leaves the container with exactly one child.
            stickyHeader.removeAllViews();
            stickyHeader.addView(currHeader.get());
            // Called on every update that finds a header, even when the section did not change.
            for (HeaderChangeListener listener : headerChangeListeners) {
                listener.headerChanged(currHeader.get(), this);
            }
        }
    }

    public HashMap<String, String> getCurrentItem() {
        return currHeaderPosition == null ? null : adapter.getItem(currHeaderPosition);
    }

    public View getCurrentView() {
        return currHeader.get();
    }

    public void addHeaderChangeListener(HeaderChangeListener listener) {
        // Duplicates, judged by equals, are skipped, so each listener runs once per update.
        if (!headerChangeListeners.contains(listener)) {
            headerChangeListeners.add(listener);
        }
    }

    public void removeHeaderChangeListener(HeaderChangeListener listener) {
        headerChangeListeners.remove(listener);
    }
}
