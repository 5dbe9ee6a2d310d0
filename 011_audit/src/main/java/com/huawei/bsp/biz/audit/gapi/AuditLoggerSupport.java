/*
 * Routes audit logs to one of two loggers that a static initializer builds once by reflection when
 * the class loads. The initializer creates a service token helper, wraps it in one sender, and
 * hands that same sender to both the ordinary logger and the trail logger. If any reflective step
 * fails, the error is logged and the remaining fields stay null. Each add method then logs an
 * error and drops the log instead of throwing.
 */
package com.huawei.bsp.biz.audit.gapi;

import com.huawei.bsp.biz.audit.model.AuditLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseAuditLog;
import com.huawei.bsp.biz.rest.ServiceTokenHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Audit logger support. Adds an audit log.
 */
public final class AuditLoggerSupport
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLoggerSupport.class);

    private static AuditLogger auditLogger;

    private static AuditLogger trailAuditLogger;

    private AuditLoggerSupport()
    {
    }

    static
    {
        try
        {
            ServiceTokenHelper svcTokenHelper = (ServiceTokenHelper) Class
                    .forName("com.huawei.bsp.biz.rest.gapi.impl.ServiceTokenHelperImpl").newInstance();
            AuditLogSender sender = (AuditLogSender) Class
                    .forName("com.huawei.bsp.biz.audit.gapi.impl.AuditLogSenderImpl")
                    .getConstructor(ServiceTokenHelper.class).newInstance(svcTokenHelper);
            auditLogger = (AuditLogger) Class.forName("com.huawei.bsp.biz.audit.gapi.impl.AuditLoggerImpl")
                    .getConstructor(AuditLogSender.class).newInstance(sender);

            // This logger is built after auditLogger in the same try block. A failure here leaves
            // auditLogger set but trailAuditLogger null, so only addTrailAuditLog drops its logs.
            trailAuditLogger = (AuditLogger) Class.forName("com.huawei.bsp.biz.audit.gapi.impl.TrailAuditLoggerImpl")
                    .getConstructor(AuditLogSender.class).newInstance(sender);
        }
        catch (ReflectiveOperationException e)
        {
            LOGGER.error("init audit logger fail");
        }
    }

    /**
     * add an audit log.
     *
     * @param auditLog audit log
     */
    public static void addAuditLog(AuditLog auditLog)
    {
        // A null logger means class loading hit a reflective failure, and every later call through
        // this method is dropped the same way.
        if (auditLogger == null)
        {
            LOGGER.error("no audit logger for {}", auditLog);
            return;
        }
        auditLogger.addAuditLog(auditLog);
    }

    /**
     * add an enterprise audit log.
     *
     * @param auditLog enterprise audit log
     */
    public static void addEnterpriseAuditLog(EnterpriseAuditLog auditLog)
    {
        if (auditLogger == null)
        {
            LOGGER.error("no audit logger for {}", auditLog);
            return;
        }
        // Enterprise logs go to the same ordinary logger as addAuditLog, not to the trail logger.
        auditLogger.addAuditLog(auditLog);
    }

    /**
     * add a trail audit log.
     *
     * @param auditLog audit log
     */
    public static void addTrailAuditLog(AuditLog auditLog)
    {
        if (trailAuditLogger == null)
        {
            LOGGER.error("no trail audit logger for {}", auditLog);
            return;
        }
        trailAuditLogger.addAuditLog(auditLog);
    }
}
