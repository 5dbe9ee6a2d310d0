/*
 * Treats a code point as special only if the given Integer list contains it, compared after
 * autoboxing.
 */
package com.huawei.baize.security.misc.pwd.predicate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntPredicate;

public class IsSpecialChar implements IntPredicate {

    private List<Integer> asciiWhiteList = new ArrayList<>();

    public IsSpecialChar(List<Integer> asciiWhiteList) {
        this.asciiWhiteList = asciiWhiteList;
    }

    @Override
    public boolean test(int asciiValue) {
        return asciiWhiteList.contains(asciiValue);
    }

    /**
     * Keeps the empty default list, so test returns false for every input.
     */
    public IsSpecialChar() {
    }
}
