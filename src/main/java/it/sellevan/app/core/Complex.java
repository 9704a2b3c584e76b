/*
 * Represents a complex number as a real and an imaginary double, with multiplication, conjugation,
 * modulus, in-place addition and signed text formatting. multiply and coniugated return new
 * objects, while add changes the current one.
 */
package it.sellevan.app.core;

public class Complex {
	
	private double realNumber;
	private double imaginaryUnit;
	
	public Complex( double _real, double _imaginary)
	{
		realNumber = _real;
		imaginaryUnit = _imaginary;
	}
	
	public double getRealNumber( )
	{
		return realNumber;
	}
	
	public double getImaginaryUnit( )
	{
		return imaginaryUnit;
	}
	
	public static Complex multiply( Complex a, Complex b )
	{
		// Uses (a+bi)(c+di) = (ac-bd) + (ad+bc)i. For example, (1+2i)(3+4i) gives 3-8 = -5 and 4+6
		// = 10, so -5+10i.
		double realNumber = a.getRealNumber() * b.getRealNumber() - a.getImaginaryUnit() * b.getImaginaryUnit();
		double imaginaryUnit = a.getRealNumber() * b.getImaginaryUnit() + a.getImaginaryUnit() * b.getRealNumber();
		
		return new Complex( realNumber, imaginaryUnit );
	}
	
	public Complex coniugated( )
	{
		return new Complex( realNumber, -1 * imaginaryUnit );
	}
	
	public double modulus( )
	{
		double res;
		
		res = Math.sqrt( Math.pow( realNumber, 2 ) + Math.pow( imaginaryUnit, 2) );
		
		return res;
	}
	
	@Override
	public String toString( )
	{
		// Both signs are always printed, so 3 and -4 give +3.000000-4.000000i.
		return String.format("%+f%+fi", realNumber, imaginaryUnit );
	}

	public void add( Complex compl )
	{
		this.realNumber = this.getRealNumber( ) + compl.getRealNumber();
		this.imaginaryUnit = this.getImaginaryUnit( ) + compl.getImaginaryUnit();
	}
}
