/*
 * Converts between boxed Long arrays and primitive long arrays, copying element by element into a
 * new array. Null input returns null, and empty input returns a shared zero-length constant
 * instead of allocating.
 */
package app.arrays;

public class PrimitiveArrays {

    public static final long[] EMPTY_LONGS = new long[0];
    public static final Long[] EMPTY_LONG_OBJECTS = new Long[0];

    /**
     * Converts a Long[] to a long[].
     */
    public static long[] toPrimitiveLongs(Long[] array) {
        if (array == null) {
            return null;
        } else if (array.length == 0) {
            return EMPTY_LONGS;
        }
        long[] result = new long[array.length];
        for (int i = 0; i < array.length; i++) {
            // Auto-unboxing throws NullPointerException when any element of the input array is
            // null.
            result[i] = array[i];
        }
        return result;
    }

    /**
     * Converts a long[] to a Long[].
     */
    public static Long[] toBoxedLongs(long[] array) {
        if (array == null) {
            return null;
        } else if (array.length == 0) {
            return EMPTY_LONG_OBJECTS;
        }
        Long[] result = new Long[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = array[i];
        }
        return result;
    }
}
