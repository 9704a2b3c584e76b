/*
 * Maps clamp types to and from a string code and an integer code. Lookups that match no code fall
 * back to CLAMPS_UNSUPPORTED, whose codes stay "" and -1.
 */
package it.sellevan.app.core;

public enum CLAMPSTYPE {
	CLAMPS_STANDARD,
	CLAMPS_FLEXINT,
	CLAMPS_FLEXEXT,
	CLAMPS_UNSUPPORTED;
	
	private String strValue;
	private Integer intValue;

	private CLAMPSTYPE() {
		strValue = "";
		intValue = -1;
	}

	static {
		// Codes are set here rather than by constructor arguments; FLEXEXT is 1 and FLEXINT is 2,
		// the reverse of their declaration order.
		CLAMPS_STANDARD.strValue = "standard";
		CLAMPS_STANDARD.intValue = 0;
		
		CLAMPS_FLEXEXT.strValue = "flexext";
		CLAMPS_FLEXEXT.intValue = 1;
		
		CLAMPS_FLEXINT.strValue = "flexint";
		CLAMPS_FLEXINT.intValue = 2;
	}
	
	public static CLAMPSTYPE decideClamps(String str) {
		for (CLAMPSTYPE cs: CLAMPSTYPE.values()) {
			if (cs.strValue.equals(str)){
				return cs;
			}
		}
		
		return CLAMPS_UNSUPPORTED;
	}
	
	/**
	 * The int is autoboxed for Integer.equals; passing -1 matches CLAMPS_UNSUPPORTED itself.
	 */
	public static CLAMPSTYPE decideClamps(int intVal) {
		for (CLAMPSTYPE cs: CLAMPSTYPE.values()) {
			if (cs.intValue.equals(intVal)){
				return cs;
			}
		}
		
		return CLAMPS_UNSUPPORTED;
	}
	
	public String toValue() {
		return strValue;
	}
	
	public Integer toInt() {
		return intValue;
	}
}
