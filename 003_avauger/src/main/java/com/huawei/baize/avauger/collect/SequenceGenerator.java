/*
 * Lazily yields every r-element combination of the indices 0..n-1 as int arrays, in lexicographic
 * order. The combination factory checks n and r and returns a generator. Each call to its
 * iterator() makes a fresh CombinationIterator, so separate iterations share no state. expectSize
 * reports the count C(n,r), capped at Integer.MAX_VALUE.
 */
package com.huawei.baize.avauger.collect;

import java.util.Iterator;

/**
 * 序列生成器
 *
 */
public abstract class SequenceGenerator implements Iterable<int[]> {
    /**
     * 生成C(n,r)的组合序列，每个序列为r个下标
     *
     * @param nParam 元素总数n
     * @param rParam 每个组合的元素个数r
     * @return 生成器
     */
    public static SequenceGenerator combination(int nParam, int rParam) {
        // Rejects an r of zero or below and any r larger than n; for example, (3, 4) throws.
        if (rParam <= 0 || nParam < rParam) {
            throw new IllegalArgumentException("C(n,r) requires n >= r and r >= 0.");
        }
        // The generator's constructor takes r first and then n, the reverse of this method's
        // parameters.
        return new CombinationGenerator(rParam, nParam);
    }

    private static class CombinationIterator implements Iterator<int[]> {
        private final int   nParam;
        private final int   rParam;
        private final int[] combination;

        private boolean     more;

        CombinationIterator(final int nParam, final int rParam) {
            this.nParam = nParam;
            this.rParam = rParam;

            // Iteration starts from the smallest combination, [0, 1, ..., r-1].
            combination = new int[rParam];
            for (int i = 0; i < rParam; ++i) {
                combination[i] = i;
            }

            more = true;
        }

        @Override
        public boolean hasNext() {
            return more;
        }

        @Override
        public int[] next() {
            // Returns a copy of the current array before advancing, so callers can keep or modify
            // what they get.
            final int[] current = combination.clone();
            generateNext();
            return current;
        }

        private void generateNext() {
            // generate next combination.
            int pos = rParam - 1;
            // Walks left from the last slot past each slot already at its top value n-r+pos, but
            // never moves past slot 0. With n=4 and r=2, [0,3] has slot 1 at 3, so slot 0 rises
            // and the tail is refilled, giving [1,2].
            while (pos != 0 && combination[pos] == nParam - rParam + pos) {
                pos--;
            }
            ++combination[pos];
            for (int i = pos + 1; i < rParam; ++i) {
                combination[i] = combination[i - 1] + 1;
            }

            // Denotes a stop condition.
            if (combination[rParam - 1] == nParam) {
                // Reached only after the last combination. From [2,3] with n=4, slot 0 rises to 3
                // and the refill pushes the last slot to n, so iteration ends after [2,3] has been
                // returned.
                more = false;
            }
        }
    }

    private static class CombinationGenerator extends SequenceGenerator {
        private final int rParam;
        private final int nParam;

        CombinationGenerator(final int rParam, final int nParam) {
            this.rParam = rParam;
            this.nParam = nParam;
        }

        @Override
        public int expectSize() {
            // Uses k = min(r, n-r), because C(n,r) equals C(n,n-r) and fewer steps leave less room
            // for overflow.
            int kParam = rParam;
            if (rParam > nParam - kParam) {
                kParam = nParam - kParam;
            }

            long result = 1L;
            for (int i = 0; i < kParam; i++) {
                try {
                    // Multiplies before dividing so each step stays exact, since after step i the
                    // result equals C(n, i+1). For n=5 and r=3, k=2: 1*5/1 = 5, then 5*4/2 = 10.
                    result = Math.multiplyExact(result, nParam - i);
                } catch (ArithmeticException arithmeticException) {
                    // An overflow of long means the count is far above any int, so the cap is
                    // returned at once.
                    return Integer.MAX_VALUE;
                }
                result = result / (i + 1);
            }

            return (int) Math.min(result, Integer.MAX_VALUE);
        }

        @Override
        public Iterator<int[]> iterator() {
            return new CombinationIterator(nParam, rParam);
        }
    }

    /**
     * 获取预期大小
     *
     * @return 预期大小
     */
    public abstract int expectSize();
}
