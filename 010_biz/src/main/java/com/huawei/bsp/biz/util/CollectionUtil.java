package com.huawei.bsp.biz.util;

import java.util.Collection;

/**
 * collection util.
 * 
 */
public final class CollectionUtil {
    /**
     * Holds static helpers only and is never instantiated.
     */
    private CollectionUtil() {
        super();
    }

    /**
     * judge empty collection or null object.
     * 
     * @param coll collection to be judged if it is null or empty
     * @param <T> sp object type
     * @return true-if coll is null or empty or all objects are null,
     *         otherwise return false
     */
    public static <T> boolean isEmpty(Collection<T> coll) {
        if (coll == null || coll.isEmpty()) {
            return true;
        }

        // A collection holding only nulls also counts as empty; the scan stops at the first
        // non-null element.
        for (T s : coll) {
            if (s != null) {
                return false;
            }
        }

        return true;
    }
}
