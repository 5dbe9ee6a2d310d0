package com.huawei.talc.save.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FileUtils {

    /**
     * recursively collect the canonical paths of the files under filePath
     *
     * @param filePath:      path
     * @param resultFileName list the file paths are added to
     * @return file paths under filePath. If error return result what we have got
     */
    public static List<String> listFile(File filePath, List<String> resultFileName) {
        // This is null when filePath is not a directory or cannot be read, and the list is then
        // returned unchanged.
        File[] files = filePath.listFiles();
        if (files == null) {
            return resultFileName;
        }
        for (File file : files) {
            // Recurses, filling the same list at every level.
            if (file.isDirectory()) {
                listFile(file, resultFileName);
            } else {
                try {
                    resultFileName.add(file.getCanonicalPath());
                } catch (IOException e) {
                    // This stops only the current directory. The caller's loop carries on, because
                    // the recursive result is ignored.
                    return resultFileName;
                }
            }
        }
        return resultFileName;
    }
}
