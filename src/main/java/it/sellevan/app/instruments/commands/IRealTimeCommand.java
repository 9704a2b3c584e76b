package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.Phase;

/**
 * Base of Real Time Commands
 */
public interface IRealTimeCommand extends ICommand {

    /**
     * @return TypeSys of RealTime Command
     */
    Phase getSysType();
    /**
     * Dump of Real Time Command RX Bytes
     * @return the dump
     */
    byte[] getDump();

    /**
     * Dump of fundamental Real Time Data RX Bytes
     * @return the dump
     */
    byte[] getDataDump();

    /**
     * Dump of Harmonics Real Time Data RX Bytes
     * @return the dump
     */
    byte[] getHarmonicsDump();

    /**
     * @return if command detect the module is not available
     */
    boolean isNotAvailable();

}
