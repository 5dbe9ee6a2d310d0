/*
 * Contract for running a command line and for checking its parts for forbidden characters.
 */
package com.huawei.aamonitor.util.cmd.impl;

import com.huawei.aamonitor.util.cmd.model.CmdResult;

import java.util.List;

public interface CmdExecutor {
    CmdResult executeShell(List<String> executors, List<String> pipes, String command,
                         int timeoutMilliseconds, String workDir);

    /**
     * Both checks return true when the input may be run.
     */
    boolean checkCommandInject(List<String> commands);

    boolean checkCommandInject(String command);
}
