/*
 * A first-in first-out list of pending commands plus a list of executed ones. The caller peeks at
 * the head, sends it, then passes the reply to assignRXPayloadToCurrentCommand, which stores the
 * reply in the command and moves it from pending to executed. The stop flag is only recorded here;
 * acting on it is left to whoever polls isStopped.
 */
package it.sellevan.app.instruments.commands;

import java.util.ArrayList;

public class CommandQueue implements ICommandQueue {
	
	private String name;
	private ArrayList<Command> cmdqueue;
	private ArrayList<Command> executedCommands;
	/**
	 * flush does not reset this flag.
	 */
	private boolean _isStopped = false;
	
	public CommandQueue(String name, ArrayList<Command> commands){
		// The lists that flush creates are replaced right away; the supplied list is used as
		// given, so later changes by the caller show up in this queue.
		flush();
		this.name = name;
		cmdqueue = commands;
		executedCommands = new ArrayList<Command>();
	}
	public static CommandQueue getInstance(String name, ArrayList<Command> commands){
		CommandQueue queue = new CommandQueue(name, commands);
		return queue;
	}
	
	public CommandQueue(String name) {
		this(name, new ArrayList<Command>());
	}
	
	public void flush() {
		cmdqueue = new ArrayList<Command>();
		executedCommands = new ArrayList<Command>();
	}

	public int count() {
		return cmdqueue.size();
	}
	
	
	/* (non-Javadoc)
	 * @see it.sellevan.app.instruments.commands.ICommandQueue#readNextCommand()
	 */
	public Command readNextCommand() {
		// Returns null when empty, whereas nextCommand throws IndexOutOfBoundsException in that
		// case.
		return cmdqueue.size() > 0 ? cmdqueue.get(0) : null;
	}
	
	/* (non-Javadoc)
	 * @see it.sellevan.app.instruments.commands.ICommandQueue#getLastExecutedCommand()
	 */
	public Command getLastExecutedCommand() {
		return executedCommands.size() > 0 ? executedCommands.get(executedCommands.size()-1) : null;
	}
	
	
	/* (non-Javadoc)
	 * @see it.sellevan.app.instruments.commands.ICommandQueue#isStopped()
	 */
	public boolean isStopped()
	{
		return _isStopped;
	}
	

	/* (non-Javadoc)
	 * @see it.sellevan.app.instruments.commands.ICommandQueue#stopQueue()
	 */
	public void stopQueue()
	{
		_isStopped = true;
	}

	
	public Boolean hasCommandsToExecute() {
		return count() > 0;
	}

	public void addCommand(Command cmd) {
		cmdqueue.add(cmd);
	}

	public Command nextCommand() {
		return cmdqueue.get(0);
	}

	/**
	 * Callable only while a command is pending. The reply is stored first, so any subclass parsing
	 * runs before the command is moved to the executed list.
	 */
	public Command assignRXPayloadToCurrentCommand(byte[] arr) {
		Command cmd = cmdqueue.get(0);
		cmd.setPayloadRX(arr);
		executedCommands.add(cmd);
		cmdqueue.remove(0);
		return cmd;
	}

	public ArrayList<byte[]> payloads() {
		ArrayList<byte[]> arr = new ArrayList<byte[]>();
		for(int i = 0; i < executedCommands.size(); i++) {
			// Freed commands contribute empty arrays here.
			arr.add(executedCommands.get(i).getPayloadRX());
		}
		return arr;
	}
	
	/* (non-Javadoc)
	 * @see it.sellevan.app.instruments.commands.ICommandQueue#getExecutedCommands()
	 */
	public ArrayList<Command> getExecutedCommands() {
		return executedCommands;
	}
	
	/* (non-Javadoc)
	 * @see it.sellevan.app.instruments.commands.ICommandQueue#getName()
	 */
	public String getName() {
		return name;
	}
	
	/* (non-Javadoc)
	 * @see it.sellevan.app.instruments.commands.ICommandQueue#getTotal()
	 */
	public int getTotal() {
		// Stays constant as commands move from pending to executed: three pending gives 3, and
		// after one reply it gives 2 + 1 = 3.
		return count()+executedCommands.size();
	}

}
