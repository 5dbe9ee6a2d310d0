/*
 * Holds one audit record as plain strings and fills it from a platform AuditItemEx through
 * adaptTo. Most fields are copied unchanged. The severity and result enums are translated into
 * this model's own level and result words, and the time is stamped when adaptation runs. Getters
 * and setters expose every field, so callers may also build or adjust a record by hand, either
 * after adapting or instead of it.
 */
package com.huawei.cloudsop.common.tokenhelper.util.log;

import com.huawei.bsp.biz.trail.AuditItem;
import com.huawei.bsp.biz.trail.AuditItemEx;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//CHECKSTYLE IGNORE THIS LINE: HideUtilityClassConstructor
//CHECKSTYLE IGNORE THIS LINE: AbbreviationAsWordInName
public class AuditLogModel {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogModel.class);

    // 操作
    private String operation;

    // 操作二级
    private String operationSecond;

    // 事件等级
    private String level;

    // 用户
    private String userId;

    // 时间
    private String dateTime;

    // 源地址
    private String source;

    // 源地址二级
    private String sourceSecond;

    // 终端
    private String terminal;

    // 目标对象
    private String targetObj;

    // 目标对象二级
    private String targetObjSecond;

    // 事件结果
    private String result;

    // 事件详情
    private String detail;

    /**
     * Secondary detail text, paired with detail the same way the other Second fields pair with
     * their primary field.
     */
    private String detailSecond;

    /**
     * 适配通用审计日志模型.
     */
    public void adaptTo(AuditItemEx auditItemEx) {
        // A null item leaves every field unchanged and is only logged.
        if (auditItemEx == null) {
            LOGGER.error("AuditLogModel >> adaptTo >> auditItemEx is null");
            return;
        }

        operation = auditItemEx.op;
        operationSecond = auditItemEx.opSecond;
        // opl here and res below must not be null, since a switch on a null enum throws
        // NullPointerException.
        adaptLevel(auditItemEx.opl);
        userId = auditItemEx.un;
        // Stores milliseconds since the epoch as a decimal string, taken when adaptTo runs rather
        // than from the item.
        dateTime = System.currentTimeMillis() + "";
        source = auditItemEx.src;
        sourceSecond = auditItemEx.srcSecond;
        terminal = auditItemEx.ter;
        targetObj = auditItemEx.tobj;
        targetObjSecond = auditItemEx.tobjSecond;
        adaptResult(auditItemEx.res);
        detail = auditItemEx.dtl;
        detailSecond = auditItemEx.dtlSecond;
    }

    /**
     * Maps platform severity to model level: WARNING becomes MINOR, RISK stays RISK, and every
     * other value becomes WARNING.
     */
    private void adaptLevel(AuditItem.LogSeverity logSeverity) {
        switch (logSeverity) {
            case WARNING:
                this.level = "MINOR";
                break;
            case RISK:
                this.level = "RISK";
                break;
            default:
                this.level = "WARNING";
        }
    }

    /**
     * SUCCESS becomes SUCCESSFUL, FAILURE stays FAILURE, and every other value becomes
     * PARTIAL_SUCCESS.
     */
    private void adaptResult(AuditItem.AuditResult auditResult) {
        switch (auditResult) {
            case SUCCESS:
                this.result = "SUCCESSFUL";
                break;
            case FAILURE:
                this.result = "FAILURE";
                break;
            default:
                this.result = "PARTIAL_SUCCESS";
        }
    }

    public String getOperation() {
        return operation;
    }

    public String getOperationSecond() {
        return operationSecond;
    }

    public String getLevel() {
        return level;
    }

    public String getUserId() {
        return userId;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getSource() {
        return source;
    }

    public String getSourceSecond() {
        return sourceSecond;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getTargetObj() {
        return targetObj;
    }

    public String getTargetObjSecond() {
        return targetObjSecond;
    }

    public String getResult() {
        return result;
    }

    public String getDetail() {
        return detail;
    }

    public String getDetailSecond() {
        return detailSecond;
    }

    public void setOperation(final String operation) {
        this.operation = operation;
    }

    public void setOperationSecond(final String operationSecond) {
        this.operationSecond = operationSecond;
    }

    /**
     * Values set directly are stored as given, without the mapping that adaptLevel and adaptResult
     * apply.
     */
    public void setLevel(final String level) {
        this.level = level;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }

    public void setDateTime(final String dateTime) {
        this.dateTime = dateTime;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public void setSourceSecond(final String sourceSecond) {
        this.sourceSecond = sourceSecond;
    }

    public void setTerminal(final String terminal) {
        this.terminal = terminal;
    }

    public void setTargetObj(final String targetObj) {
        this.targetObj = targetObj;
    }

    public void setTargetObjSecond(final String targetObjSecond) {
        this.targetObjSecond = targetObjSecond;
    }

    public void setResult(final String result) {
        this.result = result;
    }

    public void setDetail(final String detail) {
        this.detail = detail;
    }

    public void setDetailSecond(final String detailSecond) {
        this.detailSecond = detailSecond;
    }
}
