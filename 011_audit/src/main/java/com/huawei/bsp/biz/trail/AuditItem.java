/*
 * A mutable record of one trail audit event: who acted (user, domain, terminal), on what target,
 * which operation and event type, the details, the outcome and the severity. It is serialized as
 * it is or copied field by field into the short-named form before being written to the audit log.
 */
package com.huawei.bsp.biz.trail;

/**
 * One trail audit record.
 */
public class AuditItem {
    public String userId;

    public String userName;

    public String domainId;

    public String domainName;

    public String terminal;

    public String targetObj;

    public String targetObjSecond;

    public String eventType;

    public String operation;

    public String operationSecond;

    public String detail;

    public String detailSecond;

    public LogSeverity level;

    public AuditResult result;

    public AuditItem() {
    }

    /**
     * Leaves domainName, targetObjSecond and operationSecond null; callers that need them must
     * assign the public fields afterwards.
     */
    public AuditItem(AuditResult result, LogSeverity level, String operation, String detail, String detailSecond,
        String userId, String userName, String domainId, String terminal, String eventType, String targetObj) {
        this.result = result;
        this.level = level;
        this.operation = operation;
        this.detail = detail;
        this.detailSecond = detailSecond;
        this.userId = userId;
        this.userName = userName;
        this.domainId = domainId;
        this.terminal = terminal;
        this.eventType = eventType;
        this.targetObj = targetObj;
    }

    /**
     * result of the audited operation
     */
    public enum AuditResult {
        SUCCESS, FAILURE, PARTIAL_SUCCESS
    }

    /**
     * severity of the audited operation
     */
    public enum LogSeverity {
        WARNING, MINOR, RISK
    }
}
