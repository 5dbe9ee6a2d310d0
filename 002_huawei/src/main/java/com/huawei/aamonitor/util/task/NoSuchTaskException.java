/*
 * CmdTaskException subtype raised when the requested task name has no registered command task.
 */
package com.huawei.aamonitor.util.task;

/**
 * 无命令异常
 *
 *
 **/
public class NoSuchTaskException extends CmdTaskException {

    private static final long serialVersionUID = 5770997691041092861L;

    public NoSuchTaskException(String message) {
        super(message);
    }
}
