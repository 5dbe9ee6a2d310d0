package com.huawei.bsp.biz.audit.ann;

/**
 * field escape out 
 */

public enum EscapeField {
    /**
     * detail字段，转义其中的换行符
     */
    DETAIL;
}
