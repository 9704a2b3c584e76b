/*
 * Holds a replaceable reference to a queue so that a stop request always reaches whichever queue
 * is current, and does nothing when none is set.
 */
package it.sellevan.app.instruments.commands;

public class CommandQueueHolder {

	private CommandQueue queue;
	public CommandQueueHolder(CommandQueue queueToHold) {
		queue = queueToHold;
	}
	
	public void setQueue(CommandQueue queue) {
		this.queue = queue;
	}
	
	public void stopQueue() {
		if(queue != null)
			queue.stopQueue();
	}
	
}
