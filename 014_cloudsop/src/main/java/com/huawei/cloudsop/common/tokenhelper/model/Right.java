/*
 * One permission entry: request method, URI pattern, action, project resolver class name and
 * operation-log key. It is a mutable bean whose equals and hashCode cover all five fields. Entries
 * identical in every field therefore collapse to one in a hash set or map.
 */
package com.huawei.cloudsop.common.tokenhelper.model;

import java.util.Objects;

/**
 * 权限配置（right.json中的一项）：请求方法、URL模板、动作、项目解析类和操作日志键
 */
public class Right {
    private String method;

    private String uriPattern;

    private String action;

    private String projectResolver;

    private String operationKey;

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getUriPattern() {
        return uriPattern;
    }

    public void setUriPattern(String uriPattern) {
        this.uriPattern = uriPattern;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getProjectResolver() {
        return projectResolver;
    }

    public void setProjectResolver(String projectResolver) {
        this.projectResolver = projectResolver;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    /**
     * Two entries that differ only in operationKey, for example, are not equal. Each field is
     * compared null-safely.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Right)) {
            return false;
        }
        Right other = (Right) obj;
        return Objects.equals(method, other.method) && Objects.equals(uriPattern, other.uriPattern)
            && Objects.equals(action, other.action) && Objects.equals(projectResolver, other.projectResolver)
            && Objects.equals(operationKey, other.operationKey);
    }

    /**
     * Uses the same five fields as equals. Changing any of them with a setter while the entry sits
     * in a hash collection leaves it in the wrong bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(method, uriPattern, action, projectResolver, operationKey);
    }
}
