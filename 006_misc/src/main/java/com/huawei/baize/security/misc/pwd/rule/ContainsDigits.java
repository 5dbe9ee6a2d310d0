/*
 * Passes when any character satisfies the digit predicate; otherwise reports the digit failure
 * type.
 */
package com.huawei.baize.security.misc.pwd.rule;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;
import com.huawei.baize.security.misc.pwd.predicate.IsDigit;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * 包含数字
 *
 **/
public class ContainsDigits implements ICheckRule {
    @Override
    public boolean isSatisfiedOn(Character[] content) {
        // Each Character is unboxed to its int char code; empty content gives false, and a null
        // element throws.
        return Stream.of(content).flatMapToInt(IntStream::of).anyMatch(new IsDigit());
    }

    @Override
    public CheckRuleEnum getNotMatchType() {
        return CheckRuleEnum.DIGIT_NOT_MATCH;
    }
}
