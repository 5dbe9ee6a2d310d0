/*
 * Orders objects by their position in an array copied at construction, earlier entries first.
 * Objects missing from the array get index -1, so they sort before listed ones. Equal indexes fall
 * back to CompareUtils.
 */
package com.huawei.baize.base.comparator;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

import org.apache.commons.lang3.ArrayUtils;

public class IndexedComparator<T> implements Comparator<T>, Serializable {
    private static final long serialVersionUID = -8242150979048775733L;

    private final T[] array;

    public IndexedComparator(T... objs) {
        Objects.requireNonNull(objs);
        this.array = Arrays.copyOf(objs, objs.length);
    }

    @Override
    public int compare(T o1, T o2) {
        int index1 = ArrayUtils.indexOf(array, o1);
        int index2 = ArrayUtils.indexOf(array, o2);
        if (index1 == index2) {
            return CompareUtils.compare(o1, o2, true);
        }

        return index1 < index2 ? -1 : 1;
    }
}
