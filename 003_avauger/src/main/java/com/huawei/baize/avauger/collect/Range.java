package com.huawei.baize.avauger.collect;

import java.util.Iterator;
import java.util.Objects;

/**
 * An immutable range over a Comparable type. An unbounded side is marked by the shared infinite
 * boundaries, which the checks below compare by reference.
 */
public final class Range<C extends Comparable<C>> {
    final Boundary<C>                    lowerBound;
    final Boundary<C>                    upperBound;

    private Range(Boundary<C> lowerBound, Boundary<C> upperBound) {
        this.lowerBound = Objects.requireNonNull(lowerBound);
        this.upperBound = Objects.requireNonNull(upperBound);

        // A lower bound above the upper bound, or an infinite marker on the wrong side, is
        // rejected. Every instance therefore has lower <= upper in Boundary order.
        if (lowerBound.compareTo(upperBound) > 0 || lowerBound == Boundary.<C>infiniteGreater()
                || upperBound == Boundary.<C>infiniteSmall()) {
            throw new IllegalArgumentException("Invalid range");
        }
    }

    /**
     * 返回不包括边界值的open区间范围
     *
     * @param lower
     *            <C> target type
     * @param upper
     *            <C> target type
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> open(C lower, C upper) {
        return new Range<>(Boundary.openLowerBoundary(lower), Boundary.openUpperBoundary(upper));
    }
    
    /**
     * 返回按给定边界类型构造的区间范围
     *
     * @param lower
     *            <C> target type
     * @param upper
     *            <C> target type
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> range(C lower, Boundary.BoundType lowerType, C upper,
            Boundary.BoundType uppertype) {
        return new Range<>(Boundary.lowerBoundary(lower, lowerType), Boundary.upperBoundary(upper,uppertype));
    }

    /**
     * 返回包括边界值的closed区间范围
     *
     * @param lower
     *            <C> target type
     * @param upper
     *            <C> target type
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> closed(C lower, C upper) {
        return new Range<>(Boundary.closeLowerBoundary(lower), Boundary.closeUpperBoundary(upper));
    }

    /**
     * 返回包括lower值并且不包括upper值的左闭右开区间范围
     *
     * @param lower
     *            <C> target type
     * @param upper
     *            <C> target type
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> closedOpen(C lower, C upper) {
        return new Range<>(Boundary.closeLowerBoundary(lower), Boundary.openUpperBoundary(upper));
    }

    /**
     * 返回包括upper值并且不包括lower值的左开右闭区间范围
     *
     * @param lower
     *            <C> target type
     * @param upper
     *            <C> target type
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> openClosed(C lower, C upper) {
        return new Range<>(Boundary.openLowerBoundary(lower), Boundary.closeUpperBoundary(upper));
    }

    /**
     * 返回比给定值小的全部区间
     *
     * @param endpoint
     *            <C> target type
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> lessThan(C endpoint) {
        return new Range<>(Boundary.infiniteSmall(), Boundary.openUpperBoundary(endpoint));
    }

    /**
     * 返回比给定值小(包含值本身)的全部区间
     *
     * @param endpoint
     *            <C> target type
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> atMost(C endpoint) {
        return new Range<>(Boundary.infiniteSmall(), Boundary.closeUpperBoundary(endpoint));
    }
    
    /**
     * 返回以给定值和边界类型为上边界的全部区间
     *
     * @param endpoint
     *            <C> target type
     * @param boundType
     *            上边界类型
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> upTo(C endpoint,Boundary.BoundType boundType) {
        return new Range<>(Boundary.infiniteSmall(), Boundary.upperBoundary(endpoint,boundType));
    }

    /**
     * 返回大于给定值(不包含值本身)的全部区间
     *
     * @param endpoint
     *            <C> target type
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> greaterThan(C endpoint) {
        return new Range<>(Boundary.openLowerBoundary(endpoint), Boundary.infiniteGreater());
    }

    /**
     * 返回大于给定值(包含值本身)的全部区间
     *
     * @param endpoint
     *            <C> target type
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> atLeast(C endpoint) {
        return new Range<>(Boundary.closeLowerBoundary(endpoint), Boundary.infiniteGreater());
    }
    
    /**
     * 返回以给定值和边界类型为下边界的全部区间
     *
     * @param endpoint
     *            <C> target type
     * @param boundType
     *            下边界类型
     * @return range <C>
     * @param <C>
     *            target type
     */
    public static <C extends Comparable<C>> Range<C> downTo(C endpoint, Boundary.BoundType boundType){
        return new Range<>(Boundary.lowerBoundary(endpoint,boundType), Boundary.infiniteGreater());
    }

    /**
     * 返回全部区间
     *
     * @param <C>
     *            target type
     * @return range <C>
     */
    public static <C extends Comparable<C>> Range<C> all() {
        return new Range<C>(Boundary.infiniteSmall(), Boundary.infiniteGreater());
    }

    /**
     * 返回仅包含给定值的区间
     *
     * @param value value
     * @param <C>
     *            target type
     * @return range <C>
     */
    public static <C extends Comparable<C>> Range<C> singleton(C value) {
        // Both ends are closed at the same value.
        return new Range<C>(Boundary.closeLowerBoundary(value), Boundary.closeUpperBoundary(value));
    }

    /**
     * 返回包含所有给定值的最小闭区间
     *
     * @param values
     *            <C> 迭代器数据
     * @param <C>
     *            target type
     * @return range <C>
     */
    public static <C extends Comparable<C>> Range<C> encloseAll(Iterable<C> values) {
        Objects.requireNonNull(values);
        Iterator<C> iterator = values.iterator();
        // An empty iterable has no smallest enclosing range, so it is rejected.
        if (!iterator.hasNext()) {
            throw new IllegalArgumentException();
        }

        C min = null;
        C max = null;

        while (iterator.hasNext()) {
            C value = iterator.next();
            // Null elements are rejected, since compareTo is called on each one.
            Objects.requireNonNull(value);
            if (min == null) {
                min = value;
            }
            if (max == null) {
                max = value;
            }

            // The first element seeds both min and max. For example, 3, 1, 2 give min 1 and max 3,
            // so the result is [1..3], closed at both ends. An equal value replaces the stored
            // one, so the last of several equal elements is kept.
            min = (value.compareTo(min) <= 0) ? value : min;
            max = (value.compareTo(max) >= 0) ? value : max;
        }

        return new Range<>(Boundary.closeLowerBoundary(min), Boundary.closeUpperBoundary(max));
    }

    /**
     * 判断是否存在lower端值
     *
     * @return 是否存在lower端值
     */
    public boolean hasLowerBound() {
        // This is a reference comparison with the shared marker, the same check the constructor
        // uses.
        return lowerBound != Boundary.<C>infiniteSmall();
    }

    /**
     * 返回lower的端值
     *
     * @return lower的端值
     */
    public C lowerEndpoint() {
        return lowerBound.getEndpoint();
    }

    /**
     * 返回lower的边界类型
     *
     * @return lower的边界类型
     */
    public Boundary.BoundType lowerBoundType() {
        return lowerBound.getBoundType();
    }

    /**
     * 判断是否存在upper端值
     *
     * @return 是否存在upper端值
     */
    public boolean hasUpperBound() {
        return upperBound != Boundary.<C>infiniteGreater();
    }

    /**
     * 返回upper的端值
     *
     * @return upper的端值
     */
    public C upperEndpoint() {
        return upperBound.getEndpoint();
    }

    /**
     * 返回upper的边界类型
     *
     * @return upper的边界类型
     */
    public Boundary.BoundType upperBoundType() {
        return upperBound.getBoundType();
    }

    /**
     * 判断是否为空区间
     *
     * @return 是否为空区间
     */
    public boolean isEmpty() {
        return lowerBound.equals(upperBound);
    }

    /**
     * 判断给定的值是否在本区间内
     *
     * @param value value
     * @return 给定的值是否在本区间内
     */
    public boolean contains(C value) {
        Objects.requireNonNull(value);

        return lowerBound.isLessThan(value) && !upperBound.isLessThan(value);
    }

    /**
     * 判断给定的区间是否包含在本区间内
     *
     * @param other
     *            给定的区间
     * @return true/false
     */
    public boolean encloses(Range<C> other) {
        // This is true when other's lower bound is not below this one's and other's upper bound is
        // not above this one's, in Boundary order.
        return lowerBound.compareTo(other.lowerBound) <= 0 && upperBound.compareTo(other.upperBound) >= 0;
    }

    /**
     * 判断两个区间是否正确连接
     *
     * @param other
     *            待判断的区间
     * @return true/false
     */
    public boolean isConnected(Range<C> other) {
        // Two ranges connect when each lower bound is at or below the other range's upper bound.
        return lowerBound.compareTo(other.upperBound) <= 0 && other.lowerBound.compareTo(upperBound) <= 0;
    }

    /**
     * 判断是否包含某区间的所有值
     *
     * @param values values
     * @return true/false
     */
    public boolean containsAll(Iterable<? extends C> values) {
        Iterator<? extends C> iterator = values.iterator();
        if (!iterator.hasNext()) {
            return true;
        }

        for (C value : values) {
            if (!contains(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 区间的交
     *
     * @param other other
     * @return other
     */
    public Range<C> intersection(Range<C> other) {
        // If one range lies inside the other, the inner instance itself is returned. Otherwise the
        // larger lower bound is paired with the smaller upper bound. When the ranges do not
        // connect, that pair has lower above upper, and the constructor throws
        // IllegalArgumentException.
        RangeCompare<C> rangeCompare = new RangeCompare<>(this, other);

        if (rangeCompare.isEnclosed()) {
            return this;
        } else if (rangeCompare.isEnclosing()) {
            return other;
        } else {
            return new Range<>(rangeCompare.getNarrowLower(), rangeCompare.getNarrowUpper());
        }
    }

    /**
     * 区间的并
     *
     * @param other other
     * @return other
     */
    public Range<C> span(Range<C> other) {
        // This takes the smaller lower bound and the larger upper bound. For disjoint ranges the
        // result also covers the gap between them, so [1..2] and [5..6] give [1..6].
        RangeCompare<C> rangeCompare = new RangeCompare<>(this, other);

        if (rangeCompare.isEnclosing()) {
            return this;
        } else if (rangeCompare.isEnclosed()) {
            return other;
        } else {
            return new Range<>(rangeCompare.getExpandLower(), rangeCompare.getExpandUpper());
        }

    }

    /**
     *
     * （非 Javadoc）
     *
     * @param object object
     * @return true/false
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object object) {
        if (object instanceof Range) {
            Range<?> other = (Range<?>) object;
            // Equality and the hash both rest only on the two bounds, which keeps them consistent.
            return lowerBound.equals(other.lowerBound) && upperBound.equals(other.upperBound);
        }

        return false;
    }

    /**
     *
     * （非 Javadoc）
     *
     * @return hashcode
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {

        return lowerBound.hashCode() * 31 + upperBound.hashCode();
    }

    /**
     *
     * （非 Javadoc）
     *
     * @return 表示字符串
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // The output is the lower bound's text, then "..", then the upper bound's text. Each
        // Boundary writes its own side.
        final StringBuilder sb = new StringBuilder();
        lowerBound.describeAsLowerBound(sb);
        sb.append("..");
        upperBound.describeAsUpperBound(sb);
        return sb.toString();
    }

    /**
     * Compares the two ranges bound by bound, once. lowerCmp <= 0 means first's lower bound is at
     * or below second's. upperCmp >= 0 means first's upper bound is at or above second's.
     */
    private final static class RangeCompare<C extends Comparable<C>> {
        final Range<C> first;
        final Range<C> second;

        final int      lowerCmp;
        final int      upperCmp;

        RangeCompare(Range<C> first, Range<C> second) {
            this.first = first;
            this.second = second;

            this.lowerCmp = first.lowerBound.compareTo(second.lowerBound);
            this.upperCmp = first.upperBound.compareTo(second.upperBound);
        }

        boolean isEnclosed() {
            // True when first lies inside second.
            return lowerCmp >= 0 && upperCmp <= 0;
        }

        boolean isEnclosing() {
            // True when first covers second. With equal bounds, both this and isEnclosed hold.
            return lowerCmp <= 0 && upperCmp >= 0;
        }

        /**
         * 并集左边界
         *
         * @return 并集左边界
         */
        Boundary<C> getExpandLower() {
            // The wider lower bound, which is the smaller of the two.
            return (lowerCmp <= 0) ? first.lowerBound : second.lowerBound;
        }

        /**
         * 并集右边界
         *
         * @return 并集右边界
         */
        Boundary<C> getExpandUpper() {
            return (upperCmp >= 0) ? first.upperBound : second.upperBound;
        }

        /**
         * 交集左边界
         *
         * @return 交集左边界
         */
        Boundary<C> getNarrowLower() {
            // The narrower lower bound, which is the larger of the two. With equal bounds,
            // second's is used.
            return (lowerCmp <= 0) ? second.lowerBound : first.lowerBound;
        }

        /**
         * 交集右边界
         *
         * @return 交集右边界
         */
        Boundary<C> getNarrowUpper() {
            return (upperCmp >= 0) ? second.upperBound : first.upperBound;
        }
    }
}
