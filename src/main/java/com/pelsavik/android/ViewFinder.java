package com.pelsavik.android;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Finds every view of one type under a view group that has one of some ids.
 */
public class ViewFinder<T extends View> {
    private final Class<T> type;

    public ViewFinder(final Class<T> type) {
        this.type = type;
    }

    /**
     * One list per id, in the order of ids; each holds the views of the type with that id, root
     * included, depth first in child order.
     */
    public ArrayList<ArrayList<T>> recursiveFindById(final ViewGroup root, final int[] ids) {
        final ArrayList<ArrayList<T>> lists = new ArrayList<ArrayList<T>>();
        for (int id : ids) {
            final ArrayList<T> found = new ArrayList<T>();
            collect(root, id, found);
            lists.add(found);
        }
        return lists;
    }

    private void collect(final View view, final int id, final ArrayList<T> found) {
        if (view.getId() == id && type.isInstance(view))
            found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                collect(group.getChildAt(i), id, found);
        }
    }
}
