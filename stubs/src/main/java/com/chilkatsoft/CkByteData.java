/*
 * Stand-in for com.chilkatsoft.CkByteData (Chilkat's byte buffer), which no registry serves.
 * Written from the app's call sites. Two buffers are equal when their contents are.
 */
package com.chilkatsoft;

import java.util.Arrays;

public class CkByteData {

    private byte[] data = new byte[0];

    public void appendByteArray(byte[] bytes) {
        byte[] joined = Arrays.copyOf(data, data.length + bytes.length);
        System.arraycopy(bytes, 0, joined, data.length, bytes.length);
        data = joined;
    }

    public byte[] toByteArray() {
        return data.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CkByteData && Arrays.equals(data, ((CkByteData) other).data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}
