/*
 * Checks the collection utilities on small fixed inputs: a linked-list copy, fixed-size subsets of
 * a set, immutable lists and sets, range bounds and intersections, and ArrayTable, whose row and
 * column keys are fixed when it is created.
 */
package com.huawei.baize.avauger.collect;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CollectTest {
    @Test
    void listsSetsAndImmutables() {
        List<String> linked = Lists.newLinkedList(Set.of("x"));
        assertTrue(linked instanceof LinkedList);
        assertEquals(List.of("x"), linked);

        // Choosing 2 of 4 elements gives 4·3/2 = 6 subsets, and the next line confirms all 6 are
        // distinct.
        Set<Set<Integer>> pairs = Sets.combinations(Set.of(1, 2, 3, 4), 2);
        assertEquals(6, pairs.size());
        assertEquals(6, new HashSet<>(pairs).size());
        assertTrue(pairs.contains(Set.of(1, 4)));
        // Asking for subsets larger than the set throws.
        assertThrows(IllegalArgumentException.class, () -> Sets.combinations(Set.of(1), 2));

        List<String> list = ImmutableList.<String>builder().add("a").addAll(List.of("b", "c")).build();
        assertEquals(List.of("a", "b", "c"), list);
        assertThrows(UnsupportedOperationException.class, () -> list.add("d"));
        // copyOf removes the repeated 1 and keeps first-occurrence order, giving [1, 2].
        assertEquals(List.of(1, 2), List.copyOf(ImmutableSet.copyOf(List.of(1, 2, 1))));
        // Null elements are refused with NullPointerException.
        assertThrows(NullPointerException.class, () -> ImmutableList.of("a", null));
    }

    @Test
    void rangeBoundaries() {
        Range<Integer> closedOpen = Range.closedOpen(1, 5);
        assertTrue(closedOpen.contains(1));
        assertFalse(closedOpen.contains(5));
        assertEquals("[1..5)", closedOpen.toString());
        // [3..3) is empty, while singleton(3), which is [3..3], holds one value.
        assertTrue(Range.closedOpen(3, 3).isEmpty());
        assertFalse(Range.singleton(3).isEmpty());
        // [1..5) intersected with [3..+∞) gives [3..5).
        assertEquals(Range.closedOpen(3, 5), closedOpen.intersection(Range.atLeast(3)));
        // encloseAll takes the minimum 1 and the maximum 9, whatever the input order.
        assertEquals(Range.closed(1, 9), Range.encloseAll(List.of(4, 9, 1)));
        assertTrue(Range.atMost(0).contains(Integer.MIN_VALUE));
        // open(2, 2) would be an invalid range and throws. So does intersecting ranges that do not
        // touch.
        assertThrows(IllegalArgumentException.class, () -> Range.open(2, 2));
        assertThrows(IllegalArgumentException.class, () -> Range.closed(1, 2).intersection(Range.closed(3, 4)));
    }

    @Test
    void arrayTable() {
        ArrayTable<String, Integer, String> table = ArrayTable.create(List.of("r1", "r2"), List.of(1, 2));
        assertNull(table.put("r1", 2, "v12"));
        table.put("r2", 1, "v21");
        assertEquals("v12", table.get("r1", 2));
        assertEquals("v21", table.column(1).get("r2"));
        // Size counts every row and column slot, 2 × 2 = 4, including slots holding null. Only 2
        // of them hold values.
        assertEquals(4, table.size());
        assertEquals(2, table.cellSet().stream().filter(cell -> cell.getValue() != null).count());
        assertEquals(table, ArrayTable.create(table));
        // Keys outside those given at creation throw, and duplicate row keys are refused at
        // creation.
        assertThrows(IllegalArgumentException.class, () -> table.put("r3", 1, "x"));
        assertThrows(IllegalArgumentException.class, () -> ArrayTable.create(List.of("r", "r"), List.of(1)));
    }
}
