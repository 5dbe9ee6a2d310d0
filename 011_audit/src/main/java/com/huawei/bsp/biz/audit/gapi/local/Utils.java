/*
 * Shared constants and helpers for the local audit files. It converts record lengths and counts to
 * and from 4-byte big-endian form, picks the digest size by cipher mode, and lists data files and
 * their companion index files. It also decodes strict UTF-8 and closes or renames files while only
 * logging failures. The mode check reads the file system on every call, so getDigestLength can
 * change if the flag file appears or disappears while running.
 */
package com.huawei.bsp.biz.audit.gapi.local;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class Utils {
    /**
     * Size of each length prefix and of the record-count field, matching the four bytes produced
     * by intToByteArray.
     */
    public static final int TAG_LENGTH = 4;
    public static final int DIGEST_STATE_SECRET_KMC_BYTE_LENGTH = 136;
    public static final int DIGEST_KMC_BYTE_LENGTH = 104;
    static final byte[] OLD_SUPPORT_VERSION = "@1.0".getBytes(StandardCharsets.UTF_8);
    static final byte[] NEW_SUPPORT_VERSION = "@2.0".getBytes(StandardCharsets.UTF_8);
    /**
     * Largest record count a file may declare before its load is skipped.
     */
    static final int MAX_LENGTH = 10000;
    static final byte[] DIGEST_FLAG = "#%%#".getBytes(StandardCharsets.UTF_8);
    static final String INDEX_FILE_EXT = "index";
    static final int DIGEST_BYTE_LENGTH = 52;
    /**
     * Upper bound in bytes for the content of one record.
     */
    static final int CONTENT_LOG_LENGTH = 51200;
    static final int BATCH_LENGTH = 1000;
    private static final OssLog LOGGER = OssLogFactory.getLogger(Utils.class);
    private static final String CIPHER_ROOT = System.getenv("CIPHER_ROOT");


    /**
     * Big-endian order: 258 becomes {0, 0, 1, 2}; negative values keep their two's-complement
     * bits.
     */
    static byte[] intToByteArray(int num) {
        byte[] result = new byte[4];
        result[0] = (byte) (num >> 24 & 0xFF);
        result[1] = (byte) (num >> 16 & 0xFF);
        result[2] = (byte) (num >> 8 & 0xFF);
        result[3] = (byte) (num & 0xFF);

        return result;
    }

    // 非安全模式下，获取文件摘要长度为52，kmc加密模式下获取摘要长度为104
    public static int getDigestLength() {
        if (isKmcMode()) {
            return DIGEST_KMC_BYTE_LENGTH;
        }
        return DIGEST_BYTE_LENGTH;
    }

    /**
     * Inverse of intToByteArray, reading only the first four bytes: {0, 0, 1, 2} gives 258.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int intValue = bytes[3] & 0xFF;
        intValue += (bytes[2] & 0xFF) << 8;
        intValue += (bytes[1] & 0xFF) << 16;
        intValue += (bytes[0] & 0xFF) << 24;
        return intValue;
    }

    static void rename(String oldName, String newName) {
        // A failed rename is only logged, so the caller cannot tell that it failed.
        if (!FileUtils.getFile(oldName).renameTo(FileUtils.getFile(newName))) {
            LOGGER.error("rename fail");
        }
    }

    static Collection<File> listDataFiles(File baseDir) {
        if (!baseDir.exists()) {
            return Collections.emptyList();
        }
        // Data files are those whose names do not end in the index suffix; FalseFileFilter stops
        // descent into subdirectories, so only direct children are listed.
        NotFileFilter dataFileFilter = new NotFileFilter(new SuffixFileFilter(INDEX_FILE_EXT));
        return FileUtils.listFiles(FileUtils.getFile(baseDir), dataFileFilter, FalseFileFilter.INSTANCE);
    }

    static File getIndexFile(File dataFile) {
        // For data file logs/a.dat this yields logs/a.dat.index in the same directory.
        return FileUtils.getFile(dataFile.getParent(), dataFile.getName() + "." + INDEX_FILE_EXT);
    }

    static boolean isTagLengthOverLimit(int length) {
        // Strictly greater, so a record of exactly 51200 bytes is still within the limit.
        return length > CONTENT_LOG_LENGTH;

    }

    static String byteToString(byte[] bytes) throws CharacterCodingException {
        // A fresh decoder reports malformed input as CharacterCodingException instead of
        // substituting replacement characters.
        CharsetDecoder coder = StandardCharsets.UTF_8.newDecoder();
        CharBuffer charBuffer = coder.decode(ByteBuffer.wrap(bytes));
        return charBuffer.toString();
    }


    public static boolean isKmcMode() {
        // KMC mode is the default: it holds whenever the flag file is absent from CIPHER_ROOT.
        File file = new File(CIPHER_ROOT, "cloudsop_cipher_mode.flag");
        return !file.exists();
    }


    /**
     * Null is ignored and close failures are only logged, so this can be called from finally
     * blocks without throwing.
     */
    static void closeResource(AutoCloseable resource) {
        try {
            if (null != resource) {
                resource.close();
            }
        } catch (Exception ex) {
            LOGGER.error("close resource failed");
        }
    }


    public static byte[] getOldSupportVersion() {
        // 防止外部修改OLD_SUPPORT_VERSION
        return Arrays.copyOf(OLD_SUPPORT_VERSION, OLD_SUPPORT_VERSION.length);
    }

    public static byte[] getNewSupportVersion() {
        // 防止外部修改NEW_SUPPORT_VERSION
        return Arrays.copyOf(NEW_SUPPORT_VERSION, NEW_SUPPORT_VERSION.length);
    }
}
