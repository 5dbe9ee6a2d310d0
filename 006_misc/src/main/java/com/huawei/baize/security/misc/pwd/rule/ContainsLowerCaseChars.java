/*
 * Passes when any character satisfies the lower-case predicate; otherwise reports the lower-case
 * failure type.
 */
package com.huawei.baize.security.misc.pwd.rule;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;
import com.huawei.baize.security.misc.pwd.predicate.IsLowerCase;

import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * 包含小写字母
 *
 **/
public class ContainsLowerCaseChars implements ICheckRule {
    @Override
    public boolean isSatisfiedOn(Character[] content) {
        // Each Character is unboxed to its int char code; empty content gives false, and a null
        // element throws.
        return Stream.of(content).flatMapToInt(IntStream::of).anyMatch(new IsLowerCase());
    }

    @Override
    public CheckRuleEnum getNotMatchType() {
        return CheckRuleEnum.LOWER_CASE_NOT_MATCH;
    }
}
