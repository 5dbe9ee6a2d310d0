/*
 * Checks a command against a set of forbidden shell characters, then runs it on a cached thread
 * pool through a CmdRunner, bounding the wait with the same timeout the runner uses. Failures are
 * mapped into a CmdResult: "-1" for rejected input, an interrupt or an execution error, and
 * "10001" when this outer wait times out. The pool is shut down after every call and recreated on
 * the next one; the field is touched only inside blocks synchronized on the instance.
 */
package com.huawei.aamonitor.util.cmd.impl;

import com.huawei.aamonitor.util.cmd.model.CmdResult;
import com.huawei.raft.thread.ThreadFactoryFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class DefaultCmdExecutor implements CmdExecutor {
    private static final Logger LOGGER =
            LogManager.getLogger(DefaultCmdExecutor.class);

    private static final DefaultCmdExecutor INST = new DefaultCmdExecutor();

    /**
     * Any one of these characters in the prefix or the command rejects the whole call.
     */
    private static final Set<Character> BLACK_CHARS_LIST = new HashSet<>();

    /**
     * Replaced under the lock whenever an earlier call has shut it down.
     */
    private ExecutorService executor =
            Executors.newCachedThreadPool(ThreadFactoryFactory.getThreadFactory("CmdExecutors"));

    static {
        BLACK_CHARS_LIST.add('|');
        BLACK_CHARS_LIST.add('&');
        BLACK_CHARS_LIST.add('`');
        BLACK_CHARS_LIST.add(';');
        BLACK_CHARS_LIST.add('$');
        BLACK_CHARS_LIST.add('>');
        BLACK_CHARS_LIST.add('<');
        BLACK_CHARS_LIST.add('!');
        BLACK_CHARS_LIST.add('\\');
    }

    private DefaultCmdExecutor() {
    }

    public static DefaultCmdExecutor instance() {
        return INST;
    }

    @Override
    public CmdResult executeShell(List<String> executors, List<String> pipes, String command,
                                  int timeoutMilliseconds, String workDir) {
        CmdResult result = new CmdResult();

        // Only the prefix elements and the command are scanned; e.g. "ls; rm" is rejected because
        // of the semicolon and is never started.
        if (!checkCommandInject(executors) || !checkCommandInject(command)) {
            result.setRetCode("-1");

            result.setMessage("Command inject.");

            LOGGER.error("Command inject.");

            return result;
        }
        // Copied so that appending the command leaves the caller's list unchanged.
        List<String> commands = new ArrayList<>(executors);

        commands.add(command);

        Future<CmdResult> future;
        synchronized (this) {
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newCachedThreadPool(ThreadFactoryFactory.getThreadFactory("CmdExecutors"));
            }
            future = executor.submit(
                    new CmdRunner(pipes, commands, workDir, timeoutMilliseconds));
        }

        try {
            // The runner applies the same limit to the process, so this wait can expire first and
            // give 10001 rather than the runner's -1.
            result = future.get(timeoutMilliseconds, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            result.setRetCode("-1");

            result.setMessage("InterruptedException:" + e.getMessage());

            // cancel(true) interrupts the runner thread; an interrupt during waitFor makes the
            // runner's finally block kill the process.
            future.cancel(true);

            LOGGER.error("execute shell failed. InterruptedException: ", e);
        } catch (ExecutionException e) {
            result.setRetCode("-1");

            result.setMessage("ExecutionException:" + e.getMessage());

            future.cancel(true);

            LOGGER.error("execute shell failed. ExecutionException: ", e);
        } catch (TimeoutException e) {
            result.setRetCode("10001");

            result.setMessage("Run command timeout");

            future.cancel(true);

            LOGGER.error("execute shell failed. TimeoutException: ", e);

        } finally {
            synchronized (this) {
                // shutdown lets already submitted tasks finish but refuses new ones, which is why
                // executeShell recreates the pool before it submits.
                executor.shutdown();
            }
        }

        return result;
    }

    @Override
    public boolean checkCommandInject(List<String> commands) {
        // Null or empty lists pass; a null element would throw a NullPointerException at
        // toCharArray.
        if (commands == null || commands.isEmpty()) {
            return true;
        }

        for (String command : commands) {
            char[] cmdChars = command.toCharArray();
            for (char cmdChar : cmdChars) {
                if (BLACK_CHARS_LIST.contains(cmdChar)) {
                    return false;
                }
            }

        }
        return true;
    }

    @Override
    public boolean checkCommandInject(String command) {
        // Null or empty commands pass the check.
        if (StringUtils.isEmpty(command)) {
            return true;
        }
        char[] cmdChars = command.toCharArray();
        for (char cmdChar : cmdChars) {
            if (BLACK_CHARS_LIST.contains(cmdChar)) {
                return false;
            }
        }
        return true;
    }
}
