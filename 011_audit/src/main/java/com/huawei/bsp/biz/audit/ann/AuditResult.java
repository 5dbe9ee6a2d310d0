package com.huawei.bsp.biz.audit.ann;

/**
 * 
 * 审计结果
 * 基于审计设计将审计结果作为一个独立字段
 */
public enum AuditResult {
    
    /**
     * 成功
     * successful
     */
    SUCCESSFUL,

    /**
     * 失败
     * failure
     */
    FAILURE,
    
    /**
     * 部分成功，用在批量操作中
     * partial success, used in batch operations
     */
    PARTIAL_SUCCESS;
    
}
