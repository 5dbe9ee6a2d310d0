package com.huawei.baize.base.collection;

import com.huawei.baize.base.common.Conditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This class is used for Collection <-> List <-> Set convert.
 */
public final class CollectionConvertUtils {

    private CollectionConvertUtils() {
    }

    /**
     * List to unmodifiable set.
     *
     * @param elements List
     * @param <R> object type
     * @return unmodifiable set
     */
    public static <R> Set<R> listToUnmodifiableSet(List<R> elements) {
        // Only this overload rejects a null list here, and it does so with an empty message.
        Conditions.requireArgument(elements != null, "");
        // The view wraps a new set, so no outside reference can change it. Duplicates collapse and
        // list order is lost.
        return Collections.unmodifiableSet(listToSet(elements));
    }

    /**
     * List to unmodifiable set.
     *
     * @param elements List
     * @param function function to convert element
     * @param <T> old object type
     * @param <R> new object type
     * @return unmodifiable set
     */
    public static <T, R> Set<R> listToUnmodifiableSet(List<T> elements, Function<T, R> function) {
        // Elements whose converted values are equal collapse into one entry.
        return Collections.unmodifiableSet(listToSet(elements, function));
    }

    /**
     * List to set.
     *
     * @param elements List
     * @param <R> object type
     * @return set
     */
    public static <R> Set<R> listToSet(List<R> elements) {
        return new HashSet<>(elements);
    }

    /**
     * List to set.
     *
     * @param elements List
     * @param function function to convert element
     * @param <T> old object type
     * @param <R> new object type
     * @return set
     */
    public static <T, R> Set<R> listToSet(List<T> elements, Function<T, R> function) {
        // Collectors.toSet makes no promise about the set type or whether it can be changed.
        return elements.stream().map(function).collect(Collectors.toSet());
    }

    /**
     * Set to unmodifiable List.
     *
     * @param elements Set
     * @param <R> object type
     * @return unmodifiable list
     */
    public static <R> List<R> setToUnmodifiableList(Set<R> elements) {
        return Collections.unmodifiableList(setToList(elements));
    }

    /**
     * Set to unmodifiable list.
     *
     * @param elements Set
     * @param function function to convert element
     * @param <T> old object type
     * @param <R> new object type
     * @return unmodifiable list
     */
    public static <T, R> List<R> setToUnmodifiableList(Set<T> elements, Function<T, R> function) {
        return Collections.unmodifiableList(setToList(elements, function));
    }

    /**
     * Set to list.
     *
     * @param elements Set
     * @param <R> object type
     * @return List
     */
    public static <R> List<R> setToList(Set<R> elements) {
        // List order follows the iteration order of the set.
        return new ArrayList<>(elements);
    }

    /**
     * set to list.
     *
     * @param elements Set
     * @param function function to convert element
     * @param <T> old object type
     * @param <R> new object type
     * @return List
     */
    public static <T, R> List<R> setToList(Set<T> elements, Function<T, R> function) {
        // The converted list keeps duplicates produced by the function, unlike the list-to-set
        // direction.
        return elements.stream().map(function).collect(Collectors.toList());
    }

}
