/*
 * Checks that the monitor root directory is present and ends the process if it is not. On each
 * task run it asks EnvsUtil for the root and tests it through the file helper.
 */
package com.huawei.aamonitor.thread;

import com.huawei.aamonitor.util.EnvsUtil;
import com.huawei.aamonitor.util.SystemToolUtil;
import com.huawei.aamonitor.util.file.AAMFileUtil;
import com.huawei.aamonitor.util.log.LogbackUtil;
import com.huawei.raft.thread.DRRunnable;

import org.apache.logging.log4j.Logger;

/**
 * CheckWorkPath
 *
 * 检查/opt/arbitration-monitor是否存在
 *
 */
public class CheckWorkPathThread extends DRRunnable
{
    private static final Logger LOG = LogbackUtil.getInstance();

    /**
     * 检查/opt/arbitration-monitor是否存在
     */
    @Override
    public void runTask()
    {
        // getMonitorRoot returns null when the variable is unset, missing or outside the allowed
        // prefix, so those cases reach this check too.
        if (!AAMFileUtil.exists(EnvsUtil.getMonitorRoot()))
        {
            LOG.error("monitorRoot not exist, exit");
            int errorCodeOne = 1;
            // Exit status 1 marks the missing-root failure.
            SystemToolUtil.exitProgram(errorCodeOne);
        }
    }

}
