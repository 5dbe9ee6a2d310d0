/*
 * Rejects content in which any single character occurs repeatSize times or more anywhere in it,
 * counting all occurrences, not only adjacent ones.
 */
package com.huawei.baize.security.misc.pwd.rule;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * 是否包含重复字符
 *
 **/
public class ContainsNoRepeatChars implements ICheckRule {
    private final int repeatSize;

    /**
     * Instantiates a new Contains no repeat chars.
     *
     * @param repeatSize the repeat size
     */
    public ContainsNoRepeatChars(int repeatSize) {
        this.repeatSize = repeatSize;
    }

    @Override
    public boolean isSatisfiedOn(Character[] content) {
        // 用map记录字符和其重复的次数
        Map<Character, Integer> map = new HashMap<>();
        for (char ch : content) {
            if (map.containsKey(ch)) {
                map.put(ch, map.get(ch) + 1);
            } else {
                map.put(ch, 1);
            }

            // 重复的次数达到了不允许的值，就不通过
            if (map.get(ch) >= this.repeatSize) {
                return false;
            }
        }

        return true;
    }

    @Override
    public CheckRuleEnum getNotMatchType() {
        return CheckRuleEnum.REPEAT_NOT_MATCH;
    }
}
