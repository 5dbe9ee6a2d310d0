/*
 * Passes when any character of the content is accepted by the special-character predicate, which
 * is given the whitelist as int char codes; the default whitelist is the built-in punctuation set
 * plus space.
 */
package com.huawei.baize.security.misc.pwd.rule;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;
import com.huawei.baize.security.misc.pwd.predicate.IsSpecialChar;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * 包含特殊字符
 *
 **/
public class ContainsSpecialChars implements ICheckRule {
    private final List<Character> inputCharWhiteList;

    public ContainsSpecialChars() {
        inputCharWhiteList = "`~!@#$%^&*()-_=+\\|[{}];:'\",<.>/? ".chars().mapToObj(item -> (char) item)
                .collect(Collectors.toList());
    }

    /**
     * The list is kept as given; a null list makes isSatisfiedOn throw when it streams it.
     */
    public ContainsSpecialChars(List<Character> inputCharWhiteList) {
        this.inputCharWhiteList = inputCharWhiteList;
    }

    @Override
    public boolean isSatisfiedOn(Character[] content) {
        // Rebuilt on every call, so later changes to the kept list take effect.
        List<Integer> asciiWhiteList = inputCharWhiteList.stream().map(item -> (int) item.charValue())
                .collect(Collectors.toList());
        return Stream.of(content).flatMapToInt(IntStream::of).anyMatch(new IsSpecialChar(asciiWhiteList));
    }

    @Override
    public CheckRuleEnum getNotMatchType() {
        return CheckRuleEnum.SPECIAL_CHAR_NOT_MATCH;
    }
}
