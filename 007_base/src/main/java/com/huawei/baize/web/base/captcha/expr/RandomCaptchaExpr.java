/*
 * Carries a generated captcha question together with the text a user must enter to pass it; both
 * strings are fixed at construction and only read afterwards.
 */
package com.huawei.baize.web.base.captcha.expr;

/**
 * 随机验证码表达式及其答案, 例如 “1+1=?” 的答案为 “2”
 */
public final class RandomCaptchaExpr {
    /** 随机表达式 */
    private final String expression;

    /** 随机表达式的答案 */
    private final String answer;

    public RandomCaptchaExpr(String expression, String answer) {
        this.expression = expression;
        this.answer = answer;
    }

    public String getExpression() {
        return expression;
    }

    public String getAnswer() {
        return answer;
    }
}
