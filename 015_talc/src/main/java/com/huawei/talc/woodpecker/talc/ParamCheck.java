/*
 * Two static checks guard the feature XML before it is parsed. validatePath turns a path into its
 * canonical form and rejects anything not ending in trace_feature.xml. validateSize accepts only
 * an existing regular file smaller than 2 MiB. Both report failure through their return value,
 * null or false, and log it rather than throw.
 */
package com.huawei.talc.woodpecker.talc;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.woodpecker.util.FileLoadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileChannel;

import org.apache.commons.lang3.StringUtils;

/**
 * xml path, file size check
 *
 */

public class ParamCheck {

    private static final OssLog LOGGER = OssLogFactory.getLogger(ParamCheck.class);

    /**
     * configuration file size limit
     */
    private static final int FILE_SIZE = 1024 * 1024 * 2;

    /**
     * Returns the canonical path, or null when canonicalization fails or the name does not end in
     * trace_feature.xml (case-insensitive). An empty input only logs a warning and goes on to the
     * checks.
     */
    public static String validatePath(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            LOGGER.warn("the file path does not exist or is empty :{}", filePath);
        }
        filePath = FileLoadUtil.escapeSpace(filePath);
        File file = new File(filePath);
        String realPath = null;
        try {
            // Canonicalization resolves . and .. segments, so
            // /opt/pub/features/../features/a_trace_feature.xml becomes
            // /opt/pub/features/a_trace_feature.xml before the suffix test.
            realPath = file.getCanonicalPath();
            if (StringUtils.isEmpty(realPath)) {
                LOGGER.warn("get abs path failed.path is:{}", realPath);

                // This FileNotFoundException and the one below are IOExceptions, so the catch
                // below turns them into a null return.
                throw new FileNotFoundException("get abs path failed");
            }

            if (!StringUtils.endsWithIgnoreCase(realPath, "trace_feature.xml")) {
                LOGGER.error("validate path failed. path is:{}", realPath);
                throw new FileNotFoundException("validate path failed");
            }
        } catch (IOException exception) {
            LOGGER.error("get xml path list failed");
            realPath = null;
        }
        return realPath;
    }

    /**
     * the file length is greater than 2 MB. A maximum of 2 MB is allowed
     *
     * @param realPath file path
     * @return boolean
     */
    public static boolean validateSize(String realPath) {
        FileChannel fileChannel = null;
        FileInputStream fileInputStream = null;
        try {
            File file = new File(realPath);
            // A missing path or a directory falls through to return false.
            if (file.exists() && file.isFile()) {
                fileInputStream = new FileInputStream(file);
                fileChannel = fileInputStream.getChannel();
                // The test is strict: FILE_SIZE is 2,097,152 bytes, so a file of exactly that
                // length is rejected.
                if (fileChannel.size() < FILE_SIZE) {
                    LOGGER.warn("the file size is:{}", fileChannel.size());
                    return true;
                } else {
                    LOGGER.warn("file is too big, the file size is:{}", fileChannel.size());
                    // Caught by the IOException handler below, so the method returns false rather
                    // than throwing.
                    throw new FileNotFoundException("xml file is too big");
                }
            } else {
                LOGGER.error("file does not exist or is not a file");
            }
        } catch (IOException exception) {
            LOGGER.error("the file is open failed", exception);
        } finally {
            if (fileChannel != null) {
                try {
                    fileChannel.close();
                } catch (IOException exception) {
                    LOGGER.error("the file stream close failed");
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException exception) {
                    LOGGER.error("the file stream close failed");
                }
            }
        }
        return false;
    }

}
