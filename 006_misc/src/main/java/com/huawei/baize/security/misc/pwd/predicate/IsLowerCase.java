/*
 * Accepts code points 97 through 122 inclusive, which are the characters 'a' to 'z'.
 */
package com.huawei.baize.security.misc.pwd.predicate;

import com.huawei.baize.security.misc.pwd.base.Constants;

import java.util.function.IntPredicate;

public class IsLowerCase implements IntPredicate {
    @Override
    public boolean test(int asciiValue) {
        return asciiValue >= Constants.MIN_LOWER_CASE_ASCII && asciiValue <= Constants.MAX_LOWER_CASE_ASCII;
    }
}
