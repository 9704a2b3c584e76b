/*
 * Contract for objects that keep a settable Outcome status.
 */
package it.sellevan.app.core;

public interface OutcomeStatusRetainer {
	public Outcome.OUTCOMESTATUS getOutcomeStatus();
	public void setOutcomeStatus(Outcome.OUTCOMESTATUS outcomestatus);
}
