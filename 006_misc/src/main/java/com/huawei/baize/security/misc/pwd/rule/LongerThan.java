/*
 * Passes when the content has at least size characters, and otherwise reports the longer-than
 * failure type.
 */
package com.huawei.baize.security.misc.pwd.rule;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;

/**
 * 不小于多少个字符
 *
 **/
public class LongerThan implements ICheckRule {
    private final int size;

    /**
     * Instantiates a new Longer than.
     *
     * @param size the size
     */
    public LongerThan(int size) {
        this.size = size;
    }

    @Override
    public boolean isSatisfiedOn(Character[] content) {
        // Inclusive: with size 8, an 8-character content passes and a 7-character one fails.
        return content.length >= this.size;
    }

    @Override
    public CheckRuleEnum getNotMatchType() {
        return CheckRuleEnum.LONGER_THAN_NOT_MATCH;
    }
}
