/*
 * Joins array elements with a separator, boxing primitive arrays via ArrayUtils.toObject so that
 * every element is rendered by Objects.toString. A null or empty array gives an empty string.
 */
package com.huawei.baize.base.string;

import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

final class StringArrayConvertHelper {
    
    private StringArrayConvertHelper() {
        
    }
    
    
    static String arrayToString(final int[] intArr, final String separator) {
        // The separator is checked before the emptiness test, so a null separator throws even for
        // an empty array.
        Objects.requireNonNull(separator);
        if (ArrayUtils.isEmpty(intArr)) {
            return StringUtils.EMPTY;
        }
        // For {1, 2, 3} and ", " the result is "1, 2, 3"; a one-element array has no separator.
        return Stream.of(ArrayUtils.toObject(intArr))
                .map(Objects::toString)
                .collect(Collectors.joining(separator));
    }
    
    static String arrayToString(final long[] longArr, final String separator) {
        Objects.requireNonNull(separator);
        if (ArrayUtils.isEmpty(longArr)) {
            return StringUtils.EMPTY;
        }
        return Stream.of(ArrayUtils.toObject(longArr))
                .map(Objects::toString)
                .collect(Collectors.joining(separator));
    }
    
    static String arrayToString(final float[] floatArr, final String separator) {
        Objects.requireNonNull(separator);
        if (ArrayUtils.isEmpty(floatArr)) {
            return StringUtils.EMPTY;
        }
        // Floats render through Float.toString, so 1f becomes "1.0".
        return Stream.of(ArrayUtils.toObject(floatArr))
                .map(Objects::toString)
                .collect(Collectors.joining(separator));
    }
    
    static String arrayToString(final double[] doubleArr, final String separator) {
        Objects.requireNonNull(separator);
        if (ArrayUtils.isEmpty(doubleArr)) {
            return StringUtils.EMPTY;
        }
        return Stream.of(ArrayUtils.toObject(doubleArr))
                .map(Objects::toString)
                .collect(Collectors.joining(separator));
    }
    
    static <T> String arrayToString(final T[] arr, final String separator) {
        Objects.requireNonNull(separator);
        if (ArrayUtils.isEmpty(arr)) {
            return StringUtils.EMPTY;
        }
        // Null elements become "null" because Objects.toString handles them instead of calling
        // toString on the element.
        return Stream.of(arr)
                .map(Objects::toString)
                .collect(Collectors.joining(separator));
    }
}
