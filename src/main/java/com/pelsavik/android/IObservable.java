/*
 * Adding and removing listeners of type L, as Observable implements with a list.
 */
package com.pelsavik.android;

public interface IObservable<L> {
    void registerListener(L listener);

    void unregisterListener(L listener);
}
