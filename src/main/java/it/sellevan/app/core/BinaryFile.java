/*
 * Static decoders that turn small byte arrays into numbers. They cover 16- and 32-bit unsigned
 * integers in either byte order, a little-endian float, and decimal values stored as a 16-bit
 * mantissa with a power-of-ten exponent byte that is read as signed.
 */
package it.sellevan.app.core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BinaryFile {

	public final static long dword_le(byte[] b)
	{
		long l = 0;
		// Bytes are combined from b[3] down to b[0], so {1,0,0,0} gives 1; a long holds the full
		// unsigned range.
		l = (l | (b[3] & 0xff)) << 8;
		l = (l | (b[2] & 0xff)) << 8;
		l = (l | (b[1] & 0xff)) << 8;
		l = (l | (b[0] & 0xff));
		return l;
	}
	
	public final static int word_le(byte[] b) {
		int i = 0;
		i = (i | (b[1] & 0xff)) << 8;
		i = (i | (b[0] & 0xff));
		return i;
	}
	
	public final static long dword(byte[] b)
	{
		long l = 0;
		l = (l | (b[0] & 0xff)) << 8;
		l = (l | (b[1] & 0xff)) << 8;
		l = (l | (b[2] & 0xff)) << 8;
		l = (l | (b[3] & 0xff));
		return l;
	}

	public static final double readHTValue(byte[] b)
	{
		byte[] c= new byte[2];
		c[0]=b[0];
		c[1]=b[1];
		double valore= word(c);
		// Mantissas above 32767 are taken as negative, so 65534 gives -1.
		if (valore>32767)
			valore=-(65535-valore);
		// The exponent byte is read as signed: 0xFE is 254, meaning -2, so mantissa 1234 becomes
		// 12.34, and an exponent of 2 multiplies by 100.
		int esponente=(int)(b[2]&0xff);
		if (esponente>127)
			valore=valore*Math.pow(10,-(256-esponente));
		else
			if (esponente<128)
				valore=valore*Math.pow(10,esponente);

		return valore;
	}
	public static final double readDPF(byte[] b)
	{
		// A nonzero first byte marks a negative value; the mantissa is bytes 1 and 2 big-endian,
		// and byte 3 is the exponent.
		int segno = b[0] & 0xff;
		byte[] c= new byte[2];
		c[0]=b[1];
		c[1]=b[2];
		double valore= word(c);

		int esponente=(int)(b[3]&0xff);
		if (esponente>127)
			valore=valore*Math.pow(10,-(256-esponente));
		else
			if (esponente<128)
				valore=valore*Math.pow(10,esponente);
		if (segno>0)
			valore*=-1;

		return valore;
	}


	public static final int word(byte[] b)
	{
		int retVal = (((b[0] & 0xff) << 8) | (b[1] & 0xff)) & 0xffff;
		
		return retVal;
	}

	public static final double readHTValueUnsigned(byte[] b)
	{

		byte[] c= new byte[2];
		c[0]=b[0];
		c[1]=b[1];
		double valore=word(c);
		int esponente=0xff & (int)b[2];
		if (esponente>127)
			valore=valore*Math.pow(10,-(256-esponente));
		else
			if (esponente<128)
				valore=valore*Math.pow(10,esponente);

		
		return valore;
	}


	public static final int readByte(byte b)
	{
		int retVal = (b & 0xff);

		return retVal;
	}

	public static final float readHTFloat(byte[] data) {
		// Reads the first four bytes as an IEEE 754 float; fewer than four bytes throws
		// BufferUnderflowException.
		float retVal = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		return retVal;
	}


}
