package com.huawei.talc;

import com.huawei.bsp.deploy.util.DefaultEnvUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Lays out 015's shipped settings (015_talc/conf) under target/ for one test class and points talc at them
 * through the system properties it reads. Call before any talc class is loaded.
 */
public final class TalcTestSettings {
    private TalcTestSettings() {
    }

    /**
     * @param name test directory name
     * @param extraPolicy lines appended to the shipped talcmon_data_policy.cfg
     * @param withAgent whether the app version file names the talc agent for this process
     * @return the test directory
     */
    public static Path prepare(String name, String extraPolicy, boolean withAgent) throws IOException {
        // Reverse order deletes files before the directories that hold them, since a directory
        // must be empty to be removed; files left by an earlier run would otherwise be read as
        // this run's output. Failed deletes are ignored.
        Path dir = Paths.get("target", name).toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> old = Files.walk(dir)) {
                old.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Path conf = Files.createDirectories(dir.resolve("conf"));
        Path policy = conf.resolve("talcmon_data_policy.cfg");
        // extraPolicy goes after the shipped text plus a newline, so an empty string adds only a
        // blank line.
        Files.writeString(policy, Files.readString(Paths.get("015_talc/conf/etc/talcmon/talcmon_data_policy.cfg"))
                + extraPolicy + "\n");
        Path feature = Files.copy(Paths.get("015_talc/conf/pub/features/trace_feature.xml"),
                conf.resolve("trace_feature.xml"), StandardCopyOption.REPLACE_EXISTING);
        // talc reads only files that nobody but the owner can write
        Files.setPosixFilePermissions(policy, PosixFilePermissions.fromString("rw-r--r--"));
        Files.setPosixFilePermissions(feature, PosixFilePermissions.fromString("rw-r--r--"));
        System.setProperty("ConfFilePath", conf.toString());
        System.setProperty("TalcLogPath", Files.createDirectories(dir.resolve("log")).toString());
        System.setProperty("APP_NAME", "demo");
        if (withAgent) {
            // The shipped file names the process talcdemo-1-1; putting this JVM's process name
            // there makes that entry apply to this process.
            String appVersion = Files.readString(Paths.get("015_talc/conf/etc/app_version.json"))
                    .replace("talcdemo-1-1", DefaultEnvUtil.getProcessName());
            // When withAgent is false, APP_CONF_FILE is not cleared, so a value set earlier in the
            // same JVM stays in force.
            System.setProperty("APP_CONF_FILE", Files.writeString(dir.resolve("app_version.json"), appVersion)
                    .toString());
        }
        return dir;
    }
}
