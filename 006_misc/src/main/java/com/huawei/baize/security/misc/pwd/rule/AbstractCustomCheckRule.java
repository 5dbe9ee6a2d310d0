/*
 * Base for custom rules: passes any content by default and reports the custom-rule failure type,
 * so subclasses need to override only the check.
 */
package com.huawei.baize.security.misc.pwd.rule;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;

/**
 * 自定义检查抽象父类
 *
 **/
public abstract class AbstractCustomCheckRule implements ICheckRule {
    @Override
    public boolean isSatisfiedOn(Character[] content) {
        return true;
    }

    @Override
    public CheckRuleEnum getNotMatchType() {
        return CheckRuleEnum.CUSTOM_RULE_NOT_MATCH;
    }
}
