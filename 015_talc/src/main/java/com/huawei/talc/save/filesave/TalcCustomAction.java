/*
 * A log4j2 rolling action that tidies old log files in basePath. It collects regular files whose
 * names contain fileName and end with filePostfix, leaving out the active file ending in
 * fileName+filePostfix. It sorts their paths as strings, applies the talc_perm_key permissions to
 * the last one, and deletes the lowest-sorted files until at most max remain. Failed deletions are
 * only logged, and execute returns true whenever it completes.
 */
package com.huawei.talc.save.filesave;

import com.huawei.talc.config.TalcConfigure;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.core.appender.rolling.action.AbstractAction;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.config.plugins.PluginAttribute;
import org.apache.logging.log4j.core.config.plugins.PluginFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a Core plugin named TalcCustom, so a log4j2 configuration can use it by that name;
 * log4j builds it through createTalcCustomAction.
 */
@Plugin(name = TalcCustomAction.PLUGIN_NAME, category = "Core", printObject = true)
public class TalcCustomAction extends AbstractAction {
    private static final Logger LOGGER = LoggerFactory.getLogger(TalcCustomAction.class);

    public static final String PLUGIN_NAME = "TalcCustom";

    private final String basePath;

    /**
     * How many old files execute leaves in place; the factory defaults it to 15.
     */
    private final int max;

    private final String fileName;

    private final String filePostfix;

    TalcCustomAction(final String basePath,
                     final int max,
                     final String fileName,
                     final String filePostfix) {
        this.basePath = basePath;
        this.max = max;
        this.fileName = fileName;
        this.filePostfix = filePostfix;
    }

    /**
     * 日志切割自定义action
     *
     * @return true/false
     * @throws IOException IO异常
     */
    public boolean execute() throws IOException {
        List<String> oldFileList = getOldFiles();
        int oldFileNum = oldFileList.size();

        // 没有老文件则直接返回
        if (oldFileNum <= 0) {
            return true;
        }

        // Paths sort as strings, so "app.2.log" sorts after "app.10.log" and is the one given the
        // new permissions.
        Collections.sort(oldFileList);
        // 按配置的权限设置最后一个老文件
        File latestFile = new File(oldFileList.get(oldFileNum - 1));
        String perm = TalcConfigure.getInstance().getProprty("talc_perm_key", "r--r-----");
        chmodLogFile(latestFile, perm);

        // 如果剩余的文件数目超过设定的值，执行清理操作
        if (oldFileNum <= max) {
            return true;
        }

        // Example: 18 old files and max 15 give delNum 3, so the first three sorted paths are
        // deleted and the last 15 are kept.
        int delNum = Math.subtractExact(oldFileNum, max);

        // 清理超过部分
        for (int i = 0; i < oldFileNum; i++) {
            if (i < delNum) {
                File doc = new File(oldFileList.get(i));
                if (doc.exists()) {
                    try {
                        if (!doc.delete()) {
                            LOGGER.info("Fail to delete oldFile.");
                        }
                    } catch (Exception e) {
                        LOGGER.info("Delete oldFile exception.");
                    }
                }
            }
        }

        return true;
    }

    /**
     * 对外创建
     *
     * @param basePath   日志文件基准路径
     * @param max        保留的老日志最大数目
     * @param fileName   关键字
     * @param filePostfix 文件后缀
     * @return TalcCustomAction
     */
    @PluginFactory
    public static TalcCustomAction createTalcCustomAction(
        @PluginAttribute("basePath") final String basePath,
        @PluginAttribute(value = "max", defaultInt = 15) final int max,
        @PluginAttribute("fileName") final String fileName,
        @PluginAttribute("filePostfix") final String filePostfix) {
        return new TalcCustomAction(basePath, max, fileName, filePostfix);
    }

    /**
     * Does nothing on Windows. Otherwise it replaces the file's whole permission set with the
     * parsed one, which must be in the nine-character form such as r--r-----.
     */
    private void chmodLogFile(final File logFile, String permission) throws IOException {
        if (FileSaveHelper.ISWINDOWS) {
            return;
        }

        Set<PosixFilePermission> perms = PosixFilePermissions.fromString(permission);

        PosixFileAttributes attr = Files.readAttributes(logFile.toPath(), PosixFileAttributes.class);
        attr.permissions().clear();

        Files.setPosixFilePermissions(logFile.toPath(), perms);
    }

    /**
     * Returns an empty list when basePath is not a directory or cannot be listed.
     */
    protected List<String> getOldFiles() {
        File filepath = new File(basePath);
        ArrayList<String> filePathList = new ArrayList<>();

        if (filepath.isDirectory()) {
            File[] files = filepath.listFiles(new TalcFileFilter());
            if (files != null) {
                for (File file : files) {
                    String currentFilename = file.getName();
                    // 排除当前日志文件，只收集带该后缀的老文件
                    if (!currentFilename.endsWith(fileName + filePostfix)) {
                        if (currentFilename.endsWith(filePostfix)) {
                            filePathList.add(file.getPath());
                        }
                    }
                }
            }
        }

        return filePathList;
    }

    /**
     * An inner class, so it reads the enclosing action's fileName. It accepts regular files whose
     * name contains fileName anywhere.
     */
    class TalcFileFilter implements FileFilter {
        @Override
        public boolean accept(final File pathname) {
            if (pathname.isFile() && pathname.getName().contains(fileName)) {
                return true;
            }
            return false;
        }
    }
}
