/*
 * Calls the base _setPayloadRX, so the parent's schema-driven StatusHeader parsing is skipped. The
 * status header is always replaced with a FakeStatusHeader that holds only the busy flag, and an
 * error reply counts as not busy.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.FakeStatusHeader;

public class InstrumentStatusCommandForMacrotest extends InstrumentStatusCommand {

    public InstrumentStatusCommandForMacrotest(CommandSchema schema) {
        super(schema);
    }

    @Override
    public void setPayloadRX(byte[] data) {

        super._setPayloadRX(data);
        boolean isBusy = false;
        if(!inError()) {
            isBusy = isBusy();
        }
        statusHeader = new FakeStatusHeader(isBusy);
    }
}
