/*
 * Holds the fields that every audit record shares, with plain accessors, and is Cloneable so that
 * AuditLog and OperationLog can copy a record. operationSecond and sourceSecond hold the
 * second-language text that AuditLog resolves next to operation and source. The fields are
 * protected, and the subclasses write them directly rather than through the setters.
 */
package com.huawei.bsp.biz.audit.model;

import com.huawei.bsp.biz.audit.ann.AuditResult;
import com.huawei.bsp.biz.audit.ann.AuditType;

/**
 * 审计日志基类
 */

public class AuditLogBase implements Cloneable {

    protected AuditType type;

    protected long sn;

    protected String operation;

    protected String operationSecond;

    /**
     * Epoch milliseconds; AuditLog sets it from System.currentTimeMillis() in its constructor and
     * in each of its init methods.
     */
    protected long dateTime;

    protected String source;

    /**
     * Filled by AuditLog from the source key in LocaleUtil.getSecondLang(); it is printed next to
     * source in AuditLog.toString.
     */
    protected String sourceSecond;

    protected AuditResult result;

    protected String destUser;

    protected String detail;

    protected String detailSecond;

    protected String hostName;

    /**
     * OperationLog fills this from the id of the project object in a user token.
     */
    protected String project;

    /**
     * OperationLog fills this from the user's domain object when a tenant token is used or when
     * SaaS mode is on.
     */
    protected String domainId;

    /**
     * Public override of Object.clone that makes a shallow field copy; it does not throw here
     * because the class implements Cloneable.
     */
    @Override
     public  Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public AuditType getType() {
        return type;
    }

    public long getSn() {
        return sn;
    }

    public String getOperation() {
        return operation;
    }

    public String getOperationSecond() {
        return operationSecond;
    }

    public long getDateTime() {
        return dateTime;
    }

    public String getSource() {
        return source;
    }

    public String getSourceSecond() {
        return sourceSecond;
    }

    public AuditResult getResult() {
        return result;
    }

    public String getDestUser() {
        return destUser;
    }

    public String getDetail() {
        return detail;
    }

    public String getDetailSecond() {
        return detailSecond;
    }

    public String getHostName() {
        return hostName;
    }

    public String getProject() {
        return project;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setType(final AuditType type) {
        this.type = type;
    }

    public void setSn(final long sn) {
        this.sn = sn;
    }

    public void setOperation(final String operation) {
        this.operation = operation;
    }

    public void setOperationSecond(final String operationSecond) {
        this.operationSecond = operationSecond;
    }

    public void setDateTime(final long dateTime) {
        this.dateTime = dateTime;
    }

    public void setSource(final String source) {
        this.source = source;
    }

    public void setSourceSecond(final String sourceSecond) {
        this.sourceSecond = sourceSecond;
    }

    public void setResult(final AuditResult result) {
        this.result = result;
    }

    public void setDestUser(final String destUser) {
        this.destUser = destUser;
    }

    public void setDetail(final String detail) {
        this.detail = detail;
    }

    public void setDetailSecond(final String detailSecond) {
        this.detailSecond = detailSecond;
    }

    public void setHostName(final String hostName) {
        this.hostName = hostName;
    }

    public void setProject(final String project) {
        this.project = project;
    }

    public void setDomainId(final String domainId) {
        this.domainId = domainId;
    }
}
