/*
 * Decides whether content meets a password policy made of two parts: a complexity score counted
 * from character-class rules, and hard rules for length, repeated characters and an optional
 * custom rule. Constructors fix the policy fields; only the CheckParam constructor fills defaults
 * for missing values and validates them. Each isSatisfiedOn call rebuilds both rule sets from the
 * fields through Condition, then requires every hard rule to pass and the score to reach the
 * level's required complexity.
 */
package com.huawei.baize.security.misc.pwd.rule;

import com.huawei.baize.security.misc.pwd.CheckParam;
import com.huawei.baize.security.misc.pwd.Condition;
import com.huawei.baize.security.misc.pwd.base.PwdComplexityEnum;
import com.huawei.baize.security.misc.pwd.base.PwdParamException;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 密码强度校验规则辅助类
 *
 **/
public class PwdStrengthCheckRuleHelper {
    private final Integer longerThan;
    private final Integer shorterThan;
    private final Integer repeatSize;
    private final PwdComplexityEnum complexityEnums;
    /**
     * Empty by default; the CheckParam constructor replaces it with the caller's list, which may
     * be null.
     */
    private List<Character> specialCharsWhiteList = new ArrayList<>();
    /**
     * Null unless supplied through CheckParam; when null, no custom rule is added.
     */
    private AbstractCustomCheckRule customCheckRule;

    /**
     * 构造函数
     */
    public PwdStrengthCheckRuleHelper() {
        // 默认最小长度8
        this.longerThan = 8;
        // 默认最大长度64
        this.shorterThan = 64;
        // 默认最低的密码复杂度要求
        this.complexityEnums = PwdComplexityEnum.LOW;

        // Non-null zero, so buildOtherCondition still sets a repeat size; this constructor does
        // not call validateCheckParams.
        this.repeatSize = 0;
    }

    /**
     * 构造函数
     *
     * @param complexityEnums 密码复杂度要求
     */
    public PwdStrengthCheckRuleHelper(PwdComplexityEnum complexityEnums) {
        this.complexityEnums = complexityEnums;

        // 默认最小长度8
        this.longerThan = 8;

        // 默认最大长度64
        this.shorterThan = 64;
        this.repeatSize = 0;
    }

    /**
     * 构造函数
     *
     * @param checkParam 密码配置参数
     */
    public PwdStrengthCheckRuleHelper(CheckParam checkParam) {
        // Missing length bounds and complexity fall back to 8, 64 and LOW, matching the other
        // constructors.
        if (Objects.isNull(checkParam.getLongerThan())) {
            this.longerThan = 8;
        } else {
            this.longerThan = checkParam.getLongerThan();
        }

        if (Objects.isNull(checkParam.getShorterThan())) {
            this.shorterThan = 64;
        } else {
            this.shorterThan = checkParam.getShorterThan();
        }

        if (Objects.isNull(checkParam.getComplexityEnum())) {
            this.complexityEnums = PwdComplexityEnum.LOW;
        } else {
            this.complexityEnums = checkParam.getComplexityEnum();
        }

        // 特殊字符白名单
        this.specialCharsWhiteList = checkParam.getSpecialCharsWhiteList();

        // 不允许重复字符的大小
        this.repeatSize = checkParam.getNotAllowedRepeatSize();

        if (null != checkParam.getCustomCheckRule()) {
            // 用户自定义校验
            this.customCheckRule = checkParam.getCustomCheckRule();
        }

        // 校验密码参数
        validateCheckParams();
    }

    private void validateCheckParams() {
        // Only a floor of 8 and a ceiling of 256 are enforced: longerThan 6 throws, and so does
        // shorterThan 300.
        if (this.longerThan < 8) {
            throw new PwdParamException("The content must contain at least 8 characters.");
        }
        if (this.shorterThan > 256) {
            throw new PwdParamException("The content length cannot exceed 256 characters.");
        }

        // Null or empty whitelists skip this check; every listed character must belong to the
        // built-in punctuation-and-space set.
        if (CollectionUtils.isNotEmpty(this.specialCharsWhiteList)) {
            for (Character specialCharsWhite : this.specialCharsWhiteList) {
                List<Character> characterWhitelist =
                        "`~!@#$%^&*()-_=+\\|[{}];:'\",<.>/? ".chars().mapToObj(item -> (char) item)
                                .collect(Collectors.toList());
                if (!characterWhitelist.contains(specialCharsWhite)) {
                    throw new PwdParamException("Some special characters are not in red line list as `~!@#$%^&*()-_=+\\|[{}];:'\",<.>/ ");
                }
            }
        }

        // A null repeatSize means no repeat rule; 0 or 1 throws, while 2 or more is accepted.
        if ((null != this.repeatSize) && this.repeatSize <= 1) {
            throw new PwdParamException("The value of repeatSize cannot be less than 2.");
        }
    }

    /**
     * 校验是否满足
     *
     * @param content 校验内容
     * @return 是否满足所有规则及复杂度要求
     */
    public boolean isSatisfiedOn(Character[] content) {
        // 存储密码规则的复杂度
        int complexity = 0;
        Condition complexCondition = buildComplexCondition();
        // 取出密码规则的复杂度列表
        Deque<ICheckRule> complexRules = complexCondition.getRules();
        for (ICheckRule rule : complexRules) {
            // Every complexity rule is evaluated; each one that passes adds one to the score.
            if (rule.isSatisfiedOn(content)) {
                complexity++;
            }
        }

        // 构造其他密码规则，如：最短长度、重复字符、自定义规则等
        Condition otherCondition = buildOtherCondition();
        Deque<ICheckRule> otherRules = otherCondition.getRules();
        // Example: if two complexity rules pass, the score is 2, so the content passes only when
        // the level requires at most 2 and every hard rule holds.
        return otherRules.stream().allMatch(rule -> rule.isSatisfiedOn(content)) && (complexity >= complexityEnums.getComplexity());
    }

    private Condition buildComplexCondition() {
        return new Condition().enableDigits()
                .enableLowerCases().enableUpperCases().setSpecialCharsWhiteList(this.specialCharsWhiteList);
    }

    private Condition buildOtherCondition() {
        Condition condition = new Condition().setLongerThan(this.longerThan)
                .setShorterThan(this.shorterThan);

        // 是否需要校验重复字符
        if (null != this.repeatSize) {
            condition.setNotAllowedRepeatSize(this.repeatSize);
        }

        if (null != this.customCheckRule) {
            condition.addCustomRule(this.customCheckRule);
        }

        return condition;
    }
}
