/*
 * Requests a real-time data block for one of three phases and decodes the reply. buildIndex finds
 * where the block starts in the received payload, and the system type, buffer number and dump
 * readers all work relative to that offset. Callers attach extra dumps and a harmonics dump, and
 * getDump appends the extra dumps after the block.
 */
package it.sellevan.app.instruments.commands;

import it.sellevan.app.core.Phase;
import it.sellevan.app.core.Utils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

public class RealTimeDataBlockCommand extends Command implements
		IRealTimeCommand {
	
	public static byte NOT_AVAILABLE = 52;

	/**
	 * This is the absolute end offset in the payload for the block copy in getDump, not a length
	 * counted from the block start.
	 */
	private static final int PACKETSIZE = 279;
	private static final byte DATABLOCK_REALTIME_PHASE1_INDEX = 5;
	private static final byte DATABLOCK_REALTIME_PHASE2_INDEX = 6;
	private static final byte DATABLOCK_REALTIME_PHASE3_INDEX = 7;
	
	public static enum PhaseIndex {
		PHASE1,
		PHASE2,
		PHASE3
	}
	
	private PhaseIndex phaseIndex;
	
	private Integer index;
	
	private byte[] harmonicsDump;

	private byte[] dataDump;
	
	private boolean resendCommandDisabled;
	
	private ArrayList<byte[]> otherDumps = new ArrayList<byte[]>();
	
	private boolean runtimeError = false;
	
	public RealTimeDataBlockCommand(PhaseIndex phaseIndex, CommandSchema schema) {
		super();
		this.phaseIndex = phaseIndex;
		ArrayList<Byte> params = new ArrayList<Byte>();
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 0));
		// The parameters are seven bytes: two zeros, the phase selector 5, 6 or 7, three zeros,
		// then 1.
		switch (this.phaseIndex) {
		case PHASE1:
			params.add(new Byte((byte) DATABLOCK_REALTIME_PHASE1_INDEX));
			break;
		case PHASE2:
			params.add(new Byte((byte) DATABLOCK_REALTIME_PHASE2_INDEX));
			break;
		case PHASE3:
			params.add(new Byte((byte) DATABLOCK_REALTIME_PHASE3_INDEX));
			break;
		}
		
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 0));
		params.add(new Byte((byte) 1));

		// Starts empty so getHarmonicsDump returns an array before any setter call.
		harmonicsDump = new byte[0];
		init(schema, params);
	}

	/**
	 * Calculate the index of the first byte of the payload corresponding to the Data Block,
	 * summing the lengths of all the items of the expected answer except the last one.
	 * The result is cached.
	 */
	private int buildIndex() {
		// The offset is cached after the first call, so later changes to the schema's expected
		// answer are not picked up.
		if(index == null) {
			index = 0;
			for (int i = 0; i < getSchema().getExpectedAnswer().size()
					- 1; i++) {
				CommandSchemaItem cI = getSchema().getExpectedAnswer()
						.get(i);
				index += cI.getLength();
			}	
		}
		return index;
	}

	private BigInteger readSysType() {
		int index = buildIndex();
		BigInteger sysType = new BigInteger(Arrays.copyOfRange(
				getPayloadRX(), index + 1, index + 2));
		// Keeps the low four bits of the byte after the descriptor; for example 0x93 becomes 3, so
		// the result is always 0 to 15.
		sysType = sysType.and(new BigInteger(new byte[] {0x0F}));
		return sysType;
	}
	
	@Override
	public Phase getSysType() {
		BigInteger sysType = readSysType();
		// The masked value indexes Phase.values() directly, so it must be below the number of
		// Phase constants or the lookup throws.
		return Phase.values()[sysType.intValue()];
	}
	
	public int getBufferNumber() {
		int index = buildIndex();
		// The byte is read as signed, so 0xFF gives -1.
		return new BigInteger(new byte[] { getPayloadRX()[index + 16] }).intValue();
	}

	@Override
	public byte[] getDump() {
		int index = buildIndex();
		// add to the packet the descriptor
		byte[] dump = new byte[0];
		// With block offset 5, the dump is the descriptor, the masked system type, then payload
		// bytes 7 to 278: 1 + 1 + 272 = 274 bytes before any extra dumps.
		dump = Utils.appendBytes(
				dump,
				Arrays.copyOfRange(getPayloadRX(), index, index + 1));
		// add to the packet the system type
		dump = Utils.appendBytes(dump, readSysType().toByteArray());
		// add the remaining part
		dump = Utils.appendBytes(
				dump,
				Arrays.copyOfRange(getPayloadRX(), index + 2,
						PACKETSIZE));
		
		for (byte[] otherDump : otherDumps) {
			dump = Utils.appendBytes(dump, otherDump);
		}
		return dump;

	}
	
	public void setHarmonicsDump(byte[] harmonicsDump) {
		this.harmonicsDump = harmonicsDump;
	}

	@Override
	public byte[] getHarmonicsDump() {
		return harmonicsDump;
	}

	@Override
	public byte[] getDataDump() {
		return dataDump;
	}

	public void setDataDump(byte[] dataDump) {
		this.dataDump = dataDump;
	}

	public void setRuntimeError(boolean runtimeError) {
		this.runtimeError = runtimeError;
	}
	
	@Override
	public boolean inError() {
		// Busy and not-available replies count as errors, as does a flag set through
		// setRuntimeError.
		return super.inError() || runtimeError || isBusy() || isNotAvailable();
	}
	
	@Override
	public boolean isNotAvailable() {
		// A reply of exactly one byte equal to NOT_AVAILABLE marks the data as unavailable.
		return payloadRX.length == 1 && payloadRX[0] == NOT_AVAILABLE;
	}
	
	public void addDump(byte[] otherDump) {
		otherDumps.add(otherDump);
	}

	public void setResendCommandDisabled(boolean resendCommandDisabled) {
		this.resendCommandDisabled = resendCommandDisabled;
	}

	@Override
	public boolean isResendCommandDisabled() {
		return resendCommandDisabled;
	}
	
}
