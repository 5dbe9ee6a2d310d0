package com.huawei.bsp.biz.audit.model;

/**
 * System log: an audit log of the system itself, without user and terminal.
 */
public class SystemLog extends AuditLog {
    public SystemLog() {
    }
}
