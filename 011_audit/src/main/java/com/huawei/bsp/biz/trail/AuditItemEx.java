package com.huawei.bsp.biz.trail;

/**
 * A trail audit record in the short field names of the audit service, with the source of the log.
 */
public class AuditItemEx {
    public String op;

    public String opSecond;

    public AuditItem.LogSeverity opl;

    public String un;

    public String src;

    public String srcSecond;

    public String ter;

    public String tobj;

    public String tobjSecond;

    public AuditItem.AuditResult res;

    public String dtl;

    public String dtlSecond;

    public AuditItemEx(AuditItem item) {
        op = item.operation;
        opSecond = item.operationSecond;
        opl = item.level;
        un = item.userName != null ? item.userName : item.userId;
        ter = item.terminal;
        tobj = item.targetObj;
        tobjSecond = item.targetObjSecond;
        res = item.result;
        dtl = item.detail;
        dtlSecond = item.detailSecond;
    }
}
