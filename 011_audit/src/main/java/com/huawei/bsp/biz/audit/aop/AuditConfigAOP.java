/*
 * Audits method calls chosen by configuration rather than by annotation. Each call looks up an
 * AuditConf by the declaring type name plus the method name and, if one is found, records a log
 * through AuditLogger the same way the annotation-driven aspect does. When the configuration is
 * missing or disabled, or the method has no entry, the method simply runs. Both setters must be
 * called before use, and AuditContext is cleared for each audited call and read after it returns
 * or throws.
 */
package com.huawei.bsp.biz.audit.aop;

import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.gapi.AuditConfig;
import com.huawei.bsp.biz.audit.gapi.AuditContext;
import com.huawei.bsp.biz.audit.gapi.AuditLogger;
import com.huawei.bsp.biz.audit.gapi.impl.AuditLogFactory;
import com.huawei.bsp.biz.audit.model.AuditConf;
import com.huawei.bsp.biz.audit.model.AuditLog;
import com.huawei.bsp.biz.audit.util.LocaleUtil;
import com.huawei.bsp.biz.audit.util.TraceIdUtil;
import com.huawei.bsp.roa.common.HttpContext;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 配置日志切面
 */

public class AuditConfigAOP {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditConfigAOP.class);

    private AuditLogger auditLogger;

    private AuditConfig auditConfig;

    public Object audit(ProceedingJoinPoint joinPoint, HttpContext context)
            throws Throwable {
        AuditConf auditConf;

        // A null or disabled configuration only logs a warning on each call; the method still runs
        // unaudited.
        if (auditConfig == null || !auditConfig.isEnable()) {
            // AOP控制关闭：降级处理写日志
            //Disable close: Demote the write log
            LOGGER.warn("auditconf is null or aop function was disabled");
            return joinPoint.proceed();
        }
        
        //通过方法全名找到配置中的 AuditConf
        //Find the AuditConf in the config by the full method name
        Signature sig = joinPoint.getSignature();
        // For example, method bar of com.x.Foo gives the key "com.x.Foo.bar". Overloads share one
        // key because parameter types are not part of it.
        String key = sig.getDeclaringTypeName() + "." + sig.getName();
        auditConf = auditConfig.getLoggers().get(key);
        if (auditConf == null) {
            return joinPoint.proceed();
        }

        AuditContext.clearAll();

        try {
            Object rst = joinPoint.proceed();
            // A successful call is logged only if its entry sets alwaysLog and the method left the
            // log flag on. The failure path below ignores alwaysLog.
            if (!auditConf.isAlwaysLog() || !AuditContext.getLogOrNot()) {
                return rst;
            }
            AuditLog log = AuditLogFactory.createAuditLog(auditConf, context, joinPoint.getArgs(),
                    AuditResult.SUCCESSFUL);
            log.setDetail(TraceIdUtil.addTraceIdtoDetail(AuditContext.getDetail()));
            log.setDetailSecond(TraceIdUtil.addTraceIdtoDetail(AuditContext.getDetailSecond(), true));
            log.setDestUser(AuditContext.getDestUser());
            auditLogger.addAuditLog(log);

            return rst;
        } catch (Throwable e) {
            if(!AuditContext.getLogOrNot()){
                throw e;
            }
            AuditLog log;
            // 认证失败处理
            if (ExceptionUtil.isAuthenticationFail(e)) {
                // An access-denied failure with no detail in the context becomes a security log
                // with a fixed message in the default and the second language.
                log = AuditLogFactory.createSecurityLog(auditConf, context, joinPoint.getArgs(),
                        AuditResult.FAILURE);
                log.setDetail(ExceptionUtil
                        .getAuthenticationFailDetail(LocaleUtil.getDefaultLang()));
                log.setDetailSecond(ExceptionUtil
                        .getAuthenticationFailDetail(LocaleUtil.getSecondLang()));
            } else {
                log = AuditLogFactory.createAuditLog(auditConf, context, joinPoint.getArgs(),
                        AuditResult.SUCCESSFUL);
                ExceptionUtil.setDetailWhenException(log, AuditContext.getDetail(),
                    AuditContext.getDetailSecond(), e, auditConf.getType());
            }
            log.setDestUser(AuditContext.getDestUser());
            auditLogger.addAuditLog(log);
            // The original throwable is rethrown after logging.
            throw e;
        }
    }

    public void setAuditLogger(AuditLogger auditLogger) {
        this.auditLogger = auditLogger;
    }

    public void setAuditConfig(AuditConfig auditConfig) {
        this.auditConfig = auditConfig;
    }
}
