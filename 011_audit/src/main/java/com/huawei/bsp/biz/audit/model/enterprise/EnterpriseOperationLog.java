/*
 * Adds a user id and a domain name, both plain mutable strings, to the fields inherited from
 * EnterpriseAuditLog.
 */
package com.huawei.bsp.biz.audit.model.enterprise;

/**
 * Operation log of an enterprise user.
 */
public class EnterpriseOperationLog extends EnterpriseAuditLog {
    protected String userId;

    protected String domainName;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
}
