/*
 * Command-line entry point that picks one job from the arguments and runs it. Arguments come from
 * the first stdin line, or from the JVM arguments when that line is empty or blank. The registered
 * task executor gets the first try. Only when it reports no matching task does control fall
 * through to a switch on the second argument. A non-zero task result or a task error ends the
 * process with that status.
 */
package com.huawei.aamonitor.util;

import com.huawei.aamonitor.cert.executor.CertDeadlineCheckExecutor;
import com.huawei.aamonitor.cert.executor.CertDeadlineQueryExecutor;
import com.huawei.aamonitor.cert.executor.CertMgmt;
import com.huawei.aamonitor.client.AAmonitorEtcdClient;
import com.huawei.aamonitor.server.config.LocalConfigs;
import com.huawei.aamonitor.util.task.CmdTaskException;
import com.huawei.aamonitor.util.task.CmdTaskExecutor;
import com.huawei.aamonitor.util.task.NoSuchTaskException;

import java.util.Scanner;

public final class CmdExecutor
{
    /**
     * Index of the command-type argument, so it reads the second element.
     */
    private static final int ARGS_NUM_1 = 1;

    private CmdExecutor()
    {
    }

    /**
     * 主调度方法
     *
     * @param args args
     */
    public static void main(String[] args)
    {
        // 从stdin读取参数，读不到时使用命令行参数
        Scanner scanner = new Scanner(System.in, "UTF-8");
        // Only one stdin line is read, and words are split on single spaces.
        String inputLine = scanner.hasNextLine() ? scanner.nextLine() : "";
        String[] inputParam = inputLine.split(" ");
        // An all-space line such as "   " splits to an empty array, because trailing empty strings
        // are dropped, so it also falls back to args.
        if (inputLine.isEmpty() || inputParam.length == 0)
        {
            inputParam = args;
        }
        scanner.close();
        // 通过传入的参数执行相应的任务
        if (exeCmdTask(inputParam))
        {
            return;
        }
        // Reached only when no registered task matched the arguments.
        exeByType(inputParam);
    }

    /**
     * Needs at least two arguments. With fewer, reading index 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static void exeByType(String[] inputParam)
    {
        // 第二个参数为命令类型
        String cmdType = inputParam[ARGS_NUM_1];
        // switch中用字符串替代枚举类型
        switch (cmdType)
        {
            case "isetcd":
                // A false result from the etcd client ends the process with status 1, while the
                // other branches return normally.
                if (!AAmonitorEtcdClient.runAAmonitorEtcdClient(inputParam))
                {
                    SystemToolUtil.exitProgram(1);
                }
                break;
            case "iscertmgmt":
                CertMgmt.runCertMgmt(inputParam);
                break;
            case "check_deadline":
                // The etcd clients are set up before the deadline check runs, so that order must
                // be kept.
                LocalConfigs.initAllEtcdClient();
                CertDeadlineCheckExecutor.getInstance().run();
                break;
            case "query_cert_deadline":
                CertDeadlineQueryExecutor.getInstance().run();
                break;
            default:
                SystemToolUtil.println("can not find the cmd type: " + cmdType);
                break;
        }
    }

    /**
     * Returns true when a registered task handled the arguments and false when none matched.
     * Failures end the process instead of returning.
     */
    private static boolean exeCmdTask(String[] inputParam)
    {
        int result;
        try
        {
            result = CmdTaskExecutor.getInstance().execute(inputParam);
            if (result != 0)
            {
                SystemToolUtil.exitProgram(result);
            }
            return true;
        }
        catch (NoSuchTaskException noSuchTaskException)
        {
            // The only path that returns false, which hands control to exeByType.
            return false;
        }
        catch (CmdTaskException cmdTaskException)
        {
            // A task error prints its message and exits with status 1.
            result = 1;
            SystemToolUtil.println(cmdTaskException.getMessage());
            SystemToolUtil.exitProgram(result);
        }
        return true;
    }
}
