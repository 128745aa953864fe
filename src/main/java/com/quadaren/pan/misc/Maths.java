package com.quadaren.pan.misc;

public class Maths {
    /**
     * Get the number of set bits in a 32 bit integer
     */
    public static int NumberOfSetBits(int i) {
       // Parallel bit counting
       i = i - ((i >>> 1) & 0x55555555);
       i = (i & 0x33333333) + ((i >>> 2) & 0x33333333);
       // The multiply adds all four byte counts into the top byte, and >>> 24 extracts it.
       return (((i + (i >>> 4)) & 0x0F0F0F0F) * 0x01010101) >>> 24;
    }

    /**
     * Get the zero-based index of the highest set bit, or -1 if no bit is set
     */
    public static int FirstBitSet(int v) {
        // Each shift ORs in a 1, so a zero input reaches 0xFFFFFFFF after 32 steps and returns 31
        // - 32 = -1. An input of 1 returns 0.
        return (0x80000000 & v) != 0 ? 31 : FirstBitSet(v << 1 | 1) - 1;
    }
}
