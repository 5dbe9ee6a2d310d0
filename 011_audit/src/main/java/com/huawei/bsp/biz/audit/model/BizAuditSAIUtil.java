package com.huawei.bsp.biz.audit.model;

/**
 * Public interface with no members, so implementing it adds no methods.
 */
public interface BizAuditSAIUtil {
}
