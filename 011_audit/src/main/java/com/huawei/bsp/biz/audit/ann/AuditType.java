/*
 * Lists the three audit log categories, each serialized by Jackson under its own name. Each
 * category maps to the AuditLog subclass that represents logs of that kind, so a caller holding a
 * type can find the concrete log class.
 */
package com.huawei.bsp.biz.audit.ann;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.huawei.bsp.biz.audit.model.AuditLog;
import com.huawei.bsp.biz.audit.model.OperationLog;
import com.huawei.bsp.biz.audit.model.SecurityLog;
import com.huawei.bsp.biz.audit.model.SystemLog;

import java.util.EnumMap;

/**
 * audit type
 * 
 */
public enum AuditType {
    
    /**
     * security 
     */
    @JsonProperty("SECURITY")
    SECURITY,
    
    /**
     * operation 
     */
    @JsonProperty("OPERATION")
    OPERATION,
    
    /**
     * system 
     */
    @JsonProperty("SYSTEM")
    SYSTEM;

    private static final EnumMap<AuditType, Class<? extends AuditLog>> AUDIT_LOG_CLASS = new EnumMap<>(
            AuditType.class);

    static {
        AUDIT_LOG_CLASS.put(SECURITY, SecurityLog.class);
        AUDIT_LOG_CLASS.put(OPERATION, OperationLog.class);
        AUDIT_LOG_CLASS.put(SYSTEM, SystemLog.class);
    }

    /**
     * Returns the subclass registered for this constant in the static block.
     */
    public Class<? extends AuditLog> getLogClazz() {
        return AUDIT_LOG_CLASS.get(this);
    }
}
