/*
 * Offers a lazy view of all subsets of a given size drawn from a set. combinations checks the size
 * and builds a CombinationSet. That set copies the items into a list once and asks
 * SequenceGenerator for index combinations. Iteration turns each index array into a new HashSet.
 * size comes from the generator's count, and contains checks membership directly without
 * iterating.
 */
package com.huawei.baize.avauger.collect;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Set的工具类，用于设置和计算
 *
 */
public final class Sets {
    private Sets() {
    }

    /**
     * 生成一组set的组合
     *
     * <p>
     *     size必须大于0且小于等于itemsSet的大小，否则抛异常
     * </p>
     *
     * @param itemSet 集合
     * @param size 组合中的set大小
     * @param <E> 集合中的元素
     * @return 组合后的set写集合
     */
    public static <E> Set<Set<E>> combinations(Set<E> itemSet, int size) {
        // Requires 1 <= size <= itemSet.size(). A size equal to the set's size is accepted and
        // yields exactly one combination.
        if (size <= 0 || size > itemSet.size()) {
            throw new IllegalArgumentException("combinations requires size>0 and size<set.size().");
        }
        return new CombinationSet<>(itemSet, size);
    }

    private static class CombinationSet<E> extends AbstractSet<Set<E>> {
        private final Set<E>               itemSet;
        private final int                  itemCount;
        // 副本，用ArrayList按下标查找元素
        private final List<E>              itemList;
        private final SequenceGenerator sequenceGenerator;

        CombinationSet(Set<E> itemSet, int itemCount) {
            this.itemSet = itemSet;
            this.itemCount = itemCount;
            // The list snapshot fixes which element each index means. Later changes to itemSet do
            // not alter the iterated elements, but they do affect contains, which reads itemSet.
            this.itemList = new ArrayList<>(itemSet);
            this.sequenceGenerator = SequenceGenerator.combination(itemSet.size(), itemCount);
        }

        @Override
        public boolean contains(Object object) {
            if (object instanceof Set) {
                Set<?> other = (Set<?>) object;
                // Any set of the right size whose elements all lie in itemSet is one of the
                // combinations, so no iteration is needed. For {a,b,c} with size 2, {a,c} matches
                // but {a} does not.
                return other.size() == itemCount && itemSet.containsAll(other);
            } else {
                return false;
            }
        }

        @Override
        public Iterator<Set<E>> iterator() {
            final Iterator<int[]> iterator = sequenceGenerator.iterator();

            return new Iterator<Set<E>>() {
                @Override
                public boolean hasNext() {
                    return iterator.hasNext();
                }

                @Override
                public Set<E> next() {
                    final int[] sequence = iterator.next();
                    // Each call builds a fresh HashSet, so returned subsets are independent of
                    // each other and of this view.
                    final Set<E> result = new HashSet<>();
                    for (int i : sequence) {
                        result.add(itemList.get(i));
                    }

                    return result;
                }
            };
        }

        @Override
        public int size() {
            // Capped at Integer.MAX_VALUE when the true number of combinations is larger.
            return sequenceGenerator.expectSize();
        }
    }
}
