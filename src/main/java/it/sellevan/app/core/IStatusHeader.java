/*
 * Contract for objects that report a busy state through isBusy.
 */
package it.sellevan.app.core;

public interface IStatusHeader
{
	public boolean isBusy( );
}
