/*
 * Picks from a list the elements whose extracted BigDecimal value lies within a fixed error range
 * on one side of a target, then finds the value closest to the target among them. The postive flag
 * chooses the side and is read by both getlist and getMin on every call, so set it before calling
 * them; getMin takes its candidates from getlist.
 */
package com.huawei.baize.base.math;

import com.huawei.baize.base.common.Conditions;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ApproximateSets {

    private final BigDecimal errorRange;
    private boolean postive;
    /**
     * compareTo ignores scale, so the scale of 0.0 does not affect the comparisons against it.
     */
    private static final BigDecimal BIGDECIMAL_ZERO = BigDecimal.valueOf(0.0);

    /**
     * 求逼近集合.
     * @param errRange 误差范围
     */
    public ApproximateSets(double errRange) {
        this.errorRange = BigDecimal.valueOf(errRange);
    }

    /**
     * get min.
     * @param list list
     * @param target target
     * @param get get
     * @param <T> type
     * @return min
     */
    public <T> BigDecimal getMin(List<T> list, double target,
                                 Function<T, BigDecimal> get) {
        // At least one element must fall in range, otherwise res.get(0) throws
        // IndexOutOfBoundsException.
        List<T> res = getlist(list, target, get);
        BigDecimal tar = BigDecimal.valueOf(target);
        BigDecimal resnum = get.apply(res.get(0));
        for (int i = 1; i < res.size(); i++) {
            BigDecimal reserr = resnum.subtract(tar);
            BigDecimal curnum = get.apply(res.get(i));
            BigDecimal curerr = curnum.subtract(tar);
            // Without postive the smallest difference wins, which is the value nearest above the
            // target; with it the largest non-positive difference wins, which is the nearest
            // below.
            if (!postive) {
                if (curerr.compareTo(reserr) < 0) {
                    resnum = get.apply(res.get(i));
                }
            } else {
                if (curerr.compareTo(reserr) > 0) {
                    resnum = get.apply(res.get(i));
                }
            }
        }
        return resnum;
    }


    /**
     * get list.
     * @param list list
     * @param target target
     * @param get get
     * @param <T> type
     * @return list
     */
    public <T> List<T> getlist(List<T> list, double target,
                               Function<T, BigDecimal> get) {
        Conditions.requireArgument(!list.isEmpty());
        BigDecimal tar = BigDecimal.valueOf(target);
        return list.stream().filter(
                (item) -> {
                    BigDecimal val = get.apply(item);
                    BigDecimal err = val.subtract(tar);
                    if (!postive) {
                        // With target 10 and range 2 and postive unset, 11 and 12 pass while 9 and
                        // 13 fail; with postive set, values from 8 to 10 pass.
                        return err.compareTo(BIGDECIMAL_ZERO) >= 0
                                && errorRange.compareTo(err) >= 0;
                    } else {
                        return BIGDECIMAL_ZERO.compareTo(err) >= 0
                                && errorRange.compareTo(err.abs()) >= 0;
                    }

                }).collect(Collectors.toList());
    }

    /**
     * if positve.
     * @param postive postive
     * @return this
     */
    public ApproximateSets postive(boolean postive) {
        this.postive = postive;
        return this;
    }


}
