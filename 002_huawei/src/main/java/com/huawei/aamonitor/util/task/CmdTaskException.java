/*
 * Checked exception carrying a message, thrown by command tasks and their executor.
 */
package com.huawei.aamonitor.util.task;

/**
 * 命令任务异常
 *
 *
 **/
public class CmdTaskException extends Exception {

    private static final long serialVersionUID = 4833398605644532446L;

    public CmdTaskException(String message) {
        super(message);
    }
}
