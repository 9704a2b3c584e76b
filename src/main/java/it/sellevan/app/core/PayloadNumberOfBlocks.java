/*
 * Parses a block-count payload for one recording, keeping the data type that supplies the file
 * extension.
 */
package it.sellevan.app.core;

import java.math.BigInteger;
import java.util.Arrays;

public class PayloadNumberOfBlocks {
	/**
	 *   |  0 ... 3        |  4 ... 5  |
	 *    Num of blocks     blocksize
	 */
	private PayloadRecInfo.DataType dataType;
	private short recordingIndex;
	private int numberOfBlocks;
	private short blockSize;
	
	public PayloadNumberOfBlocks(byte bytes[], short recordingIndex, PayloadRecInfo.DataType dataType) {
		this.recordingIndex = recordingIndex;
		this.dataType = dataType;
		// Both fields are read big-endian in two's complement by BigInteger; bytes 00 00 01 00 02
		// 00 give 256 blocks of size 512.
		this.numberOfBlocks = (new BigInteger(Arrays.copyOfRange(bytes, 0, 4))).intValue();
		this.blockSize = (new BigInteger(Arrays.copyOfRange(bytes, 4, 6))).shortValue();
	}
		
	public short getBlockSize() {
		return blockSize;
	}
		
	public int getNumberOfBlocks() {
		return numberOfBlocks;
	}

	public short getRecordingIndex() {
		return recordingIndex;
	}

	public PayloadRecInfo.DataType getDataType() {
		return this.dataType;
	}

	/**
	 * Delegates to the data type, so a null dataType throws NullPointerException here.
	 */
	public String getDataFileExtension() {
		return dataType.getDataFileExtension();
	}
}
