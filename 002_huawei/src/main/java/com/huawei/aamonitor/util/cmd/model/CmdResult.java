/*
 * Mutable pair of a command's return code and output text, both kept as strings and null until
 * set.
 */
package com.huawei.aamonitor.util.cmd.model;

/**
 * 命令执行结果：返回码与输出信息
 */
public class CmdResult {
    private String retCode;

    private String message;

    public String getRetCode() {
        return retCode;
    }

    public void setRetCode(String retCode) {
        this.retCode = retCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
