/*
 * A named list of pending commands plus a list of executed ones, with a stop flag that is only set
 * and read. A command moves to the executed list when it is marked executed, and getTotal counts
 * both lists.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

public class FakeCommandQueue implements ICommandQueue {
    private ArrayList<Command> cmdqueue;
    private ArrayList<Command> executedCommands;
    private String name;

    public FakeCommandQueue(String name) {
        this.name = name;
        cmdqueue = new ArrayList<>();
        executedCommands = new ArrayList<>();
    }

    @Override
    public String getName() {
        return name;
    }

    public void addCommand(Command cmd) {
        cmdqueue.add(cmd);
    }

    /**
     * indexOf finds the command with Command.equals, and the method returns the queue's own
     * matching element. It returns null, and changes nothing, when no pending command matches.
     */
    public Command setCommandExecuted(Command cmd) {
        Command foundCmd = null;
        int cmdIdx = cmdqueue.indexOf(cmd);
        if (cmdIdx >= 0) {
            foundCmd = cmdqueue.get(cmdIdx);
            executedCommands.add(foundCmd);
            cmdqueue.remove(cmdIdx);
        }
        return foundCmd;
    }

    public ArrayList<Command> getExecutedCommands() {
        return executedCommands;
    }

    public int getTotal() {
        return count() + executedCommands.size();
    }

    public int count() {
        return cmdqueue.size();
    }

    public Command readNextCommand() {
        return ((cmdqueue.size() > 0) ? cmdqueue.get(0) : null);
    }

    public Command getLastExecutedCommand() {
        return ((executedCommands.size() > 0) ? executedCommands.get(executedCommands.size() - 1) : null);
    }

    /**
     * Once set, nothing in this class clears the flag.
     */
    private boolean _isStopped = false;

    public void stopQueue() {
        _isStopped = true;
    }

    @Override
    public boolean isStopped() {
        return _isStopped;
    }
}
