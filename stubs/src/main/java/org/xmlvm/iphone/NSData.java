/*
 * Stand-in for org.xmlvm.iphone.NSData (XMLVM's byte buffer), which no registry serves.
 * Written from the app's call sites; it holds only the members the app calls.
 */
package org.xmlvm.iphone;

import java.util.Arrays;

public class NSData {

    private final byte[] bytes;

    private NSData(byte[] bytes) {
        this.bytes = bytes;
    }

    public static NSData dataWithBytes(byte[] bytes) {
        return new NSData(bytes.clone());
    }

    /** The first {@code length} bytes; pads with zeros when asked for more than there are. */
    public static NSData dataWithBytes(byte[] bytes, int length) {
        return new NSData(Arrays.copyOf(bytes, length));
    }

    /** Null for a null or empty array: callers test for data with {@code != null}. */
    public static NSData dataWithBytesOrNull(byte[] bytes) {
        if (bytes == null || bytes.length == 0)
            return null;
        return dataWithBytes(bytes);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int length() {
        return bytes.length;
    }
}
