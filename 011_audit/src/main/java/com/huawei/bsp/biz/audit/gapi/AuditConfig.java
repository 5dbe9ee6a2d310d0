/*
 * Holds audit settings that Jackson binds from JSON: a severity, an audit type and named AuditConf
 * entries, which default to MINOR, OPERATION and an empty map.
 */
package com.huawei.bsp.biz.audit.gapi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.bsp.biz.audit.ann.AuditType;
import com.huawei.bsp.biz.audit.ann.LogSeverity;
import com.huawei.bsp.biz.audit.model.AuditConf;
import com.huawei.bsp.config.common.Configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * @desc 审计配置类
 */
public class AuditConfig extends Configuration {
    private LogSeverity severity;
    private AuditType type;
    private Map<String, AuditConf> loggers;

    public AuditConfig() {
        this.severity = LogSeverity.MINOR;
        this.type = AuditType.OPERATION;
        this.loggers = new HashMap<>();
    }

    /**
     * The JSON key is spelled "serverity", so configuration input must use that spelling for this
     * value to be bound.
     */
    @JsonProperty("serverity")
    public LogSeverity getSeverity() {
        return this.severity;
    }

    @JsonProperty("serverity")
    public void setSeverity(LogSeverity severity) {
        this.severity = severity;
    }

    @JsonProperty("type")
    public AuditType getType() {
        return this.type;
    }

    @JsonProperty("type")
    public void setType(AuditType type) {
        this.type = type;
    }

    @JsonProperty("loggers")
    public Map<String, AuditConf> getLoggers() {
        return this.loggers;
    }

    @JsonProperty("loggers")
    public void setLoggers(Map<String, AuditConf> loggers) {
        // Stores the given map as it is, so a null argument replaces the empty default with null.
        this.loggers = loggers;
    }
}
