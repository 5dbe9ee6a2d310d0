/*
 * Finds elements in a collection in three ways: by equality with a given element, by the value of
 * a named property, or by position. Property values come from the map entry for Map elements and
 * through BeanReflectUtils for any other element. The single-element lookups return the first
 * match in iteration order, or null when nothing matches. The positional lookup returns a list
 * ordered like the requested indexes, and negative indexes count back from the end.
 */
package com.huawei.baize.base.collection;

import com.huawei.baize.base.reflect.BeanReflectUtils;

import java.security.PrivilegedActionException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This utility used for collection filter
 */
public final class CollectionFilterUtils {
    private static final Logger log = LoggerFactory.getLogger(CollectionFilterUtils.class);

    private CollectionFilterUtils() {
    }

    /**
     * find one
     *
     * @param collection base collection
     * @param element element
     * @return findOne
     */
    public static <T> T findOne(Collection<T> collection, T element) {
        // equals is called on each element, so a null element reached before a match throws
        // NullPointerException.
        return collection.stream().filter(item -> item.equals(element)).findFirst().orElse(null);
    }

    /**
     * find object by field
     *
     * @param collection base collection
     * @param fieldName field name
     * @param fieldValue field value
     * @return object
     */
    public static <T> T findOneByField(Collection<T> collection, String fieldName, Object fieldValue) {
        return collection.stream().filter(item -> {
            Object value = null;
            // Map elements are matched on the value under the fieldName key, so a missing key
            // counts as null and matches a null fieldValue.
            if (item instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) item;
                value = map.get(fieldName);
                return Objects.equals(value, fieldValue);
            }

            try {
                value = BeanReflectUtils.getFieldValue(item, fieldName);
            } catch (IllegalAccessException | PrivilegedActionException e) {
                log.error(e.getMessage(), e);
            }

            return Objects.equals(value, fieldValue);
        }).findFirst().orElse(null);
    }

    /**
     * Support negative number index
     *
     * @param collection obj
     * @param indexs index array
     * @return objs
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> findAnyByIndexs(Collection<T> collection, int... indexs) {
        ArrayList<T> result = new ArrayList<>();
        int size = collection.size();
        if (collection instanceof List) {
            List<T> list = (List<T>) collection;
            Arrays.stream(indexs).forEach((index -> {
                // A negative index is shifted by size: with size 5, index -1 reads element 4. An
                // index still out of range after the shift throws IndexOutOfBoundsException.
                result.add(index < 0 ? list.get(Math.addExact(index, size)) : list.get(index));
            }));
        } else {
            Arrays.stream(indexs).forEach((index -> {
                // Collections that are not lists are copied to an array for each index, and
                // positions follow their iteration order.
                result.add((T) (index < 0 ? collection.toArray(new Object[0])[Math.addExact(index, size)]
                        : collection.toArray(new Object [0]) [index]));
            }));
        }

        return result;
    }
}
