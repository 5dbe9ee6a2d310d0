/*
 * Runs one external process as a Callable. It starts the command in the working directory, writes
 * each pipe string as a line to standard input and then closes it. It drains standard error on one
 * thread and reads standard output on another. It then waits up to the timeout and kills the
 * process if it is still running. The exit code and captured output are returned in a CmdResult,
 * and a timeout gives code -1.
 */
package com.huawei.aamonitor.util.cmd.impl;

import com.huawei.aamonitor.util.cmd.FileIO;
import com.huawei.aamonitor.util.cmd.model.CmdResult;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CmdRunner implements Callable<CmdResult> {
    private static final Logger LOGGER = LogManager.getLogger(CmdRunner.class);

    private static final int ERROR_CODE = -1;

    private static final String ERROR = "-1";

    private final String workDir;

    /**
     * Milliseconds, passed to process.waitFor.
     */
    private final long timeout;

    private final List<String> commands;

    private final List<String> pipes;

    /**
     * Argument order is pipes before commands, the reverse of CmdExecutor.executeShell.
     */
    public CmdRunner(List<String> pipes, List<String> commands, String workDir, long timeout) {
        this.workDir = workDir;
        this.commands = commands;
        this.timeout = timeout;
        this.pipes = pipes;
    }

    @Override
    public CmdResult call() {
        CmdResult result = new CmdResult();
        try {
            ProcessBuilder builder = new ProcessBuilder();

            setWorkDir(builder);

            builder.command(commands);

            Process process = builder.start();

            StreamGobbler errorGobbler = new StreamGobbler(process.getErrorStream());

            // Standard input is closed after writing, so a command that reads stdin sees end of
            // input.
            writeParam(pipes, process);

            errorGobbler.start();
            // The one-element array lets the lambda hand back its result; the join below makes
            // that write visible before message is read.
            String[] message = new String[1];
            Thread outputReader = new Thread(() -> {
                try {
                    message[0] = FileIO.getInstance().readStringFromStream(process.getInputStream());
                } catch (Exception e) {
                    LOGGER.error("Read command output failed.");
                }
            });
            outputReader.start();
            boolean executeResult = false;
            try {
                executeResult = process.waitFor(timeout, TimeUnit.MILLISECONDS);
            } finally {
                // Runs even if waitFor throws on interrupt, so the process is killed on a timeout
                // or an interrupt alike.
                if (!executeResult) {
                    process.destroyForcibly();
                }
            }
            // Waiting for the reader ensures message holds all output collected before the stream
            // ended.
            outputReader.join();
            result.setMessage(message[0]);
            // exitValue would throw while the process is still alive, so a timeout is reported as
            // -1 instead; e.g. a command hanging past a 5000 ms limit gives retCode "-1".
            int retCode = executeResult ? process.exitValue() : ERROR_CODE;

            result.setRetCode(String.valueOf(retCode));
            errorGobbler.join();
        } catch (IOException e) {
            // Raised, for example, by start when the executable is missing or not permitted to
            // run.
            result.setRetCode(ERROR);
            result.setMessage("Run command failed.The file does not exist or has no permission ");
            LOGGER.error("Run command failed, with IOException.");
        } catch (Exception e) {
            result.setRetCode(ERROR);
            result.setMessage("Run command failed." + e.getMessage());
            LOGGER.error("Run command failed.", e);
        }
        return result;
    }

    private void setWorkDir(ProcessBuilder builder) {
        // A null or blank directory leaves the JVM's current directory as the process directory.
        if (workDir == null || workDir.trim().isEmpty()) {
            return;
        }

        File dir = new File(workDir);

        builder.directory(dir);
    }

    /**
     * Reads and discards all of standard error so the child does not stall on a full error pipe;
     * nothing is kept.
     */
    static class StreamGobbler extends Thread {

        InputStream is;

        StreamGobbler(InputStream is) {
            super();
            super.setName(StreamGobbler.class.getSimpleName());
            this.is = is;
        }

        @Override
        public void run() {
            try {
                // drain the stream so the process does not block on a full pipe
                while (is.read() != -1) {
                }
            } catch (IOException x) {
                LOGGER.error("IOException.");
            }
        }
    }

    /**
     * Each parameter is flushed right after its newline, so the process receives the input line by
     * line.
     */
    private void writeParam(List<String> pipes, Process process) {
        try (var outputStreamWriter = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8);
             var writer = new BufferedWriter(outputStreamWriter)) {
            for (var param : pipes) {
                writer.write(param);
                writer.newLine();
                writer.flush();
            }
        } catch (IOException e) {
            LOGGER.error("IOException.");
        }
    }
}
