package com.huawei.bsp.biz.audit.ann;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 *
 *日志级别 默认MINOR
 */
public enum LogSeverity {

    /**
     * 警告
     */
    @JsonProperty("WARNING")
    WARNING,

    /**
     * 注意事项
     */
    @JsonProperty("MINOR")
    MINOR,

    /**
     * 风险
     */
    @JsonProperty("RISK")
    RISK;
}
