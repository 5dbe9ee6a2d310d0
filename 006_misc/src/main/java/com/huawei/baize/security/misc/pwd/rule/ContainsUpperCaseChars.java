/*
 * Passes when any character satisfies the upper-case predicate; otherwise reports the upper-case
 * failure type.
 */
package com.huawei.baize.security.misc.pwd.rule;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;
import com.huawei.baize.security.misc.pwd.predicate.IsUpperCase;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * 包含大写字母
 *
 **/
public class ContainsUpperCaseChars implements ICheckRule {
    @Override
    public boolean isSatisfiedOn(Character[] content) {
        // Each Character is unboxed to its int char code; empty content gives false, and a null
        // element throws.
        return Stream.of(content).flatMapToInt(IntStream::of).anyMatch(new IsUpperCase());
    }

    @Override
    public CheckRuleEnum getNotMatchType() {
        return CheckRuleEnum.UPPER_CASE_NOT_MATCH;
    }
}
