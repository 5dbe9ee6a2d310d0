package com.huawei.baize.security.misc.pwd.rule;

import com.huawei.baize.security.misc.pwd.base.CheckRuleEnum;

/**
 * 校验接口
 *
 **/
public interface ICheckRule {
    /**
     * 校验是否满足
     *
     * @param content 校验内容
     * @return boolean
     */
    boolean isSatisfiedOn(Character[] content);

    /**
     * 不匹配的类型
     *
     * @return CheckRuleEnum
     */
    CheckRuleEnum getNotMatchType();
}
