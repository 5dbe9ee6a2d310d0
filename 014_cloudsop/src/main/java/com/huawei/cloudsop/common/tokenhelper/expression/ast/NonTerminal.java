/*
 * An abstract expression node holding a left and a right boolean operand. Both start null until
 * set, and the setters allow replacing either side later.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.ast;

/**
 * 抽象非终结类型，持有左右子表达式
 */
public abstract class NonTerminal extends ProjectExpression {
    protected BooleanExpression left;

    protected BooleanExpression right;

    public BooleanExpression getLeft() {
        return left;
    }

    public void setLeft(BooleanExpression left) {
        this.left = left;
    }

    public BooleanExpression getRight() {
        return right;
    }

    public void setRight(BooleanExpression right) {
        this.right = right;
    }
}
