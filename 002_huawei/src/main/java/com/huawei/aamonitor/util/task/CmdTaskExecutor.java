/*
 * Dispatches command-line arguments to a named command task. When the class loads, the single
 * instance registers each ArbEncryptionCmdTask constant and one SyncDRHaCmdTask under their getCmd
 * names. execute turns "-key value" pairs into a map, picks the task named by the "main" entry and
 * passes it the whole map.
 */
package com.huawei.aamonitor.util.task;

import com.huawei.aamonitor.cert.executor.SyncDRHaCmdTask;
import com.huawei.aamonitor.util.encryption.ArbEncryptionCmdTask;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 命令控制中心
 *
 *
 **/
public final class CmdTaskExecutor {

    public static final String CMD_KEY_PRE = "-";

    public static final String CMD_KEY_TASK_NAME = "main";

    private static final Logger LOGGER = LoggerFactory.getLogger(CmdTaskExecutor.class);

    private static final CmdTaskExecutor INSTANCE = new CmdTaskExecutor();

    private final Map<String, CmdTask> taskMap;

    private CmdTaskExecutor() {
        taskMap = new HashMap<>();
        Arrays.asList(ArbEncryptionCmdTask.values())
                .forEach(this::register);
        // Registered last, so it would replace an earlier task that has the same command name.
        register(new SyncDRHaCmdTask());
    }

    /**
     * 注册命令任务
     *
     * @param task 命令任务
     */
    private void register(CmdTask task) {
        taskMap.put(task.getCmd(), task);
    }

    /**
     * 获取单例对象
     *
     * @return 控制中心
     */
    public static CmdTaskExecutor getInstance() {
        return INSTANCE;
    }

    /**
     * 执行命令
     *
     * @param inputParam 命令
     * @return 结果码
     * @throws CmdTaskException 命令任务异常
     */
    public int execute(String[] inputParam) throws CmdTaskException {
        Map<String, String> params = dealInputParam(inputParam);
        // Without a "main" entry the call fails with CmdTaskException. A name with no registered
        // task raises NoSuchTaskException, which is a subclass of it.
        if (!params.isEmpty() && params.containsKey(CMD_KEY_TASK_NAME)) {
            // 任务名称
            String taskName = params.get(CMD_KEY_TASK_NAME);
            /* 检查任务是否存在 */
            if (!taskMap.containsKey(taskName)) {
                throw new NoSuchTaskException("not find this task: " + taskName);
            }
            LOGGER.info("start execute task: {}", taskName);
            CmdTask cmdTask = taskMap.get(taskName);
            return cmdTask.execute(params);
        } else {
            throw new CmdTaskException("invalid params");
        }
    }

    /**
     * 解析输入的参数
     *
     * @param inputParam 输入参数
     * @return 参数map
     */
    private Map<String, String> dealInputParam(String[] inputParam) {
        Map<String, String> paramsMap = new HashMap<>();
        for (int i = 0; i < inputParam.length; i++) {
            String key = inputParam[i];
            // 剔除非规范参数
            if (key.startsWith(CMD_KEY_PRE)) {
                // Takes the next element as the value. For {"-main","x","y","-k"} this gives
                // main=x, skips "y" and drops "-k" because it has no value. Repeated keys keep the
                // last value.
                i++;
                if (i < inputParam.length) {
                    // replaceFirst removes only the leading dash, so "--k" is stored as "-k".
                    paramsMap.put(key.replaceFirst(CMD_KEY_PRE, ""), inputParam[i]);
                }
            }
        }
        return paramsMap;
    }
}
