package com.huawei.bsp.biz.audit.model.enterprise;

import com.huawei.bsp.biz.audit.model.AuditLogBase;

/**
 * Audit log of an enterprise (organisation); the sender marks its record source.
 */
public class EnterpriseAuditLog extends AuditLogBase {
    protected String logRecordSource;

    public String getLogRecordSource() {
        return logRecordSource;
    }

    public void setLogRecordSource(String logRecordSource) {
        this.logRecordSource = logRecordSource;
    }
}
