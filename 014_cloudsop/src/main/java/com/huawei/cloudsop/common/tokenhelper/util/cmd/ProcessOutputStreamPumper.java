/*
 * Writes a token string as UTF-8 to the standard input of a child process, packaged as a Callable
 * whose result is a status string.
 */
package com.huawei.cloudsop.common.tokenhelper.util.cmd;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ProcessOutputStreamPumper
 *
 */
public class ProcessOutputStreamPumper implements Callable<String> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessOutputStreamPumper.class);

    /**
     * Written verbatim, with no trailing newline added.
     */
    private final String encryptedToken;

    private final Process process;

    public ProcessOutputStreamPumper(String encryptedToken, Process process) {
        this.encryptedToken = encryptedToken;
        this.process = process;
    }

    /**
     * write the encrypted token to the standard input of the process
     */
    @Override
    public String call() {
        // An empty token or a missing process yields an empty string without touching any stream.
        if (StringUtils.isEmpty(this.encryptedToken) || this.process == null) {
            LOGGER.error("ProcessOutputStreamPumper error >> encryptedToken or process is null");
            return "";
        }
        // Try-with-resources closes the writer after the flush, and with it the process input
        // stream, which gives the child end of input. On an IOException the process is destroyed
        // instead.
        try (BufferedWriter writer = new BufferedWriter(
                new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8))) {
            writer.write(encryptedToken);
            writer.flush();
        } catch (IOException e) {
            LOGGER.error("ProcessOutputThread write command error", e);
            process.destroy();
        }
        return "wirte command success";
    }
}
