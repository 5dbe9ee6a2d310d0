/*
 * Kinds of combining node in a permission expression; OMAccessCheckerImpl stores their int codes
 * in a set to find trees that mix kinds.
 */
package com.huawei.cloudsop.common.tokenhelper.auth.impl.om;

public enum OMConfigRuler {
    /**
     * AND
     */
    AND(0),
    /**
     * OR
     */
    OR(1),
    /**
     * MULTI,既非AND也非OR的组合,不支持
     */
    MULTI(2);

    private final int intType;

    OMConfigRuler(int intType) {
        this.intType = intType;
    }

    public int getType() {
        return this.intType;
    }
}
