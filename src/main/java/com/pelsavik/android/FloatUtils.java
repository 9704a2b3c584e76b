package com.pelsavik.android;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FloatUtils {

    private FloatUtils() {
    }

    /**
     * Reads the first four bytes as an IEEE 754 float in the given byte order.
     */
    public static float byteArrayToFloat(final byte[] bytes, final ByteOrder order) {
        return ByteBuffer.wrap(bytes).order(order).getFloat();
    }
}
