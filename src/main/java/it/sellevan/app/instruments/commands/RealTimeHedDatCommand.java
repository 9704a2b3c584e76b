/*
 * Holds a real-time reading assembled from a header dump and a data dump that callers fill in,
 * rather than from a single command reply. getDump returns the header dump, and the system type is
 * decoded lazily from it.
 */
package it.sellevan.app.instruments.commands;

import com.pelsavik.android.ByteUtils;

import it.sellevan.app.core.Phase;

import java.math.BigInteger;

public class RealTimeHedDatCommand implements IRealTimeCommand {

	private boolean runtimeError = false;
	private boolean runtimeBusy;
	private byte[] hedDump = new byte[0];
	private byte[] datDump = new byte[0];
	private Phase sysType;
	
	public void setRuntimeError(boolean runtimeError) {
		this.runtimeError = runtimeError;
	}

	@Override
	public boolean inError() {
		return runtimeError;
	}

	@Override
	public boolean isBusy() {
		return runtimeBusy;
	}

	@Override
	public Phase getSysType() {

		// Decoded once from the header dump and cached; it stays null while the header dump is
		// empty, and later setHedDump calls do not change it.
		if (getHedDump().length > 0 && sysType==null) {
			BigInteger sysType = readSysType();
			if (sysType != null) {
				this.sysType = Phase.decidePhase(sysType.intValue());
			}
			else {
				this.sysType = Phase.UNKNOWN;
			}
		}
		
		return sysType;
	}

	@Override
	public byte[] getDump() {
		return getHedDump();
	}

	@Override
	public byte[] getDataDump() {
		return datDump;
	}

	@Override
	public byte[] getHarmonicsDump() {
		return new byte[0];
	}

	@Override
	public boolean isNotAvailable() {
		return false;
	}

	private BigInteger readSysType() {
		// Reads header byte 50 as signed, so the header must hold at least 51 bytes.
		return getHedDump().length > 0 ? new BigInteger(new byte[] { getHedDump()[50] }) : null;
	}
	
	public byte[] getHedDump() {
		return hedDump;
	}

	public void setHedDump(byte[] dump) {
		this.hedDump = dump;
	}

	public void addDatDump(byte[] bytes) {
		this.datDump = ByteUtils.appendBytes(this.datDump, bytes);
	}

	public void setRuntimeBusy(boolean runtimeBusy) {
		this.runtimeBusy = runtimeBusy;
	}

}
