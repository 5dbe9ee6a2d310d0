/*
 * Gives each expression category its own bit, so the categories a tree needs can be merged with
 * bitwise OR.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.ast;

/**
 * 表达式类型枚举
 */

public enum ExpressionType {

    NONE(0x00),

    /**
     * ALL equals IAM | OM | SIA, that is 0x01 | 0x02 | 0x04 = 0x07.
     */
    ALL(0x07),

    IAM(0x01),

    OM(0x02),

    SIA(0x04);

    private final int intType;

    ExpressionType(int type) {
        this.intType = type;
    }

    public int getType() {
        return this.intType;
    }
}
