package com.huawei.baize.base.io;

/**
 * 文件的操作选项集合。
 *
 */
public enum FileOption {
    /**
     * 仅文件。
     */
    ONLY_FILE,

    /**
     * 仅空目录。
     */
    ONLY_EMPTY_DIR,

    /**
     * 覆盖写，仅用于拷贝文件，适用于 <code>FileUtils#copyDir(Path, Path, FileOption)</code> </br>
     * 和 <code>FileUtils#copyFile(Path, Path, FileOption)</code> 两个方法
     */
    COPY_OVERWRITE
}
