/*
 * Lets code hand a single value of type T to a receiver.
 */
package com.pelsavik.android;

public interface Callback<T> {
    void call(T value);
}
