/*
 * Enumerates six audit log kinds, each with a name and a model class, and fixes each kind's
 * storage directory under the application share directory. getAuditType maps a log instance to its
 * kind. getType supplies the class used to unmarshal stored JSON, and getPath supplies the
 * directory.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.biz.audit.model.AuditLogBase;
import com.huawei.bsp.biz.audit.model.OperationLog;
import com.huawei.bsp.biz.audit.model.SecurityLog;
import com.huawei.bsp.biz.audit.model.SystemLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseOperationLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseSecurityLog;
import com.huawei.bsp.biz.audit.model.enterprise.EnterpriseSystemLog;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.io.File;

/**
 * Audit log type.
 */
enum AuditType {

    /**
     * operation
     */
    OPERATION("operationLog", OperationLog.class),
    /**
     * security
     */
    SECURITY("securityLog", SecurityLog.class),
    /**
     * system
     */
    SYSTEM("systemLog", SystemLog.class),

    /**
     * enterprise operation
     */
    ENTERPRISE_OPERATION("enterpriseOperationLog", EnterpriseOperationLog.class),
    /**
     * enterprise security
     */
    ENTERPRISE_SECURITY("enterpriseSecurityLog", EnterpriseSecurityLog.class),
    /**
     * enterprise system
     */
    ENTERPRISE_SYSTEM("enterpriseSystemLog", EnterpriseSystemLog.class);

    private static final String LOCAL_AUDIT_DIR = "localAuditLog";

    /**
     * Used for the directory name and in AuditRecorder's log messages.
     */
    String typeName;

    String path;

    Class<? extends AuditLogBase> type;

    AuditType(String typeName, Class<? extends AuditLogBase> type) {
        // Computed once, when the enum initializes. For example, OPERATION becomes <share
        // dir>/localAuditLog/operationLog.
        this.path = DefaultEnvUtil.getAppShareDir() + File.separator + LOCAL_AUDIT_DIR + File.separator + typeName;
        this.type = type;
        this.typeName = typeName;
    }

    /**
     * The first matching instanceof wins, so a subclass of SecurityLog would map to SECURITY
     * before the enterprise checks run.
     */
    public static AuditType getAuditType(AuditLogBase log) {
        if (log instanceof SecurityLog) {
            return SECURITY;
        }
        if (log instanceof OperationLog) {
            return OPERATION;
        }
        if (log instanceof SystemLog) {
            return SYSTEM;
        }
        if (log instanceof EnterpriseSecurityLog) {
            return ENTERPRISE_SECURITY;
        }
        if (log instanceof EnterpriseOperationLog) {
            return ENTERPRISE_OPERATION;
        }
        if (log instanceof EnterpriseSystemLog) {
            return ENTERPRISE_SYSTEM;
        }
        // Null and any unlisted subclass fall back to OPERATION, since instanceof is false for
        // null.
        return OPERATION;
    }

    Class<? extends AuditLogBase> getType() {
        return this.type;
    }

    public String getPath() {
        return this.path;
    }

}
