/*
 * Collects array helpers: reflective creation of typed arrays, concatenation, order-insensitive
 * comparison, case-insensitive string lookup, inserting rows into a two-dimensional array, and
 * region comparison. The region-comparison overloads, one per element type, check their offsets
 * through Conditions.requireArgument and then compare element by element. ArraySubsetUtils calls
 * them to confirm a candidate match. The floating-point overloads compare bit patterns rather than
 * using ==.
 */
package com.huawei.baize.base.array;

import com.huawei.baize.base.common.Conditions;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;

/**
 * @description:  数组基本操作
 */
public final class ArrayOperUtils {

    private ArrayOperUtils() {
    }

    /**
     * Array.newInstance builds an array whose runtime component type is type, so the cast to T[]
     * holds and every slot starts as null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] create(Class<T> type, int length) {
        return (T[]) Array.newInstance(type, length);
    }

    /**
     * Every slot holds the same init reference, not a copy, and a null init leaves the array as it
     * was created.
     */
    public static <T> T[] create(Class<T> type, int length, T init) {
        T[] array = (T[]) Array.newInstance(type, length);
        Arrays.fill(array, init);
        return array;
    }

    /**
     * Joins the arrays in argument order into a new array whose runtime type follows first.
     * Example: lengths 2, 3 and 1 give a total of 6; the second array is copied at offset 2 and
     * the third at offset 5.
     */
    @SafeVarargs
    public static <T> T[] concatAll(T[] first, T[]... others) {
        int totalLength = first.length;
        for (T[] array : others) {
            totalLength += array.length;
        }
        // copyOf pads first with nulls up to the total length and fixes the result's component
        // type, so an element that does not fit that type makes arraycopy throw
        // ArrayStoreException.
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : others) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Compares the arrays as multisets: order is ignored but counts matter, so {a, b, a} equals
     * {a, a, b} while {a, b} does not equal {a, b, b}. A null array raises NullPointerException.
     */
    public static <T> boolean isEqualArray(T[] array1, T[] array2) {
        Objects.requireNonNull(array1);
        Objects.requireNonNull(array2);
        return CollectionUtils.isEqualCollection(Arrays.asList(array1),
                Arrays.asList(array2));
    }

    /**
     * A null array gives false.
     */
    public static boolean containsIgnoreCase(String[] array, String valueToFind) {
        if (null == array) {
            return false;
        }

        // A null target matches only a null element. Otherwise equalsIgnoreCase is tried on each
        // element, and a null element never matches.
        return null == valueToFind ? ArrayUtils.contains(array, null)
                : Arrays.stream(array).anyMatch(valueToFind::equalsIgnoreCase);
    }

    /**
     * Inserts the given arrays as new rows before position and returns a fresh outer array whose
     * rows are shared, not copied. clazz supplies the row type of the result, and both original
     * and the inserted set must be non-empty.
     */
    public static <T> T[][] addArray(T[][] original, Class<? extends T[][]> clazz, int position,
                                     T[]... array) {
        Conditions.requireArgument(original.length > 0);
        Conditions.requireArgument(array.length > 0);
        int originalWidth = original.length;
        int tWidth = array.length;
        int index;

        // Position is clamped to the range 0 to original.length: with 3 rows, -2 inserts at the
        // front and 5 appends after the last row.
        if (position <= 0) {
            index = 0;
        } else {
            index = Math.min(position, original.length);
        }

        T[][] res = (T[][]) Array.newInstance(clazz.getComponentType(),
                originalWidth + tWidth);
        // Three copies are made in turn: the rows before index, then the inserted rows, then the
        // remaining rows shifted by tWidth. With 3 rows, 2 new rows and position 1, the result is
        // o0, a0, a1, o1, o2.
        System.arraycopy(original, 0, res, 0, index);
        System.arraycopy(array, 0, res, index, tWidth);
        System.arraycopy(original, index, res, index + tWidth, originalWidth - index);
        return res;
    }

    /**
     * Reports whether length elements of subArray from subIndex equal those of array from
     * arrayIndex, using Objects.equals so that a null matches a null. Both start offsets must lie
     * inside their arrays, length must be positive, and the sub region must fit in subArray.
     */
    public static <T> boolean equals(T[] array, int arrayIndex, T[] subArray,
                                     int subIndex, int length) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(arrayIndex >= 0 && arrayIndex < array.length);
        Conditions.requireArgument(subIndex >= 0 && subIndex < subArray.length);
        Conditions.requireArgument(length > 0 && subArray.length >= subIndex + length);

        for (int i = 0; i < length; i++) {
            if (!Objects.equals(subArray[subIndex + i], array[arrayIndex + i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Runs the same region check for bytes with ==; the short, char, boolean, int and long
     * overloads below follow the same pattern.
     */
    public static boolean equals(byte[] array, int arrayIndex, byte[] subArray, int subIndex,
                                 int length) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(arrayIndex >= 0 && arrayIndex < array.length);
        Conditions.requireArgument(subIndex >= 0 && subIndex < subArray.length);
        Conditions.requireArgument(length > 0 && subArray.length >= subIndex + length);

        for (int i = 0; i < length; i++) {
            if (subArray[subIndex + i] != array[arrayIndex + i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean equals(short[] array, int arrayIndex, short[] subArray, int subIndex,
                                 int length) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(arrayIndex >= 0 && arrayIndex < array.length);
        Conditions.requireArgument(subIndex >= 0 && subIndex < subArray.length);
        Conditions.requireArgument(length > 0 && subArray.length >= subIndex + length);

        for (int i = 0; i < length; i++) {
            if (subArray[subIndex + i] != array[arrayIndex + i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean equals(char[] array, int arrayIndex, char[] subArray, int subIndex,
                                 int length) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(arrayIndex >= 0 && arrayIndex < array.length);
        Conditions.requireArgument(subIndex >= 0 && subIndex < subArray.length);
        Conditions.requireArgument(length > 0 && subArray.length >= subIndex + length);

        for (int i = 0; i < length; i++) {
            if (subArray[subIndex + i] != array[arrayIndex + i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean equals(boolean[] array, int arrayIndex, boolean[] subArray,
                                 int subIndex, int length) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(arrayIndex >= 0 && arrayIndex < array.length);
        Conditions.requireArgument(subIndex >= 0 && subIndex < subArray.length);
        Conditions.requireArgument(length > 0 && subArray.length >= subIndex + length);

        for (int i = 0; i < length; i++) {
            if (subArray[subIndex + i] != array[arrayIndex + i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean equals(int[] array, int arrayIndex, int[] subArray, int subIndex,
                                 int length) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(arrayIndex >= 0 && arrayIndex < array.length);
        Conditions.requireArgument(subIndex >= 0 && subIndex < subArray.length);
        Conditions.requireArgument(length > 0 && subArray.length >= subIndex + length);

        for (int i = 0; i < length; i++) {
            if (subArray[subIndex + i] != array[arrayIndex + i]) {
                return false;
            }
        }

        return true;
    }

    public static boolean equals(long[] array, int arrayIndex, long[] subArray, int subIndex,
                                 int length) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(arrayIndex >= 0 && arrayIndex < array.length);
        Conditions.requireArgument(subIndex >= 0 && subIndex < subArray.length);
        Conditions.requireArgument(length > 0 && subArray.length >= subIndex + length);

        for (int i = 0; i < length; i++) {
            if (subArray[subIndex + i] != array[arrayIndex + i]) {
                return false;
            }
        }

        return true;
    }

    /**
     * Floats are compared by floatToIntBits, so unlike with ==, NaN equals NaN while 0.0f and
     * -0.0f differ.
     */
    public static boolean equals(float[] array, int arrayIndex, float[] subArray, int subIndex,
                                 int length) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(arrayIndex >= 0 && arrayIndex < array.length);
        Conditions.requireArgument(subIndex >= 0 && subIndex < subArray.length);
        Conditions.requireArgument(length > 0 && subArray.length >= subIndex + length);

        for (int i = 0; i < length; i++) {
            if (Float.floatToIntBits(subArray[subIndex + i])
                    != Float.floatToIntBits(array[arrayIndex + i])) {
                return false;
            }
        }

        return true;
    }

    /**
     * Doubles follow the same bit-pattern rule through doubleToLongBits.
     */
    public static boolean equals(double[] array, int arrayIndex, double[] subArray,
                                 int subIndex, int length) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(arrayIndex >= 0 && arrayIndex < array.length);
        Conditions.requireArgument(subIndex >= 0 && subIndex < subArray.length);
        Conditions.requireArgument(length > 0 && subArray.length >= subIndex + length);

        for (int i = 0; i < length; i++) {
            if (Double.doubleToLongBits(subArray[subIndex + i])
                    != Double.doubleToLongBits(array[arrayIndex + i])) {
                return false;
            }
        }

        return true;
    }
}
