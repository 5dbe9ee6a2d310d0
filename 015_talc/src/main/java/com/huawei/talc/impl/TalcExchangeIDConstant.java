/*
 * Holds the -99 sentinel that marks an unset trace, span or parent ID.
 */
package com.huawei.talc.impl;

/**
 * 传输信息ID默认值
 */
class TalcExchangeIDConstant {
    public static final long INIT_ROOT_TRACE_ID = -99;
}
