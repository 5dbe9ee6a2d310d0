/*
 * Starts an external process and drains its standard output and standard error on two daemon
 * threads, passing each line to the consumer for that stream. Callers wait with waitFor, which
 * joins both reader threads after the process ends, so every line has reached the consumers before
 * it returns. The consumers can then be read back through the getters.
 */
package com.huawei.baize.base.commands.process;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * 启动的系统进程: 标准输出和错误输出逐行交给消费者处理
 *
 * @param <O> 标准输出消费者
 * @param <E> 错误输出消费者
 */
@Slf4j
public final class ProcessInfo<O extends Consumer<String>, E extends Consumer<String>> {
    private final Process process;

    private final O stdout;

    private final E stderr;

    private final Thread stdoutReader;

    private final Thread stderrReader;

    /**
     * 启动进程
     *
     * @param builder ProcessBuilder
     * @param stdout 标准输出消费者
     * @param stderr 错误输出消费者
     * @throws IOException 启动失败
     */
    public ProcessInfo(ProcessBuilder builder, O stdout, E stderr) throws IOException {
        this.stdout = stdout;
        this.stderr = stderr;
        // The process has to be started before pump is called, because the reader threads need its
        // streams and its pid for their names.
        this.process = builder.start();
        this.stdoutReader = pump(process.getInputStream(), stdout, "stdout");
        this.stderrReader = pump(process.getErrorStream(), stderr, "stderr");
    }

    private Thread pump(InputStream input, Consumer<String> consumer, String name) {
        Thread thread = new Thread(() -> {
            // Lines are decoded with the platform default charset.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, Charset.defaultCharset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    consumer.accept(line);
                }
            } catch (IOException e) {
                // A read failure is only logged and ends that reader thread; lines read before it
                // have already been delivered.
                log.warn("Read process {} failed: {}", name, e.getMessage());
            }
        }, "process-" + name + "-" + process.pid());
        // Daemon threads do not keep the JVM alive when a process never closes its output.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * 等待进程结束及输出读完
     *
     * @return this
     * @throws InterruptedException 中断
     */
    public ProcessInfo<O, E> waitFor() throws InterruptedException {
        process.waitFor();
        // Joining after exit waits for output still buffered in the pipes to be consumed.
        stdoutReader.join();
        stderrReader.join();
        return this;
    }

    /**
     * 限时等待进程结束, 超时则结束进程
     *
     * @param timeout 超时时长
     * @param unit 时长单位
     * @return 是否在时限内结束
     * @throws InterruptedException 中断
     */
    public boolean waitFor(long timeout, TimeUnit unit) throws InterruptedException {
        if (!process.waitFor(timeout, unit)) {
            // On timeout the reader threads are not joined, so consumers may still receive lines
            // after this returns false.
            process.destroyForcibly();
            return false;
        }
        stdoutReader.join();
        stderrReader.join();
        return true;
    }

    public O getStdout() {
        return stdout;
    }

    public E getStderr() {
        return stderr;
    }

    /**
     * 进程退出码
     *
     * @return 退出码
     */
    public int getExitValue() {
        // exitValue throws IllegalThreadStateException while the process is still running, so
        // waitFor must come first.
        return process.exitValue();
    }
}
