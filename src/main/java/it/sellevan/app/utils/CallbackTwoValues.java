/*
 * Callback contract that receives two values of independent generic types and returns nothing.
 */
package it.sellevan.app.utils;

public interface CallbackTwoValues<T, J> {
    void call(T t, J j);
}
