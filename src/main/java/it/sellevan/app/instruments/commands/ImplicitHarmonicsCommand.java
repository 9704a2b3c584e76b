/*
 * Requests real-time harmonics data. The phase picks the single parameter byte, a busy reply
 * counts as an error, and the command is marked as not to be resent.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.Phase;

import java.util.ArrayList;

public class ImplicitHarmonicsCommand extends Command {

    private static final byte DATABLOCK_REALTIME_PHASE1ph_INDEX = 0x01;
    private static final byte DATABLOCK_REALTIME_PHASE3ph_INDEX = 0x0B;

    private Phase phaseIndex;

    public ImplicitHarmonicsCommand(Phase phaseIndex, CommandSchema schema) {

        this.phaseIndex = phaseIndex;
        ArrayList<Byte> params = new ArrayList<>();
        // Any Phase value other than PHASE_1ph and PHASE_3ph leaves the params list empty.
        switch (this.phaseIndex) {
            case PHASE_1ph: {
                params.add(DATABLOCK_REALTIME_PHASE1ph_INDEX);
            }
            break;
            case PHASE_3ph: {
                params.add(DATABLOCK_REALTIME_PHASE3ph_INDEX);
            }
            break;
        }
        init(schema, params);
    }

    @Override
    public boolean inError() {
        // A busy device counts as a failure for this command.
        return super.inError() || isBusy();
    }

    @Override
    public void setPayloadRX(byte[] payloadRX) {
        // Only delegates to the parent; no extra parsing is done.
        super.setPayloadRX(payloadRX);
    }

    /**
     * L'istanza di ImplicitHarmonicsCommand non può essere risottomessa al dispositivo
     * @return true
     */
    @Override
    public boolean isResendCommandDisabled() {
        return true;
    }
}
