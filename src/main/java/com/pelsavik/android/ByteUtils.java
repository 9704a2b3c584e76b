package com.pelsavik.android;

public final class ByteUtils {

    private ByteUtils() {
    }

    /**
     * A copy of src, or null for null.
     */
    public static byte[] cloneArray(final byte[] src) {
        return src == null ? null : src.clone();
    }

    /**
     * A new array holding to followed by from; null counts as empty.
     */
    public static byte[] appendBytes(final byte[] to, final byte[] from) {
        final byte[] head = to == null ? new byte[0] : to;
        final byte[] tail = from == null ? new byte[0] : from;
        final byte[] result = new byte[head.length + tail.length];
        System.arraycopy(head, 0, result, 0, head.length);
        System.arraycopy(tail, 0, result, head.length, tail.length);
        return result;
    }

    /**
     * A new array holding to followed by b.
     */
    public static byte[] appendByte(final byte b, final byte[] to) {
        return appendBytes(to, new byte[] { b });
    }

    /**
     * Copies src into dst at offset, in place.
     */
    public static void replace(final byte[] dst, final byte[] src, final int offset) {
        System.arraycopy(src, 0, dst, offset, src.length);
    }
}
