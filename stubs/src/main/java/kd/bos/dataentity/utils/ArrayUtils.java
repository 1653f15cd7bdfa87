// Stand-in for the platform: array helpers.
package kd.bos.dataentity.utils;

import java.util.Arrays;

public class ArrayUtils {
    /** A copy of the array with the element appended. */
    public static <T> T[] add(T[] array, T element) {
        T[] result = Arrays.copyOf(array, array.length + 1);
        result[array.length] = element;
        return result;
    }
}
