package com.huawei.baize.base.commands.process;

import com.huawei.baize.base.annotations.NotNull;
import com.huawei.baize.base.common.Conditions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 主要是对ProcessBuilder和Process的包装
 */
@Slf4j
public final class ProcessUtils {
    /**
     * Shared by every build overload that rejects an empty command.
     */
    private static final String COMMANDS_MUST_BE_NON_EMPTY = "Commands must be non-empty";

    private ProcessUtils() {
    }


    /**
     * 构建执行命令
     *
     * @param commands 多字符串命令
     * @return ProcessBuilder
     */
    public static ProcessBuilder build(String... commands) {
        // An empty command is rejected before any ProcessBuilder is created.
        Conditions.requireArgument(commands.length != 0, COMMANDS_MUST_BE_NON_EMPTY);
        return new ProcessBuilder(commands);
    }

    /**
     * 构建执行命令
     *
     * @param commands 字符串命令列表
     * @return ProcessBuilder
     */
    public static ProcessBuilder build(List<String> commands) {
        Conditions.requireArgument(CollectionUtils.isNotEmpty(commands), COMMANDS_MUST_BE_NON_EMPTY);
        return new ProcessBuilder(commands);
    }

    /**
     * 构建执行命令
     *
     * @param env      环境变量
     * @param commands 多字符串命令
     * @return ProcessBuilder
     */
    public static ProcessBuilder build(@NotNull Map<String, String> env, String... commands) {
        Conditions.requireArgument(commands.length != 0, COMMANDS_MUST_BE_NON_EMPTY);
        ProcessBuilder pb = new ProcessBuilder(commands);
        // Entries are added to the builder's inherited environment and replace variables of the
        // same name. env must be non-null here, unlike the directory overloads.
        pb.environment().putAll(env);
        return pb;
    }

    /**
     * 构建执行命令
     *
     * @param env      环境变量
     * @param commands 字符串命令列表
     * @return ProcessBuilder
     */
    public static ProcessBuilder build(@NotNull Map<String, String> env, List<String> commands) {
        Conditions.requireArgument(CollectionUtils.isNotEmpty(commands), COMMANDS_MUST_BE_NON_EMPTY);
        ProcessBuilder pb = new ProcessBuilder(commands);
        pb.environment().putAll(env);
        return pb;
    }

    /**
     * 构建执行命令
     *
     * @param directory 执行命令的目录
     * @param env       环境变量
     * @param commands  多字符串命令
     * @return ProcessBuilder
     */
    public static ProcessBuilder build(File directory, Map<String, String> env, String... commands) {
        Conditions.requireArgument(commands.length != 0, COMMANDS_MUST_BE_NON_EMPTY);
        ProcessBuilder pb = new ProcessBuilder(commands);
        // A null directory keeps ProcessBuilder's default, the current process's working
        // directory.
        if (directory != null) {
            pb.directory(directory);
        }
        // A null or empty env leaves the inherited environment untouched.
        if (MapUtils.isNotEmpty(env)) {
            pb.environment().putAll(env);
        }
        return pb;
    }

    /**
     * 构建执行命令
     *
     * @param directory 执行命令的目录
     * @param env       环境变量
     * @param commands  字符串命令列表
     * @return ProcessBuilder
     */
    public static ProcessBuilder build(File directory, Map<String, String> env, List<String> commands) {
        Conditions.requireArgument(CollectionUtils.isNotEmpty(commands), COMMANDS_MUST_BE_NON_EMPTY);
        ProcessBuilder pb = new ProcessBuilder(commands);
        if (directory != null) {
            pb.directory(directory);
        }
        if (MapUtils.isNotEmpty(env)) {
            pb.environment().putAll(env);
        }
        return pb;
    }

    /**
     * 调用系统命令
     *
     * @param commands 命令
     * @return ProcessInfo
     * @throws IOException          异常
     * @throws InterruptedException 异常
     */
    public static ProcessInfo<ProcessResult, ProcessResult> run(String... commands) throws IOException, InterruptedException {
        // An empty array reaches build and fails the non-empty check there.
        return run(Arrays.asList(commands));
    }

    /**
     * 方法描述: 调用系统命令
     *
     * @param commands 命令列表
     * @return ProcessInfo
     */
    public static ProcessInfo<ProcessResult, ProcessResult> run(List<String> commands) throws IOException, InterruptedException {
        // Blocks until the process ends, with no time limit.
        return start(build(commands)).waitFor();
    }

    /**
     * 调用系统命令, 指定超时时长
     *
     * @param timeout  超时时长
     * @param timeUnit 时长单位
     * @param commands 系统命令
     * @throws IOException          异常
     * @throws InterruptedException 异常
     * @throws TimeoutException     异常
     */
    public static ProcessInfo<ProcessResult, ProcessResult> run(long timeout, TimeUnit timeUnit, String... commands) throws IOException, InterruptedException, TimeoutException {
        return run(timeout, timeUnit, Arrays.asList(commands));
    }

    /**
     * 调用系统命令, 指定超时时长
     *
     * @param timeout  超时时长
     * @param timeUnit 时长单位
     * @param commands 系统命令
     * @throws IOException          异常
     * @throws InterruptedException 异常
     * @throws TimeoutException     异常
     */
    public static ProcessInfo<ProcessResult, ProcessResult> run(long timeout, TimeUnit timeUnit, List<String> commands) throws IOException, InterruptedException, TimeoutException {
        ProcessInfo<ProcessResult, ProcessResult> processInfo = start(build(commands));
        // If the process has not exited within the limit, a TimeoutException is thrown and the
        // ProcessInfo is not returned to the caller.
        boolean exit = processInfo.waitFor(timeout, timeUnit);
        if (!exit) {
            throw new TimeoutException("Execute command timeout");
        }
        return processInfo;
    }

    /**
     * 调用系统命令, 指定超时时长
     *
     * @param timeout  超时时长
     * @param timeUnit 时长单位
     * @param builder ProcessBuilder
     * @throws IOException          异常
     * @throws InterruptedException 异常
     * @throws TimeoutException     异常
     */
    public static ProcessInfo<ProcessResult, ProcessResult> run(ProcessBuilder builder, long timeout, TimeUnit timeUnit) throws IOException, InterruptedException, TimeoutException {
        // The builder is used as given; its command list is not checked here.
        ProcessInfo<ProcessResult, ProcessResult> processInfo = start(builder);
        boolean exit = processInfo.waitFor(timeout, timeUnit);
        if (!exit) {
            throw new TimeoutException("Execute command timeout");
        }
        return processInfo;
    }

    /**
     * 纯启动，不阻塞
     *
     * @param builder ProcessBuilder
     * @return ProcessInfo
     * @throws IOException 异常
     */
    public static ProcessInfo<ProcessResult, ProcessResult> start(ProcessBuilder builder) throws IOException {
        // Each call gets fresh ProcessResult collectors for stdout and stderr. Returns without
        // waiting for the process.
        return new ProcessInfo<>(builder, new ProcessResult(), new ProcessResult());
    }

    /**
     * 纯启动，不阻塞
     *
     * @param builder ProcessBuilder
     * @param stdout  标准输出
     * @param stderr  错误输出
     * @return ProcessInfo
     * @throws IOException 异常
     */
    public static <O extends Consumer<String>, E extends Consumer<String>> ProcessInfo<O, E>
    start(ProcessBuilder builder, O stdout, E stderr) throws IOException {
        // Lets callers choose their own line consumers, e.g. NullProcessResult to drop output.
        return new ProcessInfo<>(builder, stdout, stderr);
    }
}
