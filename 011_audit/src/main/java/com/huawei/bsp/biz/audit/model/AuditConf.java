/*
 * Holds one audit configuration that Jackson binds through the annotated accessors. AuditLog and
 * OperationLog read it in place of the Audit annotation. Operation, source and target are message
 * keys that are resolved later through MessageUtil, and level becomes the record's severity.
 */
package com.huawei.bsp.biz.audit.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.bsp.biz.audit.ann.AuditType;
import com.huawei.bsp.biz.audit.ann.LogSeverity;

public class AuditConf {
    /**
     * Copied into the log by the initProperties variants; the initSecurityProperties variants
     * ignore it and set AuditType.SECURITY instead.
     */
    private AuditType type;

    /**
     * 日志级别
     */
    private LogSeverity level;

    /**
     * 操作
     */
    private String operation;

    /**
     * 来源
     */
    private String source;

    /**
     * 目标
     */
    private String target;

    /**
     * 一定记录日志
     */
    private boolean alwaysLog = true;

    /**
     * 用户名称索引
     */
    private int userNameIndex = 0;

    @JsonProperty
    public AuditType getType() {
        return type;
    }

    @JsonProperty
    public void setType(AuditType type) {
        this.type = type;
    }

    @JsonProperty
    public LogSeverity getLevel() {
        return level;
    }

    @JsonProperty
    public void setLevel(LogSeverity level) {
        this.level = level;
    }

    @JsonProperty
    public String getOperation() {
        return operation;
    }

    @JsonProperty
    public void setOperation(String operation) {
        this.operation = operation;
    }

    @JsonProperty
    public String getSource() {
        return source;
    }

    @JsonProperty
    public void setSource(String source) {
        this.source = source;
    }

    @JsonProperty
    public String getTarget() {
        return target;
    }

    @JsonProperty
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * A 1-based position in the intercepted method's arguments: 2 makes OperationLog read args[1],
     * while the default 0, or any value below 1, makes it take the name from the HTTP request.
     */
    @JsonProperty
    public int getUserNameIndex() {
        return userNameIndex;
    }

    @JsonProperty
    public void setUserNameIndex(int userNameIndex) {
        this.userNameIndex = userNameIndex;
    }

    /**
     * Stays true when the bound configuration leaves the property out.
     */
    @JsonProperty
    public boolean isAlwaysLog() {
        return alwaysLog;
    }

    @JsonProperty
    public void setAlwaysLog(boolean alwaysLog) {
        this.alwaysLog = alwaysLog;
    }
}
