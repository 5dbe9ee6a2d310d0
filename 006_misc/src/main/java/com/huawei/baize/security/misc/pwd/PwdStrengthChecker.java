/*
 * Serves as the single entry point for password-strength checks. Each boolean method builds a new
 * PwdStrengthCheckRuleHelper (default, by complexity level, or from a CheckParam) and asks it
 * about the password boxed as a Character[]. allSatisfied first applies the default helper and
 * only then walks a Condition's rules in deque order. The only state is the lazily created
 * instance, so calls do not affect one another.
 */
package com.huawei.baize.security.misc.pwd;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;
import com.huawei.baize.security.misc.pwd.base.PwdComplexityEnum;
import com.huawei.baize.security.misc.pwd.rule.ICheckRule;
import com.huawei.baize.security.misc.pwd.rule.PwdStrengthCheckRuleHelper;

import java.util.Deque;
import java.util.stream.IntStream;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 密码强度检测工具
 */
public final class PwdStrengthChecker {
    private static final Logger log = LoggerFactory.getLogger(PwdStrengthChecker.class);
    private static PwdStrengthChecker instance;

    private PwdStrengthChecker() {
    }

    /**
     * 密码强度工具单例
     *
     * @return 密码强度工具单例
     */
    public static synchronized PwdStrengthChecker getInstance() {
        // Runs under the class lock from the synchronized method, so concurrent first calls all
        // receive the same instance.
        if (null == instance) {
            instance = new PwdStrengthChecker();
        }
        return instance;
    }

    /**
     * 是否通过基线强制校验规则
     *
     * @param pwd 明文密码
     * @return true：通过，false：未通过
     */
    private boolean checkWithBaseRedLineRules(@NonNull char[] pwd) {
        PwdStrengthCheckRuleHelper checkRuleHelper = new PwdStrengthCheckRuleHelper();
        return checkRuleHelper.isSatisfiedOn(getPwdCharacters(pwd));
    }

    /**
     * 是否满足基线强制密码复杂度校验规则（8-64字符长度和低复杂度规则）
     *
     * @param pwd 明文密码
     * @return true：满足，false：不满足
     */
    public boolean isAcceptableByDefaultRules(@NonNull char[] pwd) {
        return this.checkWithBaseRedLineRules(pwd);
    }

    /**
     * 按指定的密码复杂度级别校验
     *
     * @param pwd             明文密码
     * @param complexityEnum  低、中、高密码复杂度级别
     * @return true：满足，false：不满足
     */
    public boolean isAcceptable(@NonNull char[] pwd, PwdComplexityEnum complexityEnum) {
        // Unlike pwd, complexityEnum carries no null check and is handed to the helper as given.
        PwdStrengthCheckRuleHelper checkRuleHelper = new PwdStrengthCheckRuleHelper(complexityEnum);
        return checkRuleHelper.isSatisfiedOn(getPwdCharacters(pwd));
    }

    /**
     * 密码复杂度校验，复杂度校验条件自定义
     *
     * @param pwd         明文密码
     * @param checkParam  校验条件
     * @return true：满足，false：不满足
     */
    public boolean isAcceptable(@NonNull char[] pwd, CheckParam checkParam) {
        PwdStrengthCheckRuleHelper checkRuleHelper = new PwdStrengthCheckRuleHelper(checkParam);
        return checkRuleHelper.isSatisfiedOn(getPwdCharacters(pwd));
    }

    /**
     * 组合自定义密码复杂度规则校验
     *
     * @param pwd        明文密码
     * @param condition  组合规则条件
     * @return 校验结果：按规则顺序返回首个不满足规则的类型，全部满足时返回 CHECK_PASSED
     */
    public CheckRuleEnum allSatisfied(@NonNull char[] pwd, @NonNull Condition condition) {
        // 是否通过基线强制校验规则
        boolean baseRules = checkWithBaseRedLineRules(pwd);
        // A baseline failure returns immediately, so no Condition rule runs and its result never
        // hides this one.
        if (!baseRules) {
            return CheckRuleEnum.SECURITY_REDLINE_NOT_MATCH;
        }
        Deque<ICheckRule> rules = condition.getRules();
        // The stream follows the deque from head to tail, and findFirst stops at the first failing
        // rule. With [ShorterThan, LongerThan, ContainsDigits] and a letters-only password of
        // valid length, two rules pass and ContainsDigits supplies the result. The Character[] is
        // rebuilt for each rule tested.
        return rules.stream()
                .filter(rule -> !rule.isSatisfiedOn(this.getPwdCharacters(pwd)))
                .findFirst()
                .map(ICheckRule::getNotMatchType)
                .orElse(CheckRuleEnum.CHECK_PASSED);
    }

    /**
     * 将char[]类型密码转换为 Character[]
     *
     * @param chars 明文密码
     * @return Character[]
     */
    private Character[] getPwdCharacters(char[] chars) {
        // Boxes each char in order, and an empty array yields an empty Character[].
        return IntStream.range(0, chars.length)
                .mapToObj(i -> chars[i])
                .toArray(Character[]::new);
    }
}
