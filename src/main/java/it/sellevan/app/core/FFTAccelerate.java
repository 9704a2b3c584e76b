package it.sellevan.app.core;

import edu.emory.mathcs.jtransforms.fft.DoubleFFT_1D;

/**
 * Using the JTransform library for highly performant discrete fourier transform.
 */
public class FFTAccelerate {
	
	private DoubleFFT_1D processor;
	private double input[ ];
	private double adjustmentIOSFactor = 2.0;
	
	/**
	 * The signal is copied, so the caller's array is untouched; realForward overwrites the copy
	 * with the packed spectrum.
	 */
	public FFTAccelerate( double signal[ ])
	{
		processor = new DoubleFFT_1D( signal.length );
		input = new double[signal.length];
		System.arraycopy( signal, 0, input, 0, signal.length );
		processor.realForward( input );
	}
	
	/**
	 * Calculate the complex number in a specific frequency.
	 * @param frequencyBin Frequenza
	 * @return Il numero complesso corrispondente alla frequenza frequencyBin
	 */
	public Complex computeComplexNumberAtPosition( int frequencyBin )
	{
		Complex compl;
		
		// realForward stores bin k in input[2k] and input[2k+1]. For even lengths, bin 0's second
		// slot holds the Nyquist real part. Both parts are doubled: 0.5 and -1 give 1-2i.
		compl = new Complex( input[ frequencyBin * 2 ] * this.adjustmentIOSFactor,
							input[ frequencyBin * 2 + 1 ] * this.adjustmentIOSFactor );
		
		return compl;
	}
}
