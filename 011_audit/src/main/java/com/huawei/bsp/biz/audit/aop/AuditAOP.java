/*
 * Wraps methods under com.huawei.bsp whose first parameter is an HttpContext and that carry
 * @Audit, and writes one audit log per call through the injected AuditLogger. AuditContext is
 * cleared first and the method fills in detail, destination user and the log flag there. The log
 * is then built by AuditLogFactory from the annotation, the request context and the arguments. On
 * failure ExceptionUtil chooses between a security log for denied access and a failure detail, and
 * the throwable is rethrown. setAuditLogger must be called before any audited method runs.
 */
package com.huawei.bsp.biz.audit.aop;

import com.huawei.bsp.biz.audit.ann.Audit;
import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.ann.EscapeField;
import com.huawei.bsp.biz.audit.gapi.AuditContext;
import com.huawei.bsp.biz.audit.gapi.AuditLogger;
import com.huawei.bsp.biz.audit.gapi.impl.AuditLogFactory;
import com.huawei.bsp.biz.audit.model.AuditLog;
import com.huawei.bsp.biz.audit.util.LocaleUtil;
import com.huawei.bsp.biz.audit.util.TraceIdUtil;
import com.huawei.bsp.biz.common.util.ParamChecker;
import com.huawei.bsp.roa.common.HttpContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.EnumUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.core.annotation.Order;

/**
 * 注解日志切面
 */
@Aspect
@Order(100)
public class AuditAOP {

    private AuditLogger auditLogger;

    @Around("execution(* com.huawei.bsp..*.*(com.huawei.bsp.roa.common.HttpContext,..)) && args(context,..) && @annotation(audit)")
    public Object audit(ProceedingJoinPoint joinPoint, HttpContext context, Audit audit)
            throws Throwable {

        // The context is reset before proceeding so that the detail, destination user and log flag
        // read afterwards reflect only what this call set.
        AuditContext.clearAll();
        
        try {
            Object rst = joinPoint.proceed();
            // The audited method can turn logging off through AuditContext; the result is then
            // returned with no log.
            if (!AuditContext.getLogOrNot()) {
                return rst;
            }
            AuditLog log = AuditLogFactory.createAuditLog(audit, context, joinPoint.getArgs(),
                    AuditResult.SUCCESSFUL);
            log.setDetail(TraceIdUtil.addTraceIdtoDetail(AuditContext.getDetail()));
            log.setDetailSecond(TraceIdUtil.addTraceIdtoDetail(AuditContext.getDetailSecond(), true));
            log.setDestUser(AuditContext.getDestUser());
            escape(audit.config4EscapeField(), log);
            auditLogger.addAuditLog(log);
            
            return rst;
        } catch (Throwable ex) {
            // Even when the call fails, a disabled log flag skips logging and just rethrows.
            if (!AuditContext.getLogOrNot()) {
                throw ex;
            }
            AuditLog log;
            // 认证失败处理
            if (ExceptionUtil.isAuthenticationFail(ex)) {
                log = AuditLogFactory.createSecurityLog(audit, context, joinPoint.getArgs(),
                        AuditResult.FAILURE);
                log.setDetail(ExceptionUtil
                        .getAuthenticationFailDetail(LocaleUtil.getDefaultLang()));
                log.setDetailSecond(ExceptionUtil
                        .getAuthenticationFailDetail(LocaleUtil.getSecondLang()));
            } else {
                // The log is created as SUCCESSFUL, but setDetailWhenException then sets the
                // result to FAILURE and, for a ServiceException, appends the exception message.
                log = AuditLogFactory.createAuditLog(audit, context, joinPoint.getArgs(),
                        AuditResult.SUCCESSFUL);
                ExceptionUtil.setDetailWhenException(log, AuditContext.getDetail(),
                        AuditContext.getDetailSecond(), ex, audit.type());
            }
            log.setDestUser(AuditContext.getDestUser());
            escape(audit.config4EscapeField(), log);
            auditLogger.addAuditLog(log);
            // Rethrowing leaves the caller's error handling unchanged once the log is written.
            throw ex;
        }
    }

    @SuppressWarnings("WeakerAccess")
    public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    /**
     * Applies each escape option named in the annotation once. Names are deduplicated, upper-cased
     * with the root locale so that "detail" matches DETAIL, and unknown names are skipped. DETAIL
     * escapes linefeeds in both detail fields.
     */
    private void escape(String[] fields, AuditLog auditLog) {
        if (fields == null || fields.length == 0) {
            return;
        }
        Set<String> fieldsSet = new HashSet<>(Arrays.asList(fields));

        for (String field : fieldsSet) {
            EscapeField enumField = EnumUtils.getEnum(EscapeField.class, field.toUpperCase(
                    Locale.ROOT));
            if (enumField == null) {
                continue;
            }

            switch (enumField) {
                case DETAIL:
                    auditLog.setDetail(ParamChecker.escapeLinefeed(auditLog.getDetail()));
                    auditLog.setDetailSecond(ParamChecker.escapeLinefeed(auditLog.getDetailSecond()));
                    break;
                default:
            }
        }
    }
}
