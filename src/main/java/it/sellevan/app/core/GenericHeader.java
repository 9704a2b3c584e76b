/*
 * Abstract base for headers parsed into DataToken trees. It resolves dotted paths such as "a.b" by
 * looking up each component in the previous token's subdata, starting from parsedHeader or from
 * the subdata of the token named by rootTokenPath. Subclasses fill parsedHeader.
 */
package it.sellevan.app.core;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class GenericHeader {

	protected ArrayList<DataToken> parsedHeader;
	protected String rootTokenPath;
	
	public GenericHeader( )
	{
		rootTokenPath = null;
	}
	
	public DataToken tokenByID( String pathID, ArrayList<DataToken> rootToken )
	{
		DataToken retVal = null;
		
		// Only the text before the first space is compared, so "temp [x]" matches a token named
		// "temp". The first matching sibling wins, and null is returned if none matches.
		String[] pathSplit = pathID.split( " " );
		
		Iterator<DataToken> dataTokenIterator = rootToken.iterator( );
		while ( dataTokenIterator.hasNext( ) ) {
			retVal = dataTokenIterator.next( );
			if ( retVal.getName( ).equals( pathSplit[0] ) ) {
				break;
			}
			retVal = null;
		}
		
		return retVal;
	}
	
	public DataToken tokenForPath( String pathWithoutFormula )
	{
		String[] pathSplit = pathWithoutFormula.split( " " );
		// Text after the first space, such as a formula, is ignored, and each dot marks one
		// nesting level.
		String[] components = pathSplit[0].split( "\\." );
		
		DataToken retVal = null;
		ArrayList<DataToken> refData = parsedHeader;
		if ( this.rootTokenPath != null ) {
			DataToken rootToken = this.tokenByID( this.rootTokenPath, this.parsedHeader );
			
			refData = rootToken.getSubdata( );
		}
		
		for (int i = 0; i < components.length; i++ ) {
			retVal = this.tokenByID( components[i], refData );
			
			// Stops at the first component that is not found, so the whole lookup returns null.
			if ( retVal == null )
				break;
			refData = retVal.getSubdata();
		}

		return retVal;
	}
	
	/**
	 * Always returns 0 in this base class.
	 */
	public int getNumAnomaliesOccurred( )
	{
		int numAnomalies = 0;
		
		return numAnomalies;
	}
}
