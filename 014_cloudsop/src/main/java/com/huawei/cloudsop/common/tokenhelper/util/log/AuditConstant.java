/*
 * Shared string keys for the token helper's audit messages, such as the authentication failure
 * entry.
 */
package com.huawei.cloudsop.common.tokenhelper.util.log;

public interface AuditConstant {
    String AUDIT_AUTH_FAILED = "tokenhelper.auth.failed";
    String AUDIT_AUDIT_TYPE = "tokenhelper.audit.type";
    String AUDIT_AUDIT_BASIC = "tokenhelper.audit.basic.info";
    String AUDIT_AUDIT_SOURCE = "tokenhelper.audit.source";
}
