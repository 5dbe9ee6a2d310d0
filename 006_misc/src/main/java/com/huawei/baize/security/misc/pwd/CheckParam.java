/*
 * Holds the settings for one custom password-strength check: length bounds, complexity level, a
 * whitelist of special characters, a repeat limit and an optional custom rule. Instances are built
 * through the nested builder, and any setting the caller never sets stays null. PwdStrengthChecker
 * passes the finished object to a rule helper, which reads it only through the getters.
 */
package com.huawei.baize.security.misc.pwd;

import com.huawei.baize.security.misc.pwd.base.PwdComplexityEnum;
import com.huawei.baize.security.misc.pwd.rule.AbstractCustomCheckRule;

import java.util.List;

/**
 * 自定义密码复杂度校验
 *
 */
public final class CheckParam {
    /**
     * 密码长度大于 n
     */
    private Integer longerThan;

    /**
     * 密码长度小于 n
     */
    private Integer shorterThan;

    /**
     * 密码复杂度规则：低、中、高
     */
    private PwdComplexityEnum complexityEnum;

    /**
     * 白名单特殊字符集
     */
    private List<Character> specialCharsWhiteList;

    /**
     * 不允许重复 n 个字符
     */
    private Integer notAllowedRepeatSize;

    /**
     * 自定义校验规则
     */
    private AbstractCustomCheckRule customCheckRule;

    /**
     * The private no-argument constructor is never the only way in, because the public
     * all-arguments constructor below still allows direct creation.
     */
    private CheckParam() {
    }

    /**
     * Each call returns a new builder, so settings from one build never carry over into the next.
     */
    public static CheckParamBuilder builder() {
        return new CheckParamBuilder();
    }

    public Integer getLongerThan() {
        return longerThan;
    }

    public Integer getShorterThan() {
        return shorterThan;
    }

    public PwdComplexityEnum getComplexityEnum() {
        return complexityEnum;
    }

    /**
     * Returns the same list reference the caller gave the builder, because neither the builder nor
     * the constructor copies it; later edits to that list show through here.
     */
    public List<Character> getSpecialCharsWhiteList() {
        return specialCharsWhiteList;
    }

    public Integer getNotAllowedRepeatSize() {
        return notAllowedRepeatSize;
    }

    public AbstractCustomCheckRule getCustomCheckRule() {
        return customCheckRule;
    }

    /**
     * Arguments are positional, and two Integer pairs sit side by side, so swapping longerThan and
     * shorterThan here or at the builder's call still compiles.
     */
    public CheckParam(Integer longerThan, Integer shorterThan, PwdComplexityEnum complexityEnum, List<Character> specialCharsWhiteList, Integer notAllowedRepeatSize, AbstractCustomCheckRule customCheckRule) {
        this.longerThan = longerThan;
        this.shorterThan = shorterThan;
        this.complexityEnum = complexityEnum;
        this.specialCharsWhiteList = specialCharsWhiteList;
        this.notAllowedRepeatSize = notAllowedRepeatSize;
        this.customCheckRule = customCheckRule;
    }

    /**
     * Setting the same field twice keeps the last value, and build may be called repeatedly, with
     * each result sharing the list and rule references held at that moment.
     */
    public static class CheckParamBuilder {
        private Integer longerThan;
        private Integer shorterThan;
        private PwdComplexityEnum complexityEnum;
        private List<Character> specialCharsWhiteList;
        private Integer notAllowedRepeatSize;
        private AbstractCustomCheckRule customCheckRule;

        /**
         * Package-private, so code outside this package must obtain a builder through
         * CheckParam.builder().
         */
        CheckParamBuilder() {
        }

        public CheckParamBuilder longerThan(Integer longerThan) {
            this.longerThan = longerThan;
            return this;
        }

        public CheckParamBuilder shorterThan(Integer shorterThan) {
            this.shorterThan = shorterThan;
            return this;
        }

        public CheckParamBuilder complexityEnum(PwdComplexityEnum complexityEnum) {
            this.complexityEnum = complexityEnum;
            return this;
        }

        public CheckParamBuilder specialCharsWhiteList(List<Character> specialCharsWhiteList) {
            this.specialCharsWhiteList = specialCharsWhiteList;
            return this;
        }

        public CheckParamBuilder notAllowedRepeatSize(Integer notAllowedRepeatSize) {
            this.notAllowedRepeatSize = notAllowedRepeatSize;
            return this;
        }

        public CheckParamBuilder customCheckRule(AbstractCustomCheckRule customCheckRule) {
            this.customCheckRule = customCheckRule;
            return this;
        }

        public CheckParam build() {
            return new CheckParam(this.longerThan, this.shorterThan, this.complexityEnum, this.specialCharsWhiteList, this.notAllowedRepeatSize, this.customCheckRule);
        }

        /**
         * Prints every setting, including the whitelist contents and the custom rule's own
         * toString, which helps when logging which settings were used.
         */
        public String toString() {
            return "CheckParam.CheckParamBuilder(longerThan=" + this.longerThan + ", shorterThan=" + this.shorterThan + ", complexityEnum=" + this.complexityEnum + ", specialCharsWhiteList=" + this.specialCharsWhiteList + ", notAllowedRepeatSize=" + this.notAllowedRepeatSize + ", customCheckRule=" + this.customCheckRule + ")";
        }
    }
}
