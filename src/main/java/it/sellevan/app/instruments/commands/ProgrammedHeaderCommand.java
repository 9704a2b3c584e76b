/*
 * Sends its schema with no parameters and exposes the received payload wrapped as NSData.
 */
package it.sellevan.app.instruments.commands;

import org.xmlvm.iphone.NSData;

public class ProgrammedHeaderCommand extends Command {

	public ProgrammedHeaderCommand(CommandSchema cInfo) {
		super(cInfo, null);
	}

	public NSData getDataBlock() {
		return NSData.dataWithBytes(getPayloadRX());
	}
}
