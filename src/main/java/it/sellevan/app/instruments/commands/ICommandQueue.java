/*
 * Contract for a named, stoppable queue of pending commands that also tracks the commands already
 * executed.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

public interface ICommandQueue {

    String getName();
    ArrayList<Command> getExecutedCommands();
    int getTotal();
    int count();
    Command readNextCommand();
    Command getLastExecutedCommand();
    void stopQueue();
    boolean isStopped();
}
