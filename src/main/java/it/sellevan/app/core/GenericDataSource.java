/*
 * Base class that evaluates a numeric formula against an integer value. It uses a shared
 * interpreter instance obtained in the constructor.
 */
package it.sellevan.app.core;

import android.util.Log;

import bsh.EvalError;

import com.pelsavik.android.Interpreter;

public class GenericDataSource {
	protected Interpreter interpreter;
	
	/* rimuove l'argomento [..] dalla formula e valuta l'operazione restante applicata al valore */
	protected Double evaluateFormula( String formula, int value, Interpreter interpret )
	{
		Double retVal = null;
		if ( !formula.equals( "" ) ) {
     		
			String keyword = Utils.extractArgument( formula );
			String regex = String.format("\\[%s\\]", keyword);
			// Strips the bracketed argument so only the operation remains. For example, if the
			// extracted argument is x, then "[x]*2" becomes "*2" and value 5 is evaluated as
			// "5*2".
			String calc = formula.replaceAll( regex, "" );
			
			try {
        		Object result = interpret.eval( String.format("%d%s", value, calc ));
        		// A null result from the interpreter, an EvalError or an empty formula all make
        		// the method return null.
        		retVal = result == null ? null : Double.valueOf( ((Number) result).doubleValue() );
        		
			} catch( EvalError ex ) {
			    Log.e(getClass().getName(), Log.getStackTraceString( ex ) );
			}
		}
		
		return retVal;
	}
	
	protected Double evaluateFormula( String formula, int value )
	{
		return evaluateFormula( formula, value, interpreter );
	}
	
	public GenericDataSource( )
	{
		this.interpreter = Interpreter.getInstance( );
	}
}
