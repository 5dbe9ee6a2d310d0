/*
 * Command-line entry that loads a KeyModify implementation by its fully qualified class name, runs
 * the operation named by the second argument, and ends the JVM. It exits with status 0 when the
 * operation returns true. After printing a message to standard output, it exits with status 1 for
 * a wrong argument count, a class that cannot be loaded, an unknown operation or a false result.
 */
package com.huawei.bsp.encrypt.cbb.keynamagement;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * 密钥管理的入口类，通过传入类名
 */
public class KeyReplaceTool
{
    /**
     * Used only to record a failure inside print, since print is the tool's only output path.
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(KeyReplaceTool.class);

    /**
     * 打印信息
     *
     * @param msg 打印的消息
     */
    private static void print(String msg)
    {
        // 不关闭写入器，避免关闭System.out导致后续输出丢失
        try
        {
            PrintWriter printer = new PrintWriter(new OutputStreamWriter(System.out, StandardCharsets.UTF_8));
            printer.write(msg);
            printer.flush();
        }
        catch (Exception exception)
        {
            // The failure is logged rather than rethrown, so the caller still goes on to
            // System.exit.
            LOGGER.error("encoding error with print information");
        }
    }

    /**
     * 显示使用帮助.
     */
    private static void usage()
    {
        print("Usage:\n");
        print("\tKeyReplaceTool className operation\n\n");
        print("\tclassName: Implementation class for interface KeyModify.\n");
        print("\toperation: Operations defined in KeyModify, which are MODIFY/BACKUP/RECOVER.\n");
        // Exits with status 1, so the return after each usage() call in main is never reached.
        System.exit(1);
    }

    /**
     * 错误
     *
     * @param msg 错误描述
     */
    private static void error(String msg)
    {
        print(msg);
        print("\n");
        System.exit(1);
    }

    /**
     * 成功
     */
    private static void success()
    {
        System.exit(0);
    }

    /**
     * 创建密钥实现类实例
     *
     * @param className 密钥实现类全名
     * @return 密钥实现类实例
     */
    private static KeyModify newClass(String className)
    {
        try
        {
            // The class needs an accessible no-argument constructor for newInstance to succeed.
            Class<?> kmClass = Class.forName(className);
            // Each of the three caught failures yields null, which main reports as "Bad
            // className."; a loaded class that is not a KeyModify is not caught here.
            return (KeyModify)kmClass.newInstance();
        }
        catch (ClassNotFoundException exceptionForClassNotFound)
        {
            return null;
        }
        catch (InstantiationException exceptionForInstantiation)
        {
            return null;
        }
        catch (IllegalAccessException exceptionForIllegalAccess)
        {
            return null;
        }
    }

    /**
     * 密钥工具入口.
     *
     * @param args 命令行参数
     */
    public static void main(String[] args)
    {
        // Exactly two arguments are required, for example "com.x.MyKey MODIFY"; any other count
        // prints usage and exits.
        if (args.length != 2)
        {
            usage();
            return;
        }

        KeyModify km = newClass(args[0]);
        if (km == null)
        {
            error("Bad className.");
            return;
        }

        boolean result = false;
        // Matching ignores case, so "backup" selects km.backup().
        if ("MODIFY".equalsIgnoreCase(args[1]))
        {
            result = km.modify();
        }
        else if ("BACKUP".equalsIgnoreCase(args[1]))
        {
            result = km.backup();
        }
        else if ("ROLLBACK".equalsIgnoreCase(args[1]))
        {
            result = km.rollback();
        }
        else
        {
            error("Bad operation.");
            return;
        }

        if (result)
        {
            success();
            return;
        }

        error("Failed to execute operation.");
    }
}
