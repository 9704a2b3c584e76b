/*
 * Decodes a 36-byte recording-info record into a start date, integration period number and
 * duration, a text label and a type byte. DataType maps that byte to a display label resource, the
 * type code used for data blocks, a file extension and a cloud category; PayloadNumberOfBlocks
 * uses it for the file extension.
 */
package it.sellevan.app.core;

import it.sellevan.app.R;
import it.sellevan.app.database.models.CloudItem;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

public class PayloadRecInfo {
	public enum DataType {
		UNKNOWN(0x00,R.string.payloadrecinfo_unknown,0x00,"per",CloudItem.Category.recording), 
		RECORDING(0x10,R.string.payloadrecinfo_recording,0x00,"per",CloudItem.Category.recording),
		INRUSH(0x23,R.string.payloadrecinfo_inrush,0x03,"irc",CloudItem.Category.inrush),
		SNAPSHOT(0x24,R.string.payloadrecinfo_snapshot,0x01,"dat",CloudItem.Category.snapshot);

		private byte dataType;
		private int label;
		private byte dataTypeForDataBlock;
		private String dataFileExtension;
		private CloudItem.Category cloudItemCategory;
		
		private DataType(int dataType, int label, int dataTypeForDataBlock, String dataFileExtension, CloudItem.Category category) {
			this.dataType = (byte)dataType;
			this.label = label;
			this.dataTypeForDataBlock = (byte)dataTypeForDataBlock;
			this.dataFileExtension = dataFileExtension;
			this.cloudItemCategory = category;
		}

		/**
		 * Linear search over the codes; any byte without a match, and 0x00 itself, yields UNKNOWN.
		 */
		public static DataType parse(byte data) {
			for (DataType dataType : DataType.values()) {
				if (dataType.dataType == data) {
					return dataType;
				}
			}
			return UNKNOWN;
		}
		
		public int getResourceLabel() {
			return label;
		}

		public byte getDataTypeForDataBlock() {
			return dataTypeForDataBlock;
		}

		public String getDataFileExtension() {
			return dataFileExtension;
		}
		
		public CloudItem.Category getCategory() {
			return cloudItemCategory;
		}
		
		
	};
	
	/**
	 * 36 byte PayloadRecInfo
	 *  |  0 - 4    |  5 ... 8 |  9 ... 10  |  11 ... 34  |  35   |
	 *  Start time    IPC#        Int.Period    Label         Status
	 */
	private short recordingIndex;
	private Date date;
	private int integrationPeriodNumber;
	private int integrationPeriodDuration;
	private String label;
	private byte dataType;
	private boolean alreadyDownloaded;
		
	public PayloadRecInfo(short recordingIndex,byte[] bytes) {
		this.recordingIndex = recordingIndex;
		
		int year = bytes[0];
		int month = bytes[1];
		int day = bytes[2];
		int hours = bytes[3];
		int minutes = bytes[4];
		
		// An all-zero timestamp means no start time and gives a null date.
		if (year == 0 && month == 0 && day == 0 && hours == 0 && minutes == 0) {
			date = null;
		} else {
			// The year byte is an offset from 2000 and the month is one-based, converted to
			// zero-based for buildDate.
			date = com.pelsavik.android.Utils.buildDate(year + 2000, month - 1, day, hours, minutes);
		}
		
		integrationPeriodNumber=(new BigInteger(Arrays.copyOfRange(bytes, 5, 9))).intValue();
		// A two-byte BigInteger is signed, so FF FF gives -1.
		integrationPeriodDuration=(new BigInteger(Arrays.copyOfRange(bytes, 9, 11))).intValue();
		try {
			// trim also strips trailing NUL padding, since it removes every leading and trailing
			// char at or below U+0020.
			label = new String(Arrays.copyOfRange(bytes, 11, 35),"UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			label = "";
		}
		// Byte 35 is read twice: as the type code and as the downloaded flag, which is true for
		// any positive byte, e.g. 0x10 (RECORDING). A record shorter than 36 bytes throws here.
		dataType = bytes[35];
		alreadyDownloaded = (bytes[35] > 0);
	}
	
	public String getLabel() {
		return label;
	}
	
	public Date getDate() {
		return date;
	}
	
	public int getIntegrationPeriodNumber() {
		return integrationPeriodNumber;
	}
	
	public int getIntegrationPeriodDuration() {
		return integrationPeriodDuration;
	}
	
	public short getRecordingIndex() {
		return recordingIndex;
	}

	public DataType getDataType() {
		return DataType.parse(dataType);
	}
}
