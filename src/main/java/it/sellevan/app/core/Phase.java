/*
 * Enumerates phase modes, each with a string key, an integer code and a short data type that only
 * PHASE_1ph and PHASE_3ph set; the others carry -1.
 */
package it.sellevan.app.core;

public enum Phase {
	PHASE_1ph("1ph",0,(short)10020), 
	PHASE_aron("aron",1,(short)-1), 
	PHASE_3ph4w("3ph4w",2,(short)-1), 
	PHASE_3ph3w("3ph3w",3,(short)-1), 
	PHASE_1ph3w("1ph3w",4,(short)-1), 
	PHASE_2ph3w("2ph3w",5,(short)-1), 
	PHASE_highleg("highleg",6,(short)-1), 
	PHASE_openleg("openleg",7,(short)-1), 
	PHASE_1phpe("1phpe",8,(short)-1), 
	PHASE_3ph4wpe("3ph4wpe",9,(short)-1), 
	UNKNOWN("",10,(short)-1), 
	PHASE_3ph("3ph",11,(short)10031), 
	PHASE_mppfv1ph("mppfv1ph",12,(short)-1), 
	PHASE_mppfv3ph("mppfv3ph",13,(short)-1), 
	PHASE_pqafv1ph("pqafv1ph",14,(short)-1), 
	PHASE_pqafv3ph("pqafv3ph",15,(short)-1), 
	PHASE_3ph4whighleg("3ph4whighleg",16,(short)-1), 
	PHASE_3ph3wopendelta("3ph3wopendelta",17,(short)-1), 
	PHASE_3ph3w2andHalf("3ph3w21/2",18,(short)-1);

	private String strValue;
	private Integer intValue;
	private short dataType;

	private Phase(String str, Integer intValue, short dataType) {
		strValue=str;
		this.intValue=intValue;
		this.dataType=dataType;
	}

	/**
	 * Linear search by string key; unmatched input, including null, returns UNKNOWN, and so does
	 * the empty string, which is UNKNOWN's own key.
	 */
	public static Phase decidePhase(String str) {
		for (Phase ph : Phase.values()) {
			if (ph.toValue().equals(str)) {
				return ph;
			}

		}
		return UNKNOWN;
	}

	/**
	 * Lookup by integer code 0-18, falling back to UNKNOWN (code 10) for any other value.
	 */
	public static Phase decidePhase(int intValue) {
		for (Phase ph : Phase.values()) {
			if (ph.toInt().equals(intValue)) {
				return ph;
			}

		}
		return UNKNOWN;
	}

	public String toValue() {
		return strValue;
	}

	public Integer toInt() {
		return intValue;
	}

	public short getDataType() {
		return dataType;
	}
}
