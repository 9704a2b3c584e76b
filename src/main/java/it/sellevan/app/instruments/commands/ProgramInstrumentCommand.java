/*
 * Sends a configuration byte array to the instrument as the command's parameters.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class ProgramInstrumentCommand extends Command {

    /**
     * This constructor calls no init, so the command is left without a schema or params.
     */
    public ProgramInstrumentCommand() {
    }

    public ProgramInstrumentCommand(CommandSchema schema, byte[] instrumentConfig) {

        ArrayList<Byte> params = new ArrayList<>();
        // Each configuration byte becomes one parameter, in the same order.
        params.addAll(Arrays.asList(ArrayUtils.toObject(instrumentConfig)));
        init(schema, params);
    }
}
