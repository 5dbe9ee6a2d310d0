/*
 * Keeps a cached copy of the machine's host name, read from the Linux kernel file
 * /proc/sys/kernel/hostname. The static initializer reads it once when the class loads and hands a
 * HostNameWatcherTask to a single-thread executor. getHostName returns the cached value, which
 * stays empty until a read succeeds.
 */
package com.huawei.bsp.biz.audit.gapi.impl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostNameWatcher {
    private static final Logger LOG = LoggerFactory.getLogger(HostNameWatcher.class);
    static final String DIR_PATH =
            File.separator + "proc" + File.separator + "sys" + File.separator + "kernel";
    static final String FILENAME = "hostname";
    private static String hostName = "";

    static {
        try {
            // Any failure is logged so that class initialization still completes, leaving the host
            // name at whatever value was last set.
            parseHostName();
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(new HostNameWatcherTask());
            // shutdown refuses further tasks but lets the task already submitted run.
            executorService.shutdown();
        } catch (Throwable e) {
            LOG.error("start HostNameWatcherTask fail", e);
        }
    }

    private HostNameWatcher() {

    }

    public static String getHostName() {
        return hostName;
    }

    static void setHostName(String hostName) {
        HostNameWatcher.hostName = hostName;
    }

    static void parseHostName() {
        String newHostName = "";
        try {
            Path path = new File(DIR_PATH + File.separator + FILENAME).toPath();
            List<String> allLines = Files.readAllLines(path);
            if (CollectionUtils.isNotEmpty(allLines)) {
                // Only the first line is used; an empty file leaves newHostName empty.
                newHostName = allLines.get(0);
            }
        } catch (IOException e) {
            LOG.error("HostNameWatcher read hostName IOException.");
        }
        // An empty read or an IOException keeps the previous host name, and an unchanged name
        // causes no update and no warning.
        if (StringUtils.isNotEmpty(newHostName) && !newHostName.equals(getHostName())) {
            LOG.warn("HostNameWatcher change hostName to {}", newHostName);
            setHostName(newHostName);
        }
    }
}
