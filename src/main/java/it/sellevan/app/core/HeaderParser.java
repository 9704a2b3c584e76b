package it.sellevan.app.core;

import android.util.Log;

import it.sellevan.app.core.DataToken.DataType;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlvm.iphone.NSData;

/**
 * Reads a byte buffer sequentially against a JSON scheme and fills in each token's value. The
 * cursor lives in fields, so one instance must not parse concurrently.
 */
public class HeaderParser {
	
	private byte[] bytesis;
	private int current; //puntatore che dice dove siamo nel file
	private BinaryFile bf;
	
	@SuppressWarnings( "deprecation" )
	public ArrayList<DataToken> parse( NSData all, JSONArray dataStructureScheme ) {
		return parse( all.getBytes( ), dataStructureScheme );
	}
	
	/**
	 * Each call resets the cursor to 0 and creates a new BinaryFile helper.
	 */
	public ArrayList<DataToken> parse( byte[] all, JSONArray dataStructureScheme ) {
		
		//inizializzo
	    bf = new BinaryFile( );
    	bytesis = all;
    	current = 0;

		ArrayList<DataToken> dataScheme = new ArrayList<DataToken>( );
		
		// Scheme entries that are not objects are logged and left out.
		for (int i = 0; i < dataStructureScheme.length( ); i++ ) {
			try {
				DataToken token = new DataToken( dataStructureScheme.getJSONObject( i ) );
				dataScheme.add( token );
			} catch (JSONException e1) {
				Log.e( getClass().getName(), Log.getStackTraceString( e1 ) );
			}
		}

		// Tokens are read in scheme order, and current advances by the bytes each one consumes. A
		// token that runs past the end of all throws ArrayIndexOutOfBoundsException.
		for (DataToken token : dataScheme ) {
			
			int from = 0;
			int to = 0;
			byte[] dataTemp;
			int index = 0;
			String text;
			
			switch ( token.getDatatype( ) ) {
			
			case ASCII:
			case UTF8:
				
				// ASCII and UTF8 both decode len bytes as UTF-8: with current 10 and len 4, bytes
				// 10..13 are read and current becomes 14.
				from = current;
                to = current + token.getLength( ) - 1;
                
                index = 0;
                
                dataTemp = new byte[token.getLength( ) ];
                
                for ( int i = from; i <= to; i++ ) {
                	dataTemp[index] = all[i];
                	index++;
                }
                
                text = null;                
				try {
					text = new String(dataTemp, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e( getClass().getName(), Log.getStackTraceString( e ) );
				}
                
                token.setValue( text );
                
                /* Passa al prossimo da leggere! */
                current = to + 1;
				
				break;
				
			case CHAR:

				// CHAR is read exactly like the string types.
				from = current;
		        to = current + token.getLength( ) - 1;

		        index = 0;

		        dataTemp = new byte[ token.getLength( ) ];

		        for ( int i = from; i <= to; i++ ) {
		        	dataTemp[index] = all[i];
		        	index++;
		        }
		        
		        text = null;                
				try {
					text = new String(dataTemp, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e( getClass().getName(), Log.getStackTraceString( e ) );
				}

		        token.setValue( text );
		        /* Passa al prossimo da leggere! */
		        current = to + 1;
				
				break;
				
			case BIN:
				
				from = current;
                to = current + token.getLength( ) - 1;

                // A skipped token is not decoded, but current still advances past its bytes below.
                if (!token.getShouldSkip( )) {
                	if (token.getIsAtomic( ) ) {
	                    token.setValue( trova_valore(all,from,to,token) ); //questa funzione svolgerà il compito di determinare il valore.
                	} else if (token.getHasOptions( )) {
                		// The read value is compared with each option's Integer value. The last
                		// match sets the option name; with no match the value is unchanged.
                		int value = trova_valore(all,from,to,token); //prendo il value
               	    for (DataToken sottotoken: token.getSubdata()) {
               	    	//devo vedere quale sottotoken è uguale al valore
               	    	if (sottotoken.getValue() instanceof Integer) {
               	    		if ( sottotoken.getIntValue( ) == value ) {
               	    			token.setValue( sottotoken.getName( ) );
               	    		}
               	    	}
               		
               	    }	
                	} else {

                   	//caso in cui devo controllare se trattasi di elemento bit o bool+int
                   	ArrayList<DataToken> subdata = token.getSubdata( );
                   	// The first subtoken's type decides between a bit field and a sequence of
                   	// separately read fields.
                   	DataToken dt0 = subdata.get( 0 );

                   	if (dt0.getDatatype( ) == DataType.BIT) {

                   		// The whole field is read once; the sub-values are then masked out of this
                   		// number.
                   		int valore = trova_valore(all,from,to,token); //trova valore mi serve in ogni caso. basta poi fare lo switch sul tipo
                   		token.setValue( valore );

                   		if (dt0.getIsOption() && !dt0.getShouldSkip()) { //si tratta di una voce opzioni di un elemento selezione
                       		for (DataToken dato : subdata) {
                       			//devo vedere quale sottotoken è uguale al valore
                       			if (dato.getValue() instanceof Integer ) {
                       				if ( dato.getIntValue() == valore ) {
                           				token.setValue( dato.getName() );
                           			}
                       			}	
                       		}	
                       	} else { //si tratta di un elemento selezione!!
                   			Boolean flag_hasoptions = false;
                   			
                   			for ( DataToken dato : subdata )
                   				if (dato.getHasOptions())
                   					flag_hasoptions = true;
                   			
                   			if ( flag_hasoptions ) {
	                   			/* scorro ogni voce opzioni */
	                   			for (int i = 0; i < subdata.size(); i++) {
	                   				DataToken dato = subdata.get(i);
	                   				if ( dato.getHasOptions() ) { //una voce opzioni di un elemento selezione potrebbe avere un elemento selezione al suo interno
	                   					// An entry's bit offset is the sum of the lengths of all
	                   					// entries before it, skipped ones included.
	                   					int finishi = 0; //finish index
	                   					for (int j = 0; j < i; j++) //somma le lunghezze delle voci prima di quella analizzata, queste voci potrebbero avere a loro volta degli elementi selezione al loro interno
	                   						finishi = finishi + subdata.get(j).getLength();
	
	                   					int pow = 0;
	                   					
	                   					//estrae i bit della voce e li riporta a partire dal bit 0,
	                   					//per confrontarli con le rispettive voci opzioni
	                   					for (int gi = finishi; gi < dato.getLength() + finishi; gi++)
	                   						pow = pow | (int) Math.pow(2,gi) & token.getIntValue();
	                   					
	                   					// Shifts the masked bits down to bit 0 to compare them
	                   					// with the options: with lengths 3 then 2 and a value of
	                   					// 26, the second entry masks 24, and 24/8 = 3.
	                   					pow = pow / (int) Math.pow(2,finishi);
	                   					
	                   						for (DataToken dato_layer3 : dato.getSubdata() )
	                   							if ( pow == dato_layer3.getIntValue() )
	                   								dato.setValue( dato_layer3.getName() );
	                   				} else { //non ha opzioni
	                   					
	                   					if (!dato.getShouldSkip()) {
		                   					int finishi = 0; //finish index
		                   					for (int j = 0; j < i; j++)  //somma le lunghezze delle voci prima di quella analizzata, queste voci potrebbero avere a loro volta degli elementi selezione al loro interno
		                   						finishi = finishi + subdata.get(j).getLength();
		
		                   					// Unlike the options case, the bits keep their
		                   					// position: the same example stores 24, not 3.
		                   					int pow = 0;
		
		                   					for (int gi = 0; gi < dato.getLength(); gi++)
		                   						pow = pow | (int) Math.pow(2,finishi+gi) & token.getIntValue();
		                   						
		                   					dato.setValue(pow);
	                   					}
	                   				}
	                   			} //fine degli elementi selezione all'interno dell'elemento selzione "token"
                   			} else {
                   					//caso in cui il main è elemento selezione, ma NON contiene elementi selezione interni
                   					token.setValue(valore);
                   					if (!token.getIsAtomic()) {
                           				// Each subtoken gets bit i of the value as 0 or 1, by list
                           				// position only; subtoken lengths are not used.
                           				for (int signed_id = 0; signed_id < token.getSubdata().size(); signed_id++) {
                           					DataToken subtoken = token.getSubdata().get(signed_id);
                           					subtoken.setValue( ( ( token.getIntValue() & (int) Math.pow(2,signed_id) ) > 0 ? 1 : 0) );
                           				}
                   					}
                           			
                   			}
                   		}
                   	} else { //se non si tratta di bit
                   		// Non-skipped fields are read one after another from current, each
                   		// consuming its own length.
                   		for(DataToken dato : subdata) {
                   			if (dato.getShouldSkip()) {
	                   			// A skipped BIN subtoken only extends to by its length; no bytes
	                   			// are decoded for it.
	                   			if (dato.getDatatype( ) == DataType.BIN) 
                   					to = to + dato.getLength(); //perchè devo saltare 
                   			} else { //non deve skippare
                   				// BIT subtokens at this level are not read.
                   				if (dato.getDatatype() == DataType.BIT) {
                   					//i sottotoken bit qui non vengono letti
                   				} else {
	                   					from = current;
	                   					to = current + dato.getLength( ) - 1;
	                    				dato.setValue( trova_valore(all,from,from + dato.getLength( ) - 1,dato) );
	                                    
	                   					current = current + dato.getLength();	

	                               	if (dato.getSubdata()!=null)
		                                   for (DataToken dato_subtoken : dato.getSubdata()) {
		                                	   if (dato_subtoken.getDatatype() == DataType.BIT) {
		                                	   int pos_its_been_created = dato.getSubdata().indexOf(dato_subtoken);
		                                	   
		                                	   // The bit keeps its weight: the subtoken at index 2
		                                	   // gets 0 or 4, not 0 or 1.
		                                	   dato_subtoken.setValue(dato.getIntValue() & (int) Math.pow(2,pos_its_been_created));
		                                	   
		                                   	}
		                                   }
	                   				}
                   			}
                   		}
                   	}
                }	
                }
                /* Passa al prossimo da leggere! */
                current = to + 1;
				break;
				
			case BCD:
				
				// BCD consumes no bytes, so the next token is read from the same offset.
				Log.e( getClass().getName(), "Supporto BCD da sviluppare" );

				break;
				
			case BIT:
				
				// A top-level BIT token consumes no bytes either.
				break;
				
			case SPF: //[ HT value ]
				
				/* Passa al prossimo da leggere! */
                
				from = current;
                // SPF always takes 3 bytes; any len in the scheme is ignored.
                to = current + 3 - 1; //HT_SPF: is lengthed in byte
                
                index = 0;
                
                dataTemp = new byte[3];
                
                for ( int i = from; i <= to; i++ ) {
                	dataTemp[index] = all[i];
                	index++;
                }
				
				token.setValue( (float) bf.readHTValue( dataTemp ) );
				current = to + 1;
				
				break;
				
			case DPF: //[ HT value ]
				
				/* Passa al prossimo da leggere! */
                
				from = current;
                // DPF always takes 4 bytes.
                to = current + 4 - 1; //HT_DPF: is lengthed in byte
                
                index = 0;
                
                dataTemp = new byte[4];
                
                for ( int i = from; i <= to; i++ ) {
                	dataTemp[index] = all[i];
                	index++;
                }
				
				token.setValue( (float) bf.readDPF( dataTemp ) );
				
				current = to + 1;
				
				break;
				
			case FLOAT:
				
				/* Passa al prossimo da leggere! */
                
				from = current;
                // FLOAT takes 4 bytes and is decoded with the same readHTValue as SPF.
                to = current + 4 - 1;
                
                index = 0;
                
                dataTemp = new byte[4];
                
                for ( int i = from; i <= to; i++ ) {
                	dataTemp[index] = all[i];
                	index++;
                }
				
				token.setValue( (float) bf.readHTValue( dataTemp ) );
				
				current = to + 1;
				
				break;
			}
		}

		return dataScheme;
	}

	//trova valore
	private int trova_valore(byte[] all, int pos_start, int pos_end, DataToken token){
		    // The range must not be longer than the token's length, which sizes the buffer. Only
		    // lengths 1, 2 and 4 are decoded; any other length, or an exception in the helpers,
		    // gives 0.
		    int num = 0;
		    int longn = 0;
		    byte[] dataTemp;
		    
		    longn = token.getLength();
		    dataTemp = new byte[longn];
	    
		    int index = 0;
	        for ( int i = pos_start; i <= pos_end; i++ ) {
	        	dataTemp[index] = all[i];
	        	index++;
	        }
	        
	        
	        // little selects the _le helpers; otherwise word and dword are used.
	        if ( token.getIsLittleEndian( ) ) {
	        	try {
	        		switch (token.getLength( ) ) {
	        		case 1:
	        			// Masking makes the byte unsigned: 0xFF gives 255, not -1.
	        			num = (int) dataTemp[0] & 0xff;
	        			break;
	        		case 2:
	        			num = bf.word_le( dataTemp );
	        			break;
	        		case 4:
	        			num = (int) bf.dword_le ( dataTemp );
	        			break;

	        		default:
	        			break;
	        		}
				} catch (Exception e) {
					Log.e( getClass().getName(), Log.getStackTraceString( e ) );
				}
	        } else {
	        	try {
	        		switch (token.getLength( ) ) {
	        		case 1:
	        			num = (short) dataTemp[0] & 0xff;
	        			break;
	        		case 2:
	        			num = bf.word( dataTemp );
	        			break;
	        		case 4:
	        			num = (int) bf.dword( dataTemp );
	        			break;

	        		default:
	        			break;
	        		}
				} catch (Exception e) {
					Log.e( getClass().getName(), Log.getStackTraceString( e ) );
				}
	        }
	        
	        return num;
	}
}
