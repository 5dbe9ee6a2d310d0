/*
 * Finds where a sub-array first occurs inside an array, with one pair of overloads for each
 * element type plus a generic pair. The two-argument form searches from index 0, and the
 * three-argument form starts at a given index. Each search walks the candidate start positions and
 * tests the first element cheaply. Only then does it call the matching ArrayOperUtils.equals
 * overload to compare the whole run. The result is the lowest matching index at or after start, or
 * -1.
 */
package com.huawei.baize.base.array;

import com.huawei.baize.base.common.Conditions;

import java.util.Objects;

/**
 * @description: 数组子集
 */
public final class ArraySubsetUtils {

    private ArraySubsetUtils() {
    }

    /**
     * Searches from the beginning, so the array must hold at least one element.
     */
    public static <T> int indexOf(T[] array, T[] subArray) {
        return indexOf(array, subArray, 0);
    }

    /**
     * Returns the first index i at or after start where the subArray.length elements beginning at
     * i equal subArray element by element.
     */
    public static <T> int indexOf(T[] array, T[] subArray, int start) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        // start must point inside array, so an empty array fails this check whatever subArray is.
        Conditions.requireArgument(start >= 0 && start < array.length);

        // The last candidate is array.length - subArray.length, the final position where the whole
        // sub-array still fits. Example: with array {1, 2, 3, 2, 3}, sub {2, 3} and start 2, the
        // candidates are 2 and 3. Index 2 holds 3 and is skipped; index 3 holds 2 and the pair
        // matches, so 3 is returned. A sub-array longer than the rest of the array skips the loop
        // and gives -1.
        for (int index = start; index <= array.length - subArray.length; index++) {
            // Checking the first element first skips the argument checks and loop of
            // ArrayOperUtils.equals at most positions, and Objects.equals lets a null first
            // element match a null.
            if (Objects.equals(array[index], subArray[0])) {
                if (ArrayOperUtils.equals(array, index, subArray, 0, subArray.length)) {
                    return index;
                }
            }
        }

        // No candidate matched.
        return -1;
    }

    public static int indexOf(byte[] array, byte[] subArray) {
        return indexOf(array, subArray, 0);
    }

    /**
     * The primitive overloads mirror the generic one but compare the first element with ==.
     */
    public static int indexOf(byte[] array, byte[] subArray, int start) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(start >= 0 && start < array.length);

        for (int index = start; index <= array.length - subArray.length; index++) {
            if (array[index] == subArray[0]) {
                if (ArrayOperUtils.equals(array, index, subArray, 0, subArray.length)) {
                    return index;
                }
            }
        }

        return -1;
    }

    public static int indexOf(short[] array, short[] subArray) {
        return indexOf(array, subArray, 0);
    }

    public static int indexOf(short[] array, short[] subArray, int start) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(start >= 0 && start < array.length);

        for (int index = start; index <= array.length - subArray.length; index++) {
            if (array[index] == subArray[0]) {
                if (ArrayOperUtils.equals(array, index, subArray, 0, subArray.length)) {
                    return index;
                }
            }
        }

        return -1;
    }

    public static int indexOf(int[] array, int[] subArray) {
        return indexOf(array, subArray, 0);
    }

    public static int indexOf(int[] array, int[] subArray, int start) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(start >= 0 && start < array.length);

        for (int index = start; index <= array.length - subArray.length; index++) {
            if (array[index] == subArray[0]) {
                if (ArrayOperUtils.equals(array, index, subArray, 0, subArray.length)) {
                    return index;
                }
            }
        }

        return -1;
    }

    public static int indexOf(long[] array, long[] subArray) {
        return indexOf(array, subArray, 0);
    }

    public static int indexOf(long[] array, long[] subArray, int start) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(start >= 0 && start < array.length);

        for (int index = start; index <= array.length - subArray.length; index++) {
            if (array[index] == subArray[0]) {
                if (ArrayOperUtils.equals(array, index, subArray, 0, subArray.length)) {
                    return index;
                }
            }
        }

        return -1;
    }

    public static int indexOf(double[] array, double[] subArray) {
        return indexOf(array, subArray, 0);
    }

    public static int indexOf(double[] array, double[] subArray, int start) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(start >= 0 && start < array.length);

        for (int index = start; index <= array.length - subArray.length; index++) {
            // First elements are compared by bit pattern, in line with the double region
            // comparison, so NaN finds NaN but 0.0 does not find -0.0.
            if (Double.doubleToLongBits(array[index]) == Double.doubleToLongBits(subArray[0])) {
                if (ArrayOperUtils.equals(array, index, subArray, 0, subArray.length)) {
                    return index;
                }
            }
        }

        return -1;
    }

    public static int indexOf(float[] array, float[] subArray) {
        return indexOf(array, subArray, 0);
    }

    public static int indexOf(float[] array, float[] subArray, int start) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(start >= 0 && start < array.length);

        for (int index = start; index <= array.length - subArray.length; index++) {
            // float follows the same bit-pattern rule via floatToIntBits.
            if (Float.floatToIntBits(array[index]) == Float.floatToIntBits(subArray[0])) {
                if (ArrayOperUtils.equals(array, index, subArray, 0, subArray.length)) {
                    return index;
                }
            }
        }

        return -1;
    }

    public static int indexOf(char[] array, char[] subArray) {
        return indexOf(array, subArray, 0);
    }

    public static int indexOf(char[] array, char[] subArray, int start) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(start >= 0 && start < array.length);

        for (int index = start; index <= array.length - subArray.length; index++) {
            if (array[index] == subArray[0]) {
                if (ArrayOperUtils.equals(array, index, subArray, 0, subArray.length)) {
                    return index;
                }
            }
        }

        return -1;
    }

    public static int indexOf(boolean[] array, boolean[] subArray) {
        return indexOf(array, subArray, 0);
    }

    public static int indexOf(boolean[] array, boolean[] subArray, int start) {
        Objects.requireNonNull(array);
        Objects.requireNonNull(subArray);
        Conditions.requireArgument(start >= 0 && start < array.length);

        for (int index = start; index <= array.length - subArray.length; index++) {
            if (array[index] == subArray[0]) {
                if (ArrayOperUtils.equals(array, index, subArray, 0, subArray.length)) {
                    return index;
                }
            }
        }

        return -1;
    }
}
