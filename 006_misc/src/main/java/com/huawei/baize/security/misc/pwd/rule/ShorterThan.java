/*
 * Passes when the content has at most size characters, and otherwise reports the shorter-than
 * failure type.
 */
package com.huawei.baize.security.misc.pwd.rule;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;

/**
 * 不大于多少个字符
 *
 **/
public class ShorterThan implements ICheckRule {
    private final int size;

    /**
     * Instantiates a new Shorter than.
     *
     * @param size the size
     */
    public ShorterThan(int size) {
        this.size = size;
    }

    @Override
    public boolean isSatisfiedOn(Character[] content) {
        // Inclusive: with size 64, a 64-character content passes and a 65-character one fails.
        return content.length <= this.size;
    }

    @Override
    public CheckRuleEnum getNotMatchType() {
        return CheckRuleEnum.SHORTER_THAN_NOT_MATCH;
    }
}
