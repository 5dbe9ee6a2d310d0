/*
 * Chains parameter checks on one object: each check runs only while all earlier ones have passed,
 * so the first failure sticks and later checks are skipped. Run the checks, then read isOk and
 * getMsg; msg stays null while every check passes.
 */
package com.huawei.talc.impl;

import org.apache.commons.lang3.StringUtils;

/**
 * 封装参数校验函数
 *
 */
public class ParamChecker {
    private static final String PARAM_IS_ILLEGAL = "param is illegal";

    /**
     * Starts true, and once false it never becomes true again, so each instance serves one chain
     * only.
     */
    private boolean ok = true;
    private String msg;

    /**
     * 空值检测
     *
     * @param item 值
     * @return ParamChecker对象
     */
    public ParamChecker notEmpty(final String item) {
        if (this.ok) {
            this.ok = !StringUtils.isEmpty(item);
            if (!this.ok) {
                this.msg = PARAM_IS_ILLEGAL;
            }
        }
        return this;
    }

    /**
     * 正则表达式检测
     *
     * @param item 参数值
     * @param regex 正则表达式
     * @return ParamChecker对象
     */
    public ParamChecker regexCheck(final String item, final String regex) {
        // Item and regex are checked for emptiness first, so matches is reached only with non-null
        // values; a null trace ID fails without a NullPointerException.
        notEmpty(item);
        notEmpty(regex);
        if (this.ok) {
            this.ok = item.matches(regex);
            if (!this.ok) {
                this.msg = PARAM_IS_ILLEGAL;
            }
        }
        return this;
    }

    /**
     * 是否校验通过
     *
     * @return 是否通过
     */
    public boolean isOk() {
        return this.ok;
    }

    /**
     * 返回校验结果信息
     *
     * @return 校验信息
     */
    public String getMsg() {
        return this.msg;
    }
}
