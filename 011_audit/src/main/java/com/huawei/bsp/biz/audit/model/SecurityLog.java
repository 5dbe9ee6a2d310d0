package com.huawei.bsp.biz.audit.model;

/**
 * Security log: an operation log that goes to the security log service.
 */
public class SecurityLog extends OperationLog {
    public SecurityLog() {
    }
}
