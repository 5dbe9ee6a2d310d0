/*
 * Base for leaf nodes of the boolean expression tree: it stores the token type name, prints it by
 * default and reports no category.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.ast;

import java.util.Locale;

/**
 * 抽象终结类型
 */
public abstract class Terminal extends ProjectExpression {
    protected String type;

    /**
     * 构造函数
     *
     * @param type
     *            参数
     */
    public Terminal(String type) {
        this.type = type;
    }

    /**
     * 重写toString方法
     *
     * @return 返回字符串
     */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "%s", type);
    }

    @Override
    public int expressionType() {
        // NONE is 0, so a leaf that keeps this default adds no bits when a parent ORs it in.
        return ExpressionType.NONE.getType();
    }
}
