/*
 * Builds an m1 over a byte range and offers ZigZag decoding for longs and ints.
 */
package com.google.android.gms.internal.vision;

public abstract class l1 {
    l1() {
    }

    static l1 b(byte[] buffer, int offset, int length, boolean immutable) {
        m1 codedReader = new m1(buffer, offset, length, false, null);
        try {
            // Applies length as the limit; a zzjk thrown here is rethrown as an unchecked
            // IllegalArgumentException.
            codedReader.c(length);
            return codedReader;
        }
        catch(zzjk e) {
            throw new IllegalArgumentException(e);
        }
    }

    // ZigZag decoding of a signed value.
    public static long a(long value) {
        // For example 3 gives 1 ^ -1 = -2, and 4 gives 2 ^ 0 = 2.
        return value >>> 1 ^ -(value & 1);
    }

    public static int d(int value) {
        return value >>> 1 ^ -(value & 1);
    }

    public abstract int e();

    public abstract int c(int limit) throws zzjk;
}
