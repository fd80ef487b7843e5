/*
 * Packs boolean flags into an int array, with flag n stored as bit n%32 of element n/32.
 * Allocation rounds up, so 33 flags need two ints. Flag indexes must be non-negative and below the
 * array's bit capacity.
 */
package com.obrorex.util;

import java.util.Arrays;

public class BitUtil {

    private static final int _INT_BITS = Integer.BYTES * 8;

    public final static int[] allocBitFlags(int flagCount) {

        int intCount = (flagCount + _INT_BITS - 1) / _INT_BITS;

        int[] result = new int[intCount];

        Arrays.fill(result, 0);

        return result;
    }

    public final static void resetAllFlags(int[] flags) {

        Arrays.fill(flags, 0);
    }

    public final static void setFlag(int[] flags, int flag) {

        int idx = flag / 32;
        flags[idx] = flags[idx] | (1<<(flag % 32));
    }

    public final static boolean isFlagOn(int[] flags, int flag) {

        return (flags[flag / 32] & (1<<(flag % 32))) != 0;
    }
}
