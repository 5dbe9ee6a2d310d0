package com.huawei.bsp.biz.audit.gapi;

import com.huawei.bsp.biz.audit.model.AuditLogBase;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.util.List;

/**
 * Audit log sender.
 */
public interface AuditLogSender
{
    /**
     * send audit log.
     * 
     * @param auditLog audit log
     * @return send result
     * @throws ServiceException if request fails
     */
    long send(AuditLogBase auditLog)
        throws ServiceException;

    /**
     * batch send audit log.
     * 
     * @param auditLogList audit log list
     * @throws ServiceException if request fails
     */
    void batchOperationLogSend(List<? extends AuditLogBase> auditLogList)
        throws ServiceException;
}
