package com.huawei.aamonitor.util.task;

import java.util.Map;

/**
 * 命令任务定义
 *
 *
 **/
public interface CmdTask {

    /**
     * 任务入口
     *
     * @param params 参数
     * @return 结果码
     * @throws CmdTaskException 命令任务异常
     */
    int execute(Map<String, String> params) throws CmdTaskException;

    /**
     * 命令名称
     *
     * @return 命令名称
     */
    String getCmd();
}
