package com.huawei.bsp.biz.audit.model.enterprise;

/**
 * Security log of an enterprise.
 */
public class EnterpriseSecurityLog extends EnterpriseAuditLog {
}
