package it.sellevan.app.core;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the JSON layout scheme, built recursively from its data or option children;
 * HeaderParser later stores the decoded value in it.
 */
public class DataToken {
	private JSONObject json;
	
	private String name;
	private Integer length;
	
	private Boolean shouldSkip;
	
	private Object value;
	
	private Boolean isNeeded;
	private Boolean isAtomic; //per rappresentare i valori riconducibili a un intero (uint8/uint16/uint32)
	private Boolean hasOptions;
	
	//solo per l'elemento selezione opzioni con piu bit assegnati
	private Boolean isOption; //se questa proprietà è stata precedentemente settata, allora si tratta della voce opzioni di un elemento selezione
	
	private ArrayList<DataToken> subdata;
	
	/* stringa contenente l'id dell'elemento cui questo è collegato */
	private String inheritsLengthFrom;
	private String inheritsValueFrom;
	private Boolean shouldInherit; /* boolean che dice se l'elemento dipende da un altro elemento per calcolare value e/o length */
	
	private String formula;
	private Boolean shouldCalculateValueWithForumula;
	
	/* byte ordering */
	private Boolean isLittleEndian;
	
	private DataType datatype;
	private String typename;
	
	/* gestione valuefrom valueto */
	private Boolean _isValueFromTo;
	private int valuefrom;
	private int valueto;
	
	public enum DataType {
		BCD, ASCII, UTF8, SPF, DPF, BIT, CHAR, FLOAT,
		BIN;
		private String strValue;
		static {
			BCD.strValue = "bcd"; ASCII.strValue = "ascii"; UTF8.strValue = "utf8";
			SPF.strValue = "spf"; DPF.strValue = "dpf"; BIT.strValue = "bit";
			CHAR.strValue = "char"; FLOAT.strValue = "float";
			BIN.strValue = "bin";
		}
		/**
		 * Matching is case sensitive. An unknown or missing type name maps to BIN, so a token with
		 * no datatype key is read as a binary integer.
		 */
		static public DataType decideDataType(String _datatype) {
			for (DataType dataType : DataType.values() ) {
				if (dataType.toValue().equals(_datatype))
					return dataType;
			}
			return DataType.BIN;
		}
		public String toValue() { return strValue; }
	}; //fine enum datatype
	
	/**
	 * A JSONException is logged and swallowed: fields assigned after the failing key stay null,
	 * while the flags set first keep their defaults.
	 */
	public DataToken(JSONObject json_token)
	{
		try {
			json = json_token;
			
			shouldInherit = false;
			isAtomic = true;
			hasOptions = false;
			isOption = false;
			_isValueFromTo = false;
			
			name = json_token.getString("name");
	    	
	    	typename = json_token.optString("datatype");
	    	datatype = DataType.decideDataType(typename);
	    	
	    	/* determina se questo è un token che dipende da un token precedentemente parsato per stabilire l'informazione di length */
	    	if ( json_token.has("len") ) {
	    		// len is either a number or "inherit:ID"; any other text throws
	    		// NumberFormatException out of the constructor.
	    		inheritsLengthFrom = checkInheritance( json_token.getString("len") );
	    		if ( inheritsLengthFrom == null )
	    			length = Integer.parseInt( json_token.getString("len") );
	    	} else {
	    		inheritsLengthFrom = null;
	    	}
	    	
	    	/* determina se questo è un token che dipende da un token precedentemente parsato per stabilire l'informazione di value */
	    	if ( json_token.has("value") ) {
		    	inheritsValueFrom = checkInheritance( json_token.getString("value") );
	    	} else {
	    		inheritsValueFrom = null;
	    	}
	    	
	    	if ( inheritsLengthFrom != null || inheritsValueFrom != null) {
	    		shouldInherit = true;
	    	}
	    	
	    	formula = "";
	    	shouldCalculateValueWithForumula = false;
	    	if ( json_token.has("formula") ) {
	    		formula = json_token.getString("formula");
	    		shouldCalculateValueWithForumula = true;
	    	}
	    	
	    	// Only the presence of the key matters; any readable value gives true.
	    	if ( json_token.has("needed") ) {
		    	isNeeded = ( json_token.getString("needed") != null ? true : false );
	    	} else {
	    		isNeeded = false;
	    	}
	    	
	    	// True only when the value parses to 1; a non-numeric value throws
	    	// NumberFormatException.
	    	if ( json_token.has("skip") ) {
	    		shouldSkip = ( json_token.optString("skip") != null && Integer.parseInt(json_token.getString("skip")) == 1 ? true : false );
	    	} else {
	    		shouldSkip = false;
	    	}
	    	
	    	// As with needed, the presence of the key alone selects little-endian reading.
	    	if ( json_token.has("little") ) {
	    		isLittleEndian = ( json_token.getString("little") != null ? true : false ); 
	    	} else {
	    		isLittleEndian = false;
	    	}
	    	
			// The keys are checked in the order data, option, value, so data wins when several are
			// present.
			if ( json_token.has("data") ) { 
				//qui la struttura è annidata ulteriormente, devo chiamare il parse chiamando di nuovo il parser passandogli come argomento data.
				hasOptions = false;
				isOption = false;
				isAtomic = false;
				subdata = buildSubdata( json_token.get("data") );
			} else if ( json_token.has("option") ) {
				hasOptions = true;
				isOption = false; //si tratta di un elemento selezione generico, non di una voce opzioni di esso
				isAtomic = false;
				subdata = buildSubdata( json_token.get("option") );
			} else if ( json_token.has("value") && inheritsValueFrom == null ) {
				hasOptions = false;
				isOption = true; //è una voce opzioni di un elemento selezione
				isAtomic = true; //una voce opzioni di un elemento selezione è un token "atomico"
				value = Integer.valueOf( json_token.getString("value") );
	    	}
			
			// This runs after the chain above and overrides its flags. valueto must then exist, or
			// the JSONException stops the constructor here.
			if ( json_token.has("valuefrom") ) {
				hasOptions = false;
				isOption = true; //è una voce opzioni di un elemento selezione
				isAtomic = true; //una voce opzioni di un elemento selezione è un token "atomico"
				_isValueFromTo = true;
				valuefrom = Integer.valueOf( json_token.getString("valuefrom") );
				valueto = Integer.valueOf( json_token.getString("valueto") );
			}
			
		}catch( JSONException ex ) {
			Log.e( getClass().getName(), Log.getStackTraceString(ex));
		}
	}
	
	/**
	 * A single object becomes a one-element list; any other type gives null, so getSubdata can
	 * return null.
	 */
	private ArrayList<DataToken> buildSubdata( Object obj ) {
		if ( obj instanceof JSONArray ) {
			return buildSubdata( (JSONArray) obj );
		}
		
		if ( obj instanceof JSONObject ) {
			return buildSubdata( (JSONObject) obj );
		}
		return null;
	}
	
	private ArrayList<DataToken> buildSubdata( JSONObject jsonObj ) {
		ArrayList<DataToken> subdata = new ArrayList<DataToken>( );
		DataToken subtoken = new DataToken( jsonObj );
		subdata.add( subtoken );
		return subdata;
	}
	
	/**
	 * Entries that are not objects are logged and skipped, so the list can be shorter than the
	 * array.
	 */
	private ArrayList<DataToken> buildSubdata( JSONArray jsonArray ) {
		ArrayList<DataToken> subdata = new ArrayList<DataToken>( );
		
		for ( int idx = 0; idx < jsonArray.length(); idx++ ) {
			try {
				DataToken subtoken = new DataToken( jsonArray.getJSONObject( idx ) );
				subdata.add( subtoken );
			} catch (JSONException e) {
				Log.e( getClass().getName(), Log.getStackTraceString( e ) );
			}
		}
		
		return subdata;
	}
	
	/* la key della length/value non contiene il prefisso inherit: "inherit:ID.." */
	public String checkInheritance( String property ) {
		// Returns the text between the first and second colon: "inherit:speed" gives "speed".
		// Returns null when the prefix is absent.
		String retVal = null;
		if ( property.contains("inherit:") ) {
			String[] propertySpaces = property.split(":");
			retVal = propertySpaces[1];
		}
		return retVal;
	}
	
	/* getter e setter */
	
	public String getName( ) {
		return name;
	}
	
	public void setName( String _name ) {
		name = _name;
	}
	
	public Integer getLength( ) {
		return length;
	}
	
	public void setLength( Integer _length ) {
		length = _length;
	}
	
	public Boolean getIsAtomic( ) {
		return isAtomic;
	}
	
	public Boolean getShouldSkip( ) {
		return shouldSkip;
	}
	
	public Boolean getIsLittleEndian( ) {
		return isLittleEndian;
	}
	
	public ArrayList<DataToken> getSubdata( ) {
		return subdata;
	}
	
	public Boolean getHasOptions( ) {
		return hasOptions;
	}
	
	public Boolean getIsOption( ) {
		return isOption;
	}
	
	/** getter setter value */
	
	public Object getValue( ) {
		return value;
	}
	
	public String getString ( ) {
		// Requires a String value; any other type throws ClassCastException.
		return (String) value;
	}
	
	public int getIntValue( ) {
		// Requires an Integer value; a null value throws NullPointerException on unboxing.
		// getFloatValue has the same rule.
		return ( Integer) value;
	}
	
	public long getLongValue( ) {
		// Works for any value whose text is a decimal number, Integer or String.
		return Long.valueOf( getValue( ).toString( ) );
	}
	
	public float getFloatValue( ) {
		return ( (Integer) value).floatValue( );
	}
	
	public boolean getBooleanValue( ) {
		// "1" and, ignoring case, "true" give true; any other text gives false. A null value
		// throws NullPointerException.
		if (value.toString().equals("1") ) {
			return new Boolean( true );
		} else {
			return Boolean.valueOf( value.toString( ) );
		}
	}
	
	public void setValue( Object _value ) {
		this.value = _value;
	}
	
	/* fine getter setter primitive value */
	
	public String getInheritsValueFrom( ) {
		return inheritsValueFrom;
	}
	
	public String getInheritsLengthFrom( ) {
		return inheritsLengthFrom;
	}
	
	public Boolean getShouldInherit( ) {
		return shouldInherit;
	}
	
	public Boolean getIsNeeded( ) {
		return isNeeded;
	}
	
	public DataType getDatatype( ) {
		return datatype;
	}
	
	public String getTypename( ) {
		return typename;
	}
	
	public String getFormula( ) {
		return formula;
	}
	
	public Boolean canCalculateValueWithForumula( ) {
		return shouldCalculateValueWithForumula;
	}
	
	/** valuefrom valueto */
	
	public Boolean isValueFromTo( ) {
		return _isValueFromTo;
	}
	
	public int getValuefrom( ) {
		return valuefrom;
	}
	
	public int getValueto( ) {
		return valueto;
	}
	
	public JSONObject getJson( ) {
		return json;
	}
}
