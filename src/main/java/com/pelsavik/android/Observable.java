package com.pelsavik.android;

import java.util.ArrayList;

/**
 * Keeps the registered listeners; subclasses iterate listeners to notify them.
 */
public class Observable<L> implements IObservable<L> {
    protected ArrayList<L> listeners = new ArrayList<L>();

    @Override
    public void registerListener(final L listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    @Override
    public void unregisterListener(final L listener) {
        listeners.remove(listener);
    }
}
