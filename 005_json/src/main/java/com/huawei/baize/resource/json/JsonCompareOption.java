/*
 * Chooses how JSON arrays are compared: each constant carries one flag saying whether element
 * order matters, true for STRICT_ORDER and false for LENIENT.
 */
package com.huawei.baize.resource.json;

/**
 * json比较选项
 */
public enum JsonCompareOption {
    /**
     * 数组元素按顺序比较
     */
    STRICT_ORDER(true),

    /**
     * 数组元素不区分顺序
     */
    LENIENT(false);

    private final boolean arrayOrderSensitive;

    JsonCompareOption(boolean arrayOrderSensitive) {
        this.arrayOrderSensitive = arrayOrderSensitive;
    }

    public boolean isArrayOrderSensitive() {
        return arrayOrderSensitive;
    }
}
