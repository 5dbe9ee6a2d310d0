/*
 * String result codes for command execution: one marks an execution error, the other a timeout.
 */
package com.huawei.aamonitor.util.cmd.model;

public interface CmdExecRetCode {
    /**
     * 命令执行错误
     */
    String ERROR = "-1";

    /**
     * 命令执行超时
     */
    String TIME_OUT = "10001";
}
