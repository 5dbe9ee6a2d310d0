package com.huawei.bsp.biz.audit.model.enterprise;

/**
 * System log of an enterprise.
 */
public class EnterpriseSystemLog extends EnterpriseAuditLog {
}
