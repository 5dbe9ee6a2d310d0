/*
 * Accepts code points 48 through 57 inclusive, which are the characters '0' to '9'.
 */
package com.huawei.baize.security.misc.pwd.predicate;

import com.huawei.baize.security.misc.pwd.base.Constants;

import java.util.function.IntPredicate;

public class IsDigit implements IntPredicate {
    @Override
    public boolean test(int asciiValue) {
        return asciiValue >= Constants.ZERO_ASCII && asciiValue <= Constants.NINE_ASCII;
    }
}
