/*
 * Immutable interval on the real line whose two ends may each be included or excluded, built only
 * with min strictly below max. The static overlap and merge helpers first order the two intervals
 * by min through sort, then compare the first one's max with the second one's min. Merge takes the
 * outer ends and keeps an end closed if any input with that same end value was closed.
 */
package com.huawei.baize.base.math;

import com.huawei.baize.base.common.Conditions;

import java.math.BigDecimal;

import lombok.EqualsAndHashCode;

/**
 * 区间类，表示数轴上的一段数据
 *
 */
@EqualsAndHashCode
public final class Section {
    private final double min;

    private final double max;

    /**
     * True when min itself belongs to the interval, that is, a closed left end.
     */
    private final boolean left;

    /**
     * True when max itself belongs to the interval, that is, a closed right end.
     */
    private final boolean right;

    Section(double min, boolean left, double max, boolean right) {
        // Equal ends are rejected, so a single point cannot be built, even as a closed interval.
        Conditions.requireArgument(min < max, "{} must be less than {}", min, max);
        this.min = min;
        this.max = max;
        this.left = left;
        this.right = right;
    }


    /**
     * 判断区间是否重叠
     *
     * @param section1 区间1
     * @param section2 区间2
     * @return 是否重叠
     */
    static boolean isOverlap(Section section1, Section section2) {
        Section[] secs = sort(section1, section2);
        // 右边大于左边：0_1____[2_3___
        // 右边等于左边：(1-2]+[2-3)
        return secs[0].max > secs[1].min
                || secs[0].max == secs[1].min && (secs[0].right || secs[1].left);
    }

    /**
     * A value is inside when it passes both borders: strictly between the ends, or equal to an end
     * that is closed. Example: for (1,2], 2 is inside and 1 is not.
     */
    boolean isBetween(double val) {
        boolean inRightBorder = val < max || right && val == max;
        boolean inLeftBorder = val > min || left && val == min;
        return inRightBorder && inLeftBorder;
    }

    /**
     * 合并区间，不区分区间的先后顺序
     *
     * @param section1 区间1
     * @param section2 区间2
     * @return 合并后的区间
     */
    static Section merge(Section section1, Section section2) {
        // Callers are expected to check isOverlap first; given disjoint inputs the result spans
        // the gap between them.
        Section[] secs = sort(section1, section2);

        // 最小值
        double mergeMin = Math.min(secs[0].min, secs[1].min);

        // 最大值
        double mergeMax = Math.max(secs[0].max, secs[1].max);

        // 因为double类型存在精度问题，为了BigDecimal方式比较；端点相同时，任一区间包含该端点则合并后也包含
        boolean mergeLeft = BigDecimal.valueOf(mergeMin).compareTo(BigDecimal.valueOf(secs[0].min)) == 0 && secs[0].left
                || BigDecimal.valueOf(mergeMin).compareTo(BigDecimal.valueOf(secs[1].min)) == 0 && secs[1].left;
        boolean mergeRight =
                BigDecimal.valueOf(mergeMax).compareTo(BigDecimal.valueOf(secs[0].max)) == 0 && secs[0].right
                        || BigDecimal.valueOf(mergeMax).compareTo(BigDecimal.valueOf(secs[1].max)) == 0 && secs[1].right;

        // Example: [1,3) merged with (2,3] takes min 1 from the first, which is closed, and max 3,
        // shared by both and closed because the second includes it, giving [1,3].
        return new Section(mergeMin, mergeLeft, mergeMax, mergeRight);
    }


    // 排序
    private static Section[] sort(Section section1, Section section2) {
        // With equal mins either order works for isOverlap, because the first interval's max is
        // then always above the second's min.
        return section1.min < section2.min ? new Section[] {section1, section2}
                : new Section[] {section2, section1};
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public boolean isLeft() {
        return left;
    }

    public boolean isRight() {
        return right;
    }
}
