/*
 * Builds, writes, reads and checks 1024-byte key records. A record is a 128-byte header, then key
 * material from offset 128, zero padding up to byte 992, and a SHA-256 digest of those first 992
 * bytes. Root keys store 512 random bytes in the clear. Work keys store that random material
 * encrypted with a root key file and set the encrypted flag. checkKeys walks a run of concatenated
 * records, checking each digest and returning how many there are.
 */
package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CommonUtil;
import com.huawei.bsp.encrypt.cbb.KeyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Record layout: bytes 0-3 file version, 4-7 key version, 8-11 algorithm id, 12-15 iterations,
 * 16-19 key length, 20-51 salt, 52-55 material length, 56 encrypted flag, 57-127 zero fill,
 * material from 128, digest in the last 32 bytes.
 */
public final class KeyManagerUtil2 {
    /** 当前密钥文件版本. */
    private static final byte[] FILE_VERSION = {1, 0, 0, 0};

    /** 密钥文件中，序列号开始位置. */
    public static final int KEYLEN_SEQUENCE_START = 4;

    /** 密钥文件中，整型数据长度. */
    public static final int KEYLEN_INT = 4;

    /** 密钥文件中，摘要长度. */
    public static final int KEYLEN_DIGEST = 32;

    /** 密钥文件中，密钥长度. */
    public static final int KEYLEN_KEYMATIRIAL = 512;

    /** 密钥文件中，密钥长度起始位置. */
    public static final int KEYLEN_KEYLEN_START = 52;

    /** 密钥文件中，密钥起始位置. */
    public static final int KEYLEN_KEYMATIRIAL_START = 128;

    /** 密钥文件中，填充数据起始位置. */
    public static final int KEYLEN_PAD_START = 57;

    /** 密钥文件中，填充数据长度. */
    public static final int KEYLEN_PADLEN = 71;

    /** 密钥文件中，密钥算法信息开始位置. */
    public static final int KEYLEN_ALGLEN_START = 8;

    /** 一个根密钥的封装文件长度. */
    public static final int KEYLEN_TOTAL = 1024;

    /** 密钥个数. */
    public static final int KEY_COUNT = 16;

    /** 密钥缓冲区最大大小. */
    private static final int MAX_BUFFER_SIZE = 16385;

    private KeyManagerUtil2() {}

    /**
     * sha-256摘要.
     *
     * @param input 需要输入的内容
     * @return 返回摘要
     */
    public static byte[] sha256(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(input);
        } catch (NoSuchAlgorithmException e) {
            // When the platform lacks SHA-256, an empty array comes back instead of an exception.
            return new byte[0];
        }
    }

    /**
     * 生成一个根密钥.
     *
     * @param version 版本号
     * @return 返回一个新的根密钥
     */
    public static byte[] generateNewRootKey(int version) {
        // Root material is 512 bytes, so its padding is 1024 - 128 - 512 - 32 = 352 bytes.
        byte[] materialRandom = KeyManagerUtil.generatSecureRandom(KEYLEN_KEYMATIRIAL);
        return generateNewKey(version, materialRandom, false);
    }

    /**
     * The stored length is that of the ciphertext, which must still fit the 864 bytes between
     * offset 128 and the digest; encryption failures propagate as CipherException.
     */
    public static byte[] generateNewWorkKey(int version, File rootkey) throws CipherException {
        // 随机生成密钥材料
        byte[] materialRandom = KeyManagerUtil.generatSecureRandom(KEYLEN_KEYMATIRIAL);
        // 用根密钥加密密钥材料
        byte[] materialRandomEncrypted = CipherManager.getInstance(1)
            .encrypt(materialRandom, rootkey);
        return generateNewKey(version, materialRandomEncrypted, true);
    }

    /**
     * 生成新的密钥文件内容.
     * 
     * @param version 版本号
     * @param material 密钥内容
     * @param encrtyped 密钥是否加密
     * @return 密钥文件内容
     */
    public static byte[] generateNewKey(int version, byte[] material, boolean encrtyped) {
        // 文件版本号
        byte[] fileVersionBytes = FILE_VERSION;
        // 密钥版本号
        byte[] versionBytes = intToBytes(version + 1);
        // 算法名称
        byte[] algNameBytes = intToBytes(2);
        // 迭代次数: 2048
        byte[] algIterationBytes = intToBytes(2048);
        // 密钥长度：256
        byte[] algKeylenBytes = intToBytes(256);
        // 盐值：随机生成256位盐值
        byte[] algSalt = KeyManagerUtil.generatSecureRandom(32);
        // 加密标识
        byte[] materialEncryp = booleanToBytes(encrtyped);
        // 密钥长度
        byte[] materialLength = intToBytes(material.length);
        // 密钥后填充数据
        int contentLen = KEYLEN_KEYMATIRIAL_START + material.length;
        // This is the space left after the header and the material. Material longer than 864 bytes
        // makes it negative, and the allocation below then throws NegativeArraySizeException.
        int paddLen = KEYLEN_TOTAL - contentLen - KEYLEN_DIGEST;
        byte[] padding = new byte[paddLen];
        Arrays.fill(padding, (byte) 0);
        byte[] padding2 = new byte[KEYLEN_PADLEN];
        Arrays.fill(padding2, (byte) 0);
        // 组装
        byte[] content = new byte[KEYLEN_TOTAL - KEYLEN_DIGEST];
        // Argument order is the record layout, with the key version stored as version + 1. The
        // header adds up to 5*4 + 32 + 4 + 1 + 71 = 128 bytes, and with material and padding the
        // total is exactly 992.
        concat(content, fileVersionBytes, versionBytes, algNameBytes, algIterationBytes, algKeylenBytes, algSalt,
            materialLength, materialEncryp, padding2, material, padding);
        // 获取密钥摘要
        byte[] digest = sha256(content);
        byte[] result = new byte[KEYLEN_TOTAL];
        concat(result, content, digest);
        return result;
    }

    /**
     * 合并byte数组.
     *
     * @param out 输出数组
     * @param src 输入数组
     */
    private static void concat(byte[] out, byte[]... src) {
        // Copies each source back to back from offset 0; out must hold the sum of their lengths or
        // arraycopy throws.
        int len = 0;
        for (byte[] item : src) {
            System.arraycopy(item, 0, out, len, item.length);
            len += item.length;
        }
    }

    /**
     * Writes four bytes big-endian, the ByteBuffer default; for example, 2048 gives {0, 0, 8, 0}.
     */
    public static byte[] intToBytes(int val) {
        return ByteBuffer.allocate(4).putInt(val).array();
    }

    public static byte[] booleanToBytes(boolean param) {
        return param ? new byte[] {1} : new byte[] {0};
    }

    /**
     * Reads the first four bytes big-endian, the inverse of intToBytes; fewer than four bytes
     * throws BufferUnderflowException.
     */
    public static int bytesToInt(final byte[] val) {
        return ByteBuffer.wrap(val).getInt();
    }

    /**
     * 写文件.
     *
     * @param content 文件内容
     * @param file 文件
     * @throws KeyException 密钥异常
     */
    public static void writeKeyFile(byte[] content, File file) throws KeyException {
        // Overwrites any existing file; an IOException becomes a KeyException, and the stream is
        // closed in the finally block.
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(content);
        } catch (IOException e) {
            throw new KeyException("write key file failed.");
        } finally {
            CommonUtil.close(out);
        }
    }

    /**
     * 读取文件内容.
     *
     * @param file 文件名
     * @return 文件内容
     * @throws KeyException 密钥异常
     */
    public static byte[] readKeyFile(File file) throws KeyException {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The buffer is one byte larger than 16 records (16 * 1024 = 16384), so a longer file
            // yields 16385 bytes, which checkKeys rejects.
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            // This is a single read call, so its byte count sets the result length; an empty file
            // returns -1 and is rejected.
            int len = in.read(buffer);
            if (len <= 0) {
                throw new KeyException("key file is not valid.");
            }
            byte[] result = new byte[len];
            System.arraycopy(buffer, 0, result, 0, len);
            return result;
        } catch (IOException e) {
            throw new KeyException("read key file failed.");
        } finally {
            CommonUtil.close(in);
        }
    }

    /**
     * 校验密钥.
     *
     * @param keys 密钥文件内容
     * @return 密钥数量
     * @throws KeyException 密钥异常
     */
    public static int checkKeys(byte[] keys) throws KeyException {
        // Accepts 1024 to 16384 bytes, at most KEY_COUNT records; any other length throws.
        if (keys.length >= KEYLEN_TOTAL && keys.length <= MAX_BUFFER_SIZE - 1) {
            if (keys.length == KEYLEN_TOTAL) {
                byte[] content = new byte[KEYLEN_TOTAL - KEYLEN_DIGEST];
                System.arraycopy(keys, 0, content, 0, content.length);
                // For a single record, SHA-256 is recomputed over bytes 0-991 and compared byte by
                // byte with bytes 992-1023.
                byte[] digest = sha256(content);
                for (int i = 0; i < digest.length; i++) {
                    if (keys[content.length + i] != digest[i]) {
                        throw new KeyException("invalid key digest.");
                    }
                }
                return 1;
            } else {
                // Longer input is split into the first record and the rest, and both are checked
                // recursively. For example, 2048 bytes returns 2, while 1500 bytes leaves a
                // 476-byte rest that throws, so only multiples of 1024 pass.
                byte[] first = new byte[KEYLEN_TOTAL];
                System.arraycopy(keys, 0, first, 0, KEYLEN_TOTAL);
                checkKeys(first);
                byte[] other = new byte[keys.length - KEYLEN_TOTAL];
                System.arraycopy(keys, KEYLEN_TOTAL, other, 0, other.length);
                return 1 + checkKeys(other);
            }
        } else {
            throw new KeyException("invalid key length.");
        }
    }

    /**
     * Returns record bytes 4-7, the stored version; key needs at least 8 bytes.
     */
    public static byte[] getKeyVersionBytes(final byte[] key) {
        byte[] version = new byte[KEYLEN_INT];
        System.arraycopy(key, KEYLEN_INT, version, 0, KEYLEN_INT);
        return version;
    }

    /**
     * A record built with version 0 decodes to 1.
     */
    public static int getKeyVersionInt(final byte[] key) {
        byte[] version = getKeyVersionBytes(key);
        return bytesToInt(version);
    }
}
