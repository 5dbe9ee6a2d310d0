/*
 * Checks that CollectionUtils treats repeated elements by count rather than as plain sets. Results
 * are compared as sorted copies, so the order the utilities return does not matter.
 */
package com.huawei.baize.avauger.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class CollectionUtilsTest {
    /**
     * Copies the input into a new list before sorting, so the collection under test is never
     * changed.
     */
    private static List<Integer> sorted(Collection<Integer> col) {
        List<Integer> list = new ArrayList<>(col);
        Collections.sort(list);
        return list;
    }

    @Test
    void countAwareSetOperations() {
        // 3 occurs three times in a and twice in b, so union keeps three 3s, intersection keeps
        // two, subtract keeps 3-2=1, and disjunction keeps that one 3 plus 1 and 4.
        List<Integer> a = List.of(1, 2, 3, 3, 3);
        List<Integer> b = List.of(2, 3, 3, 4);
        assertEquals(List.of(1, 2, 3, 3, 3, 4), sorted(CollectionUtils.union(a, b)));
        assertEquals(List.of(2, 3, 3), sorted(CollectionUtils.intersection(a, b)));
        assertEquals(List.of(1, 3), sorted(CollectionUtils.subtract(a, b)));
        assertEquals(List.of(1, 3, 4), sorted(CollectionUtils.disjunction(a, b)));
        assertTrue(CollectionUtils.isSubCollection(List.of(3, 3), a));
        // 4 occurs only once in b, so two 4s are not contained in it.
        assertFalse(CollectionUtils.isSubCollection(List.of(4, 4), b));
        assertTrue(CollectionUtils.isEqualCollection(List.of(3, 1, 3), List.of(1, 3, 3)));
    }
}
