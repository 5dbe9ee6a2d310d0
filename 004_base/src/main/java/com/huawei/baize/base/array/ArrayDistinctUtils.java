/*
 * Removes repeated values from arrays of every primitive type and from object arrays, and returns
 * a new array in first-occurrence order. The int, long and double overloads use the matching
 * primitive streams. The float, char, short, byte and boolean overloads box with
 * ArrayUtils.toObject, deduplicate as a Stream, then unbox with ArrayUtils.toPrimitive. Each
 * method rejects a null array with NullPointerException.
 */
package com.huawei.baize.base.array;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;

/**
 * @description:  数组去重
 */
public final class ArrayDistinctUtils {

    private ArrayDistinctUtils() {
    }

    /**
     * Keeps the first of each repeat, so {3, 1, 3, 2, 1} becomes {3, 1, 2}, and an empty array
     * gives an empty array.
     */
    public static int[] distinct(int[] intArray) {
        Objects.requireNonNull(intArray);
        return IntStream.of(intArray).distinct().toArray();
    }

    public static double[] distinct(double[] doubleArray) {
        Objects.requireNonNull(doubleArray);
        return DoubleStream.of(doubleArray).distinct().toArray();
    }

    public static long[] distinct(long[] longArray) {
        Objects.requireNonNull(longArray);
        return LongStream.of(longArray).distinct().toArray();
    }

    /**
     * Boxed Float equality compares bit patterns, so several NaN values collapse to one while 0.0f
     * and -0.0f both stay.
     */
    public static float[] distinct(float[] floatArray) {
        Objects.requireNonNull(floatArray);
        Float[] floats = Stream.of(ArrayUtils.toObject(floatArray)).distinct().toArray(Float[]::new);
        return ArrayUtils.toPrimitive(floats);
    }

    public static char[] distinct(char[] charArray) {
        Objects.requireNonNull(charArray);

        Character[] characters = Arrays.stream(ArrayUtils.toObject(charArray)).distinct()
                .toArray(Character[]::new);
        return ArrayUtils.toPrimitive(characters);
    }

    public static short[] distinct(short[] shortArray) {
        Objects.requireNonNull(shortArray);

        Short[] shorts = Stream.of(ArrayUtils.toObject(shortArray)).distinct().toArray(Short[]::new);
        return ArrayUtils.toPrimitive(shorts);
    }

    public static byte[] distinct(byte[] byteArray) {
        Objects.requireNonNull(byteArray);

        Byte[] bytes = Stream.of(ArrayUtils.toObject(byteArray)).distinct().toArray(Byte[]::new);
        return ArrayUtils.toPrimitive(bytes);
    }

    public static boolean[] distinct(boolean[] booleanArray) {
        Objects.requireNonNull(booleanArray);

        Boolean[] booleans = Stream.of(ArrayUtils.toObject(booleanArray)).distinct()
                .toArray(Boolean[]::new);
        return ArrayUtils.toPrimitive(booleans);
    }

    /**
     * Duplicates are judged by equals, and at most one null is kept.
     */
    public static <T> T[] distinct(T[] object) {
        Objects.requireNonNull(object);

        // result array keeps the runtime component type of the input
        return Stream.of(object).distinct().toArray(size -> Arrays.copyOf(object, size));
    }
}
