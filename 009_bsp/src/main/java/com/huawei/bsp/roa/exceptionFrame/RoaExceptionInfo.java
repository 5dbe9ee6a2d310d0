/*
 * Response body for a failed ROA call: an exception id and four string arrays taken from a
 * ServiceException's ExceptionArgs. Both formatMessage methods build a new instance and return it
 * typed as Object; fields with no source stay null.
 */
package com.huawei.bsp.roa.exceptionFrame;

import com.huawei.bsp.remoteservice.exception.ExceptionArgs;
import com.huawei.bsp.remoteservice.exception.ServiceException;

/**
 * ROA服务异常时返回的JSON消息体：异常ID及描述、原因、详情、建议的参数；客户端按同样的字段解析
 *
 */
public class RoaExceptionInfo {

    private String exceptionId;

    private String[] descArgs;

    private String[] reasonArgs;

    private String[] detailArgs;

    private String[] adviceArgs;

    /**
     * 由业务异常生成消息体
     *
     * @param exception 业务异常
     * @return 消息体
     */
    public static Object formatMessage(ServiceException exception) {
        RoaExceptionInfo info = new RoaExceptionInfo();
        // The id is never null here, since ServiceException replaces a null id with its default.
        info.setExceptionId(exception.getId());
        ExceptionArgs args = exception.getExceptionArgs();
        // Without ExceptionArgs the four arrays stay null and only the id is set.
        if (args != null) {
            info.setDescArgs(args.getDescArgs());
            info.setReasonArgs(args.getReasonArgs());
            info.setDetailArgs(args.getDetailArgs());
            info.setAdviceArgs(args.getAdviceArgs());
        }
        return info;
    }

    /**
     * 由异常ID生成消息体
     *
     * @param exceptionId 异常ID
     * @return 消息体
     */
    public static Object formatMessage(String exceptionId) {
        // The id is stored as given and may be null, unlike the ServiceException overload.
        RoaExceptionInfo info = new RoaExceptionInfo();
        info.setExceptionId(exceptionId);
        return info;
    }

    /**
     * The getter and setter pairs below expose each field under its own name, which is how the
     * body's fields get their names.
     */
    public String getExceptionId() {
        return exceptionId;
    }

    public void setExceptionId(String exceptionId) {
        this.exceptionId = exceptionId;
    }

    public String[] getDescArgs() {
        return descArgs;
    }

    public void setDescArgs(String[] descArgs) {
        this.descArgs = descArgs;
    }

    public String[] getReasonArgs() {
        return reasonArgs;
    }

    public void setReasonArgs(String[] reasonArgs) {
        this.reasonArgs = reasonArgs;
    }

    public String[] getDetailArgs() {
        return detailArgs;
    }

    public void setDetailArgs(String[] detailArgs) {
        this.detailArgs = detailArgs;
    }

    public String[] getAdviceArgs() {
        return adviceArgs;
    }

    public void setAdviceArgs(String[] adviceArgs) {
        this.adviceArgs = adviceArgs;
    }
}
