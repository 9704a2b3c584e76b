/*
 * Filters the adapter's original rows by a case-insensitive substring match on the value stored
 * under fieldKey. Every section header is kept during the match, and headers left with no matching
 * row after them are dropped afterwards. The result is handed to the adapter as its filtered data,
 * and the list is then redrawn.
 */
package com.pelsavik.android.listview;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.HashMap;

public class SectionedListFilter extends Filter {
    private SectionedListAdapter adapter;
    private String fieldKey;
    public SectionedListFilter(SectionedListAdapter adapter, String fieldKey) {
        this.adapter = adapter;
        this.fieldKey = fieldKey;
    }
    @SuppressWarnings("unchecked")
    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        // Both the constraint and each value are lowercased, so the match ignores case; an empty
        // constraint keeps every row.
        String filterString = constraint.toString().toLowerCase();
        FilterResults results = new FilterResults();

        ArrayList<HashMap<String, String>> list = adapter.getOriginalData();

        int count = list.size();
        ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>(count);

        for (int i = 0; i < count; i++) {
            HashMap<String, String> filterableItem = list.get(i);
            // section headers always pass the filter
            if (filterableItem instanceof SectionedListAdapter.SectionHeaderObject) {
                newList.add(filterableItem);
            } else if (filterableItem.get(fieldKey).toLowerCase().contains(filterString)) {
                newList.add(filterableItem);
            }
        }

        // remove empty sections
        for (int i = 0; i < newList.size(); i++) {
            if (newList.get(i) instanceof SectionedListAdapter.SectionHeaderObject) {
                if (i == newList.size()-1) {
                    newList.remove(i);
                }
                else if (newList.get(i+1) instanceof SectionedListAdapter.SectionHeaderObject) {
                    newList.remove(i);
                    i--;
                }
            }
        }

        results.values = newList;
        results.count = newList.size();

        return results;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void publishResults(CharSequence constraint, FilterResults results) {
        // Android's Filter calls this on the UI thread, so the adapter can be changed and notified
        // here.
        adapter.setFilteredData((ArrayList<HashMap<String, String>>) results.values);
        adapter.notifyDataSetChanged();
    }

}
