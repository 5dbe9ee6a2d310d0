/*
 * Builds AuditLog instances from either an Audit annotation or an AuditConf object. It picks the
 * concrete log class through an AuditType, creates it reflectively, fills it from the HTTP context
 * and call parameters, and sets the outcome. The audit variants take their type from the
 * annotation or the configuration, while the security variants always use the SECURITY type and
 * the security-specific initializer.
 */
package com.huawei.bsp.biz.audit.gapi.impl;

import com.huawei.bsp.biz.audit.ann.Audit;
import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.ann.AuditType;
import com.huawei.bsp.biz.audit.gapi.AuditContext;
import com.huawei.bsp.biz.audit.model.AuditConf;
import com.huawei.bsp.biz.audit.model.AuditLog;
import com.huawei.bsp.roa.common.HttpContext;

public class AuditLogFactory {

    public static AuditLog createAuditLog(Audit audit, HttpContext httpContext, Object[] params, AuditResult auditResult)
            throws InstantiationException, IllegalAccessException {
        // A non-null type from AuditContext takes precedence over audit.type().
        AuditType auditType =
                (AuditContext.getAuditType() == null) ? audit.type() : AuditContext.getAuditType();
        // newInstance needs an accessible no-argument constructor on the log class; otherwise
        // InstantiationException or IllegalAccessException propagates to the caller.
        AuditLog log = auditType.getLogClazz().newInstance();
        log.initProperties(audit, httpContext, params);
        log.setResult(auditResult);
        return log;
    }

    public static AuditLog createSecurityLog(Audit audit, HttpContext httpContext, Object[] params,
            AuditResult auditResult) throws InstantiationException, IllegalAccessException {
        AuditLog log = AuditType.SECURITY.getLogClazz().newInstance();
        log.initSecurityProperties(audit, httpContext, params);
        log.setResult(auditResult);
        return log;
    }

    public static AuditLog createAuditLog(AuditConf audit, HttpContext httpContext, Object[] params,
            AuditResult auditResult) throws InstantiationException, IllegalAccessException {
        AuditLog log = audit.getType().getLogClazz().newInstance();
        log.initProperties(audit, httpContext, params);
        log.setResult(auditResult);
        return log;
    }

    public static AuditLog createSecurityLog(AuditConf audit, HttpContext httpContext, Object[] params,
            AuditResult auditResult) throws InstantiationException, IllegalAccessException {
        AuditLog log = AuditType.SECURITY.getLogClazz().newInstance();
        log.initSecurityProperties(audit, httpContext, params);
        log.setResult(auditResult);
        return log;
    }
}
