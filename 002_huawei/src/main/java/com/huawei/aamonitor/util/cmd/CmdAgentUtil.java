/*
 * Builds argument lists for external commands and hands them to the single DefaultCmdExecutor
 * instance, which checks and runs them in one shared working directory under the monitor root.
 */
package com.huawei.aamonitor.util.cmd;

import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.cmd.impl.DefaultCmdExecutor;
import com.huawei.aamonitor.util.cmd.model.CmdResult;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CmdAgentUtil {

    /**
     * Computed once when the class is loaded, so every call uses the same directory.
     */
    private static final String WORK_DIR = EnvsUtil.getMonitorRoot() + "/tmp";

    public CmdResult executeScript(List<String> pipes, String cmd, int timeoutMilliseconds) {
        List<String> commands = new LinkedList<>();

        // bash becomes the program and cmd its final argument, so cmd is run as a script by bash
        // while each pipes entry is fed to its standard input as a line.
        commands.add("bash");

        return executeShell(commands, pipes, cmd, timeoutMilliseconds);
    }

    public CmdResult executeShell(List<String> commands, List<String> pipes, String command,
                                  int timeoutMilliSeconds) {
        return DefaultCmdExecutor.instance().executeShell(commands, pipes, command, timeoutMilliSeconds, WORK_DIR);
    }

    public CmdResult executeCmd(List<String> cmdList,  int timeoutMilliseconds) {
        LinkedList<String> commands = new LinkedList<>(cmdList);
        // The last element is the command and the rest its prefix, e.g. [ls, -l, /opt] gives
        // prefix [ls, -l] and command /opt; an empty list gives an empty command and no prefix.
        String command = commands.isEmpty() ? "" : commands.removeLast();
        return DefaultCmdExecutor.instance().executeShell(commands, new ArrayList<>(), command, timeoutMilliseconds, WORK_DIR);
    }
}
