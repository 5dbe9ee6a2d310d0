/*
 * Checks several base utilities: collection arithmetic that counts repeats, array distinct and
 * concat, map intersection, a depth-first tree walk, a matrix cell visitor and two comparators.
 * The nested Node and Person types supply the tree and the objects to sort.
 */
package com.huawei.baize.base;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.huawei.baize.base.array.ArrayConcatUtils;
import com.huawei.baize.base.array.ArrayDistinctUtils;
import com.huawei.baize.base.array.Matrix;
import com.huawei.baize.base.collection.CollectionArithmeticUtils;
import com.huawei.baize.base.collection.tree.TreeNode;
import com.huawei.baize.base.collection.tree.TreeUtils;
import com.huawei.baize.base.comparator.FieldComparator;
import com.huawei.baize.base.comparator.IndexedComparator;
import com.huawei.baize.base.map.MapCompareUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CollectionsJobTest {
    /**
     * A minimal TreeNode whose children are fixed by the varargs list; the walk needs only the
     * iterator.
     */
    static class Node implements TreeNode {
        final String name;

        final List<TreeNode> children;

        Node(String name, TreeNode... children) {
            this.name = name;
            this.children = Arrays.asList(children);
        }

        @Override
        public Iterator<TreeNode> getChildrenIterator() {
            return children.iterator();
        }
    }

    /**
     * The fields are private and have no getters, so sorting by age has to go through
     * FieldComparator's access by field name.
     */
    static class Person {
        private final String name;

        private final Integer age;

        Person(String name, Integer age) {
            this.name = name;
            this.age = age;
        }
    }

    @Test
    void collectionsArraysAndMaps() {
        List<Integer> a = Arrays.asList(1, 2, 2, 3);
        List<Integer> b = Arrays.asList(2, 3, 4);
        // 2 occurs twice in a and once in b, so union keeps two 2s and intersection keeps one.
        List<Integer> union = new ArrayList<>(CollectionArithmeticUtils.union(a, b));
        Collections.sort(union);
        assertEquals(Arrays.asList(1, 2, 2, 3, 4), union);
        List<Integer> inter = new ArrayList<>(CollectionArithmeticUtils.intersection(a, b));
        Collections.sort(inter);
        assertEquals(Arrays.asList(2, 3), inter);
        // Distinct keeps the first occurrence of each value in its original order, which gives 3,
        // 1, 2.
        assertArrayEquals(new int[] {3, 1, 2}, ArrayDistinctUtils.distinct(new int[] {3, 1, 3, 2, 1}));
        assertArrayEquals(new byte[] {1, 2, 3}, ArrayConcatUtils.concatAll(new byte[] {1}, new byte[] {2}, new byte[] {3}));
        Map<String, Integer> m1 = new HashMap<>();
        m1.put("a", 1);
        m1.put("b", 2);
        Map<String, Integer> m2 = new HashMap<>();
        m2.put("b", 2);
        // Only a key mapped to the same value in both maps is kept.
        assertEquals(Collections.singletonMap("b", 2), MapCompareUtils.intersection(m1, m2));
    }

    @Test
    void treeMatrixAndComparators() {
        Node root = new Node("root", new Node("a", new Node("a1")), new Node("b"));
        List<String> visited = new ArrayList<>();
        // The expected order is pre-order depth-first: each parent comes before its children, and
        // the whole subtree of a comes before b.
        TreeUtils.deepRecursion(root, node -> visited.add(((Node) node).name));
        assertEquals(Arrays.asList("root", "a", "a1", "b"), visited);

        // The constructor argument 2 matches the length of each row added below.
        Matrix<Integer> matrix = new Matrix<>(2);
        matrix.addRow(Arrays.asList(1, 2));
        matrix.addRow(Arrays.asList(3, 4));
        StringBuilder cells = new StringBuilder();
        // Cells are visited row by row; the value comes first, then its row and column index.
        matrix.foreach((value, row, col) -> cells.append(row).append(col).append('=').append(value).append(' '));
        assertEquals("00=1 01=2 10=3 11=4 ", cells.toString());

        List<Person> people = new ArrayList<>(Arrays.asList(new Person("x", 30), new Person("y", null),
            new Person("z", 20)));
        try {
            // The null age sorts first, then 20, then 30. The constructor can throw
            // NoSuchFieldException, which is turned into a test failure.
            people.sort(new FieldComparator<>(Person.class, "age"));
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
        assertEquals("y z x", people.get(0).name + " " + people.get(1).name + " " + people.get(2).name);

        List<String> letters = new ArrayList<>(Arrays.asList("c", "a", "b"));
        // Elements are ordered by their position in the given list, not alphabetically.
        letters.sort(new IndexedComparator<>("b", "c", "a"));
        assertEquals(Arrays.asList("b", "c", "a"), letters);
    }
}
