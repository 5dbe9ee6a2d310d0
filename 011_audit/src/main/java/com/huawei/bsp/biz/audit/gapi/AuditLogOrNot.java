package com.huawei.bsp.biz.audit.gapi;

/**
 * filter to decide whether the log should be printed out
 */
@Deprecated
public final class AuditLogOrNot
{
    /**
     * Only forwards to AuditContext; nothing is stored in this class.
     */
    private AuditLogOrNot()
    {
    }

    /**
     * get whether the audit log should be recorded.
     * 
     * @return if need to record audit log
     */
    public static boolean getLogOrNot()
    {
        return AuditContext.getLogOrNot();
    }

    /**
     * set whether the audit log should be recorded.
     * 
     * @param isLog record audit log or not
     */
    public static void setLogOrNot(boolean isLog)
    {
        AuditContext.setLogOrNot(isLog);
    }

    /**
     * clear the setting whether the audit log should be recorded.
     */
    public static void clear()
    {
        AuditContext.clearLogOrNot();
    }
}
