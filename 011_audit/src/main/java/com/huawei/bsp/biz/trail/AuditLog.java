/*
 * Appends audit records to a per-application file as one JSON line each. The file path is resolved
 * by init or, lazily, on the first write. init and write are both static synchronized, so they
 * share the class lock. Records from this JVM therefore never interleave within a line.
 */
package com.huawei.bsp.biz.trail;

import com.huawei.bsp.biz.util.JsonUtil;
import com.huawei.bsp.deploy.util.DefaultEnvUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * The local trail audit log: one JSON line per record in $_APP_LOG_DIR/trail/&lt;app&gt;_audit.log.
 */
public final class AuditLog {
    private static final OssLog LOGGER = OssLogFactory.getLogger(AuditLog.class);

    private static volatile Path logFile;

    private AuditLog() {
    }

    /**
     * @param appName the application whose records follow
     */
    public static synchronized void init(String appName) {
        // A null or empty name falls back to "app", giving a file named app_audit.log in the trail
        // folder.
        String name = appName == null || appName.isEmpty() ? "app" : appName;
        logFile = new File(DefaultEnvUtil.getAppLogDir() + File.separator + "trail", name + "_audit.log").toPath();
    }

    public static void record(AuditItem item) {
        write(item);
    }

    public static void record(AuditItemEx item) {
        write(item);
    }

    private static Path getLogFile() {
        // If no caller ran init, the first write resolves the path from the process's own app
        // name. init runs under the lock that write already holds, so the reentrant call cannot
        // deadlock.
        if (logFile == null) {
            init(DefaultEnvUtil.getAppName());
        }
        return logFile;
    }

    private static synchronized void write(Object item) {
        if (item == null) {
            return;
        }
        Path file = getLogFile();
        try {
            // Creating the trail folder on every write means the first record works even when the
            // folder does not exist yet.
            Files.createDirectories(file.getParent());
            Files.write(file, (JsonUtil.marshal(item) + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // An I/O failure is only logged, so the record is lost and the caller is not told.
            LOGGER.error("record trail audit log failed", e);
        }
    }
}
