package com.huawei.bsp.biz.audit.gapi;

import com.huawei.bsp.biz.audit.model.AuditLogBase;

/**
 * Audit logger. Adds an audit log.
 */
public interface AuditLogger
{
    /**
     * add an audit log.
     *
     * @param auditLog audit log
     */
    void addAuditLog(AuditLogBase auditLog);
}
