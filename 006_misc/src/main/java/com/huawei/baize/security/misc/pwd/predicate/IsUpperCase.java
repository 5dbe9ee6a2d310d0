/*
 * Accepts code points 65 through 90 inclusive, which are the characters 'A' to 'Z'.
 */
package com.huawei.baize.security.misc.pwd.predicate;

import com.huawei.baize.security.misc.pwd.base.Constants;

import java.util.function.IntPredicate;

public class IsUpperCase implements IntPredicate {
    @Override
    public boolean test(int asciiValue) {
        return asciiValue >= Constants.MIN_UPPER_CASE_ASCII && asciiValue <= Constants.MAX_UPPER_CASE_ASCII;
    }
}
