package it.sellevan.app.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The instrument's number formats, as every header and data block parser reads them. */
public class BinaryFileTest {

    @Test
    public void readsHtValuesWithSignedMantissaAndPowerOfTen() {
        // mantissa 1234, exponent -2
        assertEquals(12.34, BinaryFile.readHTValue(new byte[]{0x04, (byte) 0xD2, (byte) 0xFE}), 1e-9);
        // mantissa 0xFFFE is negative: -(65535 - 65534) = -1, times 10^3
        assertEquals(-1000.0, BinaryFile.readHTValue(new byte[]{(byte) 0xFF, (byte) 0xFE, 0x03}), 1e-9);
        // the unsigned form keeps it positive
        assertEquals(65534.0, BinaryFile.readHTValueUnsigned(new byte[]{(byte) 0xFF, (byte) 0xFE, 0x00}), 1e-9);
        // DPF: sign byte, unsigned mantissa, exponent
        assertEquals(-5.0, BinaryFile.readDPF(new byte[]{1, 0, 50, (byte) 0xFF}), 1e-9);
    }

    @Test
    public void readsWordsInBothByteOrders() {
        assertEquals(513L, BinaryFile.dword_le(new byte[]{1, 2, 0, 0}));
        assertEquals(0x01020000L, BinaryFile.dword(new byte[]{1, 2, 0, 0}));
        assertEquals(0xFFFFFFFFL, BinaryFile.dword_le(new byte[]{-1, -1, -1, -1}));
        assertEquals(0x0201, BinaryFile.word_le(new byte[]{1, 2}));
        assertEquals(1.5f, BinaryFile.readHTFloat(new byte[]{0, 0, (byte) 0xC0, 0x3F}), 0f);
    }
}
