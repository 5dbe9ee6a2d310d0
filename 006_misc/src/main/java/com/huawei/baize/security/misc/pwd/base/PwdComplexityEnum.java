/*
 * Maps each complexity level to a number: 2, 3 and 4.
 */
package com.huawei.baize.security.misc.pwd.base;

public enum PwdComplexityEnum {
    /**
     * 密码复杂度
     */
    LOW(2),
    MIDDLE(3),
    HIGH(4);

    int complexity;

    PwdComplexityEnum(int complexity) {
        this.complexity = complexity;
    }

    public int getComplexity() {
        return complexity;
    }
}
