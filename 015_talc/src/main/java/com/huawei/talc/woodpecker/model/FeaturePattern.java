/*
 * Plain mutable holder for a feature id, a method, a pattern number and a prefix, with no logic or
 * validation.
 */
package com.huawei.talc.woodpecker.model;

public class FeaturePattern {

    private String featureId;

    private String method;

    /**
     * Boxed Integer, so it is null until set, and unboxing it before then throws
     * NullPointerException.
     */
    private Integer pattern;

    private String prefix;

    public String getFeatureId() {
        return featureId;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }


    public Integer getPattern() {
        return pattern;
    }

    public void setPattern(Integer pattern) {
        this.pattern = pattern;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
