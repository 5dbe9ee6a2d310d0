package com.huawei.baize.base.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;

/**
 * this utility used for intersection, union, disjunction and subtract operations
 */
public final class CollectionArithmeticUtils {

    private CollectionArithmeticUtils() {
    }

    /**
     * calculate one or more collections
     * @param coll base coll
     * @param otherColls other colls
     * @param <T> collection type
     * @return union collection
     */
    @SafeVarargs
    public static <T> Collection<T> union(Collection<T> coll, Collection<T>... otherColls) {
        // With no other collections, the argument itself is returned, not a copy.
        Collection<T> union = coll;
        for (Collection<T> collection : otherColls) {
            // CollectionUtils.union keeps each element with its highest count in either input. For
            // example, [a, a] and [a] give [a, a].
            union = CollectionUtils.union(union, collection);
        }
        return union;
    }

    /**
     * calculate a collection of collections
     * @param colls collection of collections
     * @param <T> collection type
     * @return union collection
     */
    public static <T> Collection<T> union(Collection<Collection<T>> colls) {
        // Starting from an empty list makes an empty outer collection produce an empty result.
        Collection<T> union = new ArrayList<>();

        for (Collection<T> collection : colls) {
            union = CollectionUtils.union(union, collection);
        }

        return union;
    }

    /**
     * calculate one or more collections
     *
     * @param coll base coll
     * @param otherColls other colls
     * @param <T> collection type
     * @return intersection collection
     */
    @SafeVarargs
    public static <T> Collection<T> intersection(Collection<T> coll, Collection<T>... otherColls) {
        Collection<T> intersection = coll;
        // An empty or null base is returned as it is, and the other collections are not looked at.
        if (CollectionUtils.isEmpty(intersection)) {
            return intersection;
        }

        for (Collection<T> collection : otherColls) {
            intersection = CollectionUtils.intersection(intersection, collection);
            // Once the intersection is empty it can only stay empty, so the remaining collections
            // are skipped.
            if (CollectionUtils.isEmpty(intersection)) {
                return intersection;
            }
        }

        return intersection;
    }

    /**
     * calculate a collection of collections
     * @param colls collection of collections
     * @param <T> collection type
     * @return intersection collection
     */
    public static <T> Collection<T> intersection(Collection<Collection<T>> colls) {
        // An empty input gives an empty list. A single collection is returned itself.
        return colls.stream().reduce(CollectionUtils::intersection).orElse(Collections.emptyList());
    }

    /**
     * calculate one or more collections
     * @param coll base coll
     * @param otherColls other colls
     * @param <T> collection type
     * @return disjunction collection
     */
    @SafeVarargs
    public static <T> Collection<T> disjunction(Collection<T> coll, Collection<T>... otherColls) {

        Collection<T> disjunction = coll;

        for (Collection<T> collection : otherColls) {
            // Applied pairwise, so an element is kept by its count parity across the inputs, not
            // by whether it appears in exactly one input.
            disjunction = CollectionUtils.disjunction(disjunction, collection);
        }

        return disjunction;
    }

    /**
     * calculate a collection of collections
     * @param colls collection of collections
     * @param <T> collection type
     * @return disjunction collection
     */
    public static <T> Collection<T> disjunction(Collection<Collection<T>> colls) {
        // An empty input gives an empty list, and a single collection is returned itself.
        return colls.stream().reduce(CollectionUtils::disjunction).orElse(Collections.emptyList());
    }

    /**
     * calculate one or more collections
     * @param coll base coll
     * @param otherColls other colls
     * @param <T> collection type
     * @return subtract collection
     */
    @SafeVarargs
    public static <T> Collection<T> subtract(Collection<T> coll, Collection<T>... otherColls) {
        Collection<T> subtract = coll;
        for (Collection<T> collection : otherColls) {
            // Each occurrence in the second collection removes one occurrence from the first. For
            // example, [a, a] minus [a] leaves [a].
            subtract = CollectionUtils.subtract(subtract, collection);
        }

        return subtract;
    }

    /**
     * calculate a collection of collections
     * @param colls collection of collections
     * @param <T> collection type
     * @return subtract collection
     */
    public static <T> Collection<T> subtract(Collection<Collection<T>> colls) {
        // The first collection is the minuend, and every later one is subtracted from it in order.
        return colls.stream().reduce((acc, item) -> CollectionUtils.subtract(acc, item))
                .orElse(Collections.emptyList());
    }

}
