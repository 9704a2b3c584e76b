/*
 * Decodes a single status byte received with a measured value or parameter into flags and a
 * status. The low three bits give the decimal count; bits 7-5 select the status or parameter
 * availability, and for measured values bits 4-3 set the over-range, under-range or not-available
 * flag. The no-argument constructor leaves an empty status, no type and zero decimals.
 */
package it.sellevan.app.core;

public class Outcome {
	/**
	 * Possibili status del risultato.
	 */
	public enum OUTCOMESTATUS {
		OUTCOMESTATUS_EMPTY(0x00),
		OUTCOMESTATUS_NOSTAR(0x02),
		OUTCOMESTATUS_NO(0x03),
		OUTCOMESTATUS_OKSTAR(0x04),
		OUTCOMESTATUS_OK(0x05),
		OUTCOMESTATUS_DASHED(100000),
		OUTCOMESTATUS_INVALID(1000);

		private final int number;
		OUTCOMESTATUS(int number) {
			this.number = number;
		}
		
		public int getInt() {
			return this.number;
		}
	};
	
	public enum OUTCOMETYPE {
		OUTCOME_PARAMETER, OUTCOME_MEASUREDVALUE
	}
	
	private int[] bits;
	private boolean notavailable;
	private boolean underrange;
	private boolean overrange;
	private boolean parameter_available;
	private boolean shouldBeExcluded;
	private OUTCOMETYPE outcomeType;
	private OUTCOMESTATUS status;
	private int numDecimals;
	
	public Outcome() {
		bits = new int[]{0,0,0,0,0,0,0,0};
		notavailable = false;
		underrange = false;
		overrange = false;
		parameter_available = false;
		shouldBeExcluded = false;
		outcomeType = null;
		status = OUTCOMESTATUS.OUTCOMESTATUS_EMPTY;
	}
	public Outcome(Byte value, OUTCOMETYPE outcometype) {
		this();
		
		if(value == null) {
			throw new AssertionError("Ho ricevuto un value NULL per costruire un outcome!");
		}
		if(outcometype == null) {
			throw new AssertionError("Ho ricevuto un outcometype NULL per costruire un outcome!");
		}
		outcomeType = outcometype;
		
		byte b = value;
		for (int i = 0; i < 8; i++) {
			// Bit i is set when 2^i AND the sign-extended byte is nonzero, so a negative byte
			// yields bits[7] = 1.
			bits[i] = (((int)Math.pow(2,(new Double(i)))) & b) > 0 ? 1 : 0;
		}
		
		// i tre bit meno significativi indicano il numero di decimali
		numDecimals = bits[0] + bits[1] * 2 + bits[2] * 4;
		
		// Bits 7-5 all set mark the outcome as excluded and stop decoding, so status stays EMPTY
		// and no range flag is set.
		if (bits[7] == 1 && bits[6] == 1 && bits[5] == 1)
		{
			shouldBeExcluded = true;
			return;
		}  
		switch(this.outcomeType) {
		case OUTCOME_PARAMETER:
			// Parameters only record availability; their status stays EMPTY and bits 4-3 are not
			// read.
			if(bits[7] == 1 && bits[6] == 0 && bits[5] == 1){
				parameter_available = true;
			} 
			break;
		case OUTCOME_MEASUREDVALUE:
			// Pattern 110 in bits 7-5 matches no branch and leaves status EMPTY; 0x23 sets bits 0,
			// 1 and 5, giving three decimals and OUTCOMESTATUS_OKSTAR.
			if (bits[7] == 0 && bits[6] == 0 && bits[5] == 0) {
				status = OUTCOMESTATUS.OUTCOMESTATUS_OK;
			} else if (bits[7] == 0 && bits[6] == 0 && bits[5] == 1) {
				status = OUTCOMESTATUS.OUTCOMESTATUS_OKSTAR;
			} else if (bits[7] == 0 && bits[6] == 1 && bits[5] == 0) {
				status = OUTCOMESTATUS.OUTCOMESTATUS_NOSTAR;
			} else if (bits[7] == 0 && bits[6] == 1 && bits[5] == 1) {
				status = OUTCOMESTATUS.OUTCOMESTATUS_NO;
			} else if (bits[7] == 1 && bits[6] == 0 && bits[5] == 0) {
				status = OUTCOMESTATUS.OUTCOMESTATUS_DASHED;
			} else if (bits[7] == 1 && bits[6] == 0 && bits[5] == 1) {
				status = OUTCOMESTATUS.OUTCOMESTATUS_EMPTY;
			} 
			
			// Bits 4-3: 10 means over range, 01 under range, 11 not available, 00 none.
			if (bits[4] > 0 && ((bits[3] == 0))) {
				this.overrange = true;
			} else if (bits[4] == 0 && bits[3] > 0) {
				this.underrange = true;
			} else if (bits[4] == 1 && bits[3] == 1) {
				this.notavailable = true;
			}
			break;
		default:
			break;
		}
	}
	public boolean isNotAvailable() {
		return this.notavailable;
	}
	public boolean isUnderRange() {
		return this.underrange;
	}
	public boolean isOverRange() {
		return this.overrange;
	}
	public boolean isParameterAvailable() {
		return parameter_available;
	}
	public int getNumDecimals() {
		return numDecimals;
	}
	public boolean shouldBeExcluded() {
		return shouldBeExcluded;	
	}
	public OUTCOMESTATUS getStatus() {
		return this.status;
	}
	
	
}
