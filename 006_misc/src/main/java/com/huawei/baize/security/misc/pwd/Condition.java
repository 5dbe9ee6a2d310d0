/*
 * Collects password rules in a deque whose head-to-tail order is the order
 * PwdStrengthChecker.allSatisfied tests them, reporting the first failure. Every setter returns
 * this so calls chain. Some setters push to the front with addFirst and others append, so the
 * final order depends on both the setter used and the call order. Nothing removes duplicates, so
 * calling enableDigits twice adds two digit rules.
 */
package com.huawei.baize.security.misc.pwd;

import com.huawei.baize.security.misc.pwd.base.Constants;
import com.huawei.baize.security.misc.pwd.rule.AbstractCustomCheckRule;
import com.huawei.baize.security.misc.pwd.rule.ContainsDigits;
import com.huawei.baize.security.misc.pwd.rule.ContainsLowerCaseChars;
import com.huawei.baize.security.misc.pwd.rule.ContainsNoRepeatChars;
import com.huawei.baize.security.misc.pwd.rule.ContainsSpecialChars;
import com.huawei.baize.security.misc.pwd.rule.ContainsUpperCaseChars;
import com.huawei.baize.security.misc.pwd.rule.ICheckRule;
import com.huawei.baize.security.misc.pwd.rule.LongerThan;
import com.huawei.baize.security.misc.pwd.rule.ShorterThan;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;

public class Condition {
    /**
     * 组合校验规则
     */
    private Deque<ICheckRule> rules = new LinkedList<>();

    /**
     * 密码长度大于 longerThan，默认 8 位，除屎要求特别简单的密码，否则不要去调整。
     * @param longerThan
     * @return
     */
    public Condition setLongerThan(Integer longerThan) {
        // A null value appends the default 8-character minimum at the tail, while an explicit
        // value goes to the head. For example, setShorterThan(null) then setLongerThan(10) yields
        // [LongerThan(10), ShorterThan(64)].
        if (Objects.isNull(longerThan)) {
            rules.addLast(new LongerThan(Constants.PWD_DEFAULT_MIN_SIZE));
        } else {
            rules.addFirst(new LongerThan(longerThan));
        }
        return this;
    }

    /**
     * 密码长度小于 shorterThan，默认 64 位，除屎要求特别复杂的密码，否则不要去调整。
     * @param shorterThan
     * @return
     */
    public Condition setShorterThan(Integer shorterThan) {
        // Both branches push to the front, and null falls back to the 64-character default, so a
        // later front-pushing setter still moves ahead of it.
        if (Objects.isNull(shorterThan)) {
            rules.addFirst(new ShorterThan(Constants.PWD_DEFAULT_MAX_SIZE));
        } else {
            rules.addFirst(new ShorterThan(shorterThan));
        }
        return this;
    }

    /**
     * 密码必须包含数字
     *
     * @return
     */
    public Condition enableDigits() {
        // Deque.add is the same as addLast, so each enable method appends after everything already
        // present.
        rules.add(new ContainsDigits());
        return this;
    }

    /**
     * 密码必须包含小写字母
     *
     * @return
     */
    public Condition enableLowerCases() {
        rules.add(new ContainsLowerCaseChars());
        return this;
    }

    /**
     * 密码必须包含大写字母
     *
     * @return
     */
    public Condition enableUpperCases() {
        rules.add(new ContainsUpperCaseChars());
        return this;
    }

    /**
     * 密码必须包含特殊字符
     *
     * @return
     */
    public Condition enableSpecialChars() {
        rules.add(new ContainsSpecialChars());
        return this;
    }

    /**
     * 仅白名单中的特殊字符生效
     *
     * @param specialCharsWhiteList
     * @return
     */
    public Condition setSpecialCharsWhiteList(List<Character> specialCharsWhiteList) {
        // A null or empty list falls back to the no-argument special-character rule instead of
        // building a rule with nothing to match.
        if (CollectionUtils.isEmpty(specialCharsWhiteList)) {
            return enableSpecialChars();
        }
        rules.add(new ContainsSpecialChars(specialCharsWhiteList));
        return this;
    }

    /**
     * 不允许重复相同的字符，repeatSize 生效
     *
     * @param repeatSize
     * @return
     */
    public Condition setNotAllowedRepeatSize(int repeatSize) {
        // Zero or a negative size adds no rule, and the call silently leaves the deque unchanged.
        if (repeatSize > 0) {
            rules.add(new ContainsNoRepeatChars(repeatSize));
        }
        return this;
    }

    /**
     * 添加自定义密码复杂度校验规则
     * @param customCheckRule
     * @return
     */
    public Condition addCustomRule(@NonNull AbstractCustomCheckRule customCheckRule) {
        // Lombok's @NonNull makes a null argument throw NullPointerException before anything is
        // added.
        rules.addLast(customCheckRule);
        return this;
    }

    /**
     * Returns the live deque, not a copy, so a caller's changes affect every later check.
     */
    public Deque<ICheckRule> getRules() {
        return rules;
    }

    /**
     * Replaces the whole deque, so rules added earlier are dropped and later setters add to the
     * new one.
     */
    public void setRules(Deque<ICheckRule> rules) {
        this.rules = rules;
    }
}
