/*
 * Builds, checks, stores and loads the 1024-byte key records that the key managers use.
 * generateNewKey lays out a header, the key material, zero padding and a trailing SHA-256 digest
 * of everything before it. Root records hold 512 random bytes as they are, and work records hold
 * those bytes encrypted with a root key file. A key file is up to KEY_COUNT records back to back,
 * written whole, and checkKeys verifies it record by record. Integers are stored as 4-byte
 * big-endian values.
 */
package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CommonUtil;
import com.huawei.bsp.encrypt.cbb.KeyException;
import com.huawei.bsp.log.Logger;
import com.huawei.bsp.log.OssLogFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * 密钥管理工具类 .
 *
 */
public final class KeyManagerUtil {
    private static final Logger LOGGER = OssLogFactory.getLogger(KeyManagerUtil.class);

    public static final int KEYLEN_SEQUENCE_START = 4;

    public static final int TWO_LEN_INT = 2;

    public static final int KEYLEN_INT = 4;

    public static final int DOMAIN_ID = 8;

    public static final int VISION_ONE = 1;

    public static final int VISION_TWO = 2;

    public static final int KEYLEN_DIGEST = 32;

    public static final int KEYLEN_KEYMATIRIAL = 512;

    /**
     * Evaluates to 8 + 4 + 4 + 4 + 32 = 52, the offset of the material length field.
     */
    public static final int KEYLEN_KEYLEN_START =
            DOMAIN_ID + KEYLEN_INT + KEYLEN_INT + KEYLEN_INT + KEYLEN_DIGEST;

    public static final int KEYLEN_KEYMATIRIAL_START = 128;

    /**
     * Evaluates to 57: the length field ends at 56, and byte 56 holds the encrypted flag.
     * KEYLEN_PADLEN is therefore 128 - 57 = 71 zero bytes before the material.
     */
    public static final int KEYLEN_PAD_START =
            DOMAIN_ID + KEYLEN_INT + KEYLEN_INT + KEYLEN_INT + KEYLEN_DIGEST + KEYLEN_INT + 1;

    public static final int KEYLEN_PADLEN =
            KEYLEN_KEYMATIRIAL_START - KEYLEN_PAD_START;

    public static final int KEYLEN_ALGLEN_START = DOMAIN_ID;

    public static final int KEYLEN_TOTAL = 1024;

    public static final int KEY_COUNT = 16;

    private static final byte[] FILE_VERSION = new byte[] {0x01, 0x00, 0x00, 0x00};

    /**
     * 16385 is one byte more than the largest valid file. A larger file therefore reads more than
     * 16384 bytes, and checkKeys rejects it.
     */
    private static final int MAX_BUFFER_SIZE = KEY_COUNT * KEYLEN_TOTAL + 1;

    private KeyManagerUtil() {
    }

    public static byte[] generatSecureRandom(int len) {
        byte[] result = new byte[len];
        try {
            SecureRandom random = SecureRandom.getInstanceStrong();
            random.nextBytes(result);
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("Generates a random number exception", e);
            // fall back to the default secure generator instead of leaving zero bytes
            new SecureRandom().nextBytes(result);
        }
        return result;
    }

    public static byte[] sha256(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return md.digest(input);
        } catch (NoSuchAlgorithmException e) {
            // An empty array comes back if SHA-256 is unavailable, though every Java platform must
            // provide it.
            return new byte[0];
        }
    }

    public static byte[] generateNewRootKey(int version) {
        byte[] materialRandom = generatSecureRandom(KEYLEN_KEYMATIRIAL);
        return generateNewKey(version, materialRandom, false);
    }

    public static byte[] generateNewWorkKey(int version, File rootkey) throws CipherException {
        byte[] materialRandom = generatSecureRandom(KEYLEN_KEYMATIRIAL);
        byte[] materialRandomEncrypted =
                CipherManager.getInstance().encrypt(materialRandom, rootkey);
        return generateNewKey(version, materialRandomEncrypted, true);
    }

    /**
     * Writes the file version at 0, version + 1 at 4, algorithm id 2 at 8, 2048 iterations at 12
     * and 256 bits at 16. The salt sits at 20, the material length at 52 and the flag at 56,
     * followed by zeros up to 128, the material, more zeros and the 32-byte digest. For 512 bytes
     * of material, contentLen is 640.
     */
    public static byte[] generateNewKey(int version, byte[] material, boolean encrtyped) {
        byte[] fileVersionBytes = FILE_VERSION;
        byte[] versionBytes = intToBytes(version + 1);

        byte[] algNameBytes = intToBytes(VISION_TWO);
        byte[] algIterationBytes = intToBytes(2048);
        byte[] algKeylenBytes = intToBytes(KEYLEN_DIGEST * 8);
        byte[] algSalt = generatSecureRandom(KEYLEN_DIGEST);

        byte[] materialEncryp = booleanToBytes(encrtyped);
        byte[] materialLength = intToBytes(material.length);

        int contentLen = KEYLEN_KEYMATIRIAL_START + material.length;

        // For root material, paddLen is 1024 - 640 - 32 = 352. Material longer than 864 bytes
        // makes it negative, and the allocation throws.
        int paddLen = KEYLEN_TOTAL - contentLen - KEYLEN_DIGEST;
        byte[] padding = new byte[paddLen];
        Arrays.fill(padding, (byte) 0);

        byte[] padding2 = new byte[KEYLEN_PADLEN];
        Arrays.fill(padding2, (byte) 0);

        byte[] content = new byte[KEYLEN_TOTAL - KEYLEN_DIGEST];
        concat(content, fileVersionBytes, versionBytes, algNameBytes, algIterationBytes,
                algKeylenBytes, algSalt, materialLength, materialEncryp, padding2, material,
                padding);

        byte[] digest = sha256(content);
        byte[] result = new byte[KEYLEN_TOTAL];

        concat(result, content, digest);

        return result;
    }

    /**
     * Copies each source directly after the previous one. out must hold all of them: 128 header
     * bytes, material and padding fill exactly 992 bytes, then content plus digest fill 1024.
     */
    private static void concat(byte[] out, byte[]... src) {
        int len = 0;
        for (byte[] item : src) {
            System.arraycopy(item, 0, out, len, item.length);
            len += item.length;
        }
    }

    /**
     * ByteBuffer writes big-endian, so 2048 becomes 00 00 08 00. bytesToInt reads the first four
     * bytes back the same way.
     */
    public static byte[] intToBytes(int val) {
        return ByteBuffer.allocate(KEYLEN_INT).putInt(val).array();
    }

    public static byte[] booleanToBytes(boolean param) {
        if (param) {
            return new byte[] {0x01};
        } else {
            return new byte[] {0x00};
        }
    }

    public static int bytesToInt(byte[] val) {
        return ByteBuffer.wrap(val).getInt();
    }

    public static void writeKeyFile(final byte[] content, final File file) throws KeyException {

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
     * Keeps only what one read call returns, copied to an exact-length array. An empty file makes
     * read return -1 and is rejected.
     */
    public static byte[] readKeyFile(final File file) throws KeyException {

        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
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
     * Returns the record count. Input outside 1024 to 16384 bytes fails. A single record must end
     * with the SHA-256 of its first 992 bytes, and longer input checks its first record and then
     * recurses on the rest. For example, 3072 bytes give 3, while 1500 bytes fail because the
     * 476-byte remainder is too short.
     */
    public static int checkKeys(byte[] keys) throws KeyException {
        if (keys.length < KEYLEN_TOTAL || keys.length > KEYLEN_TOTAL * KEY_COUNT) {
            throw new KeyException("invalid key length.");
        }
        if (keys.length == KEYLEN_TOTAL) {
            byte[] content = new byte[KEYLEN_TOTAL - KEYLEN_DIGEST];
            System.arraycopy(keys, 0, content, 0, content.length);
            byte[] digest = sha256(content);
            for (int i = 0; i < digest.length; i++) {
                if (keys[content.length + i] != digest[i]) {
                    throw new KeyException("invalid key digest.");
                }
            }
            return 1;
        } else {
            byte[] first = new byte[KEYLEN_TOTAL];
            System.arraycopy(keys, 0, first, 0, KEYLEN_TOTAL);
            KeyManagerUtil.checkKeys(first);
            byte[] other = new byte[keys.length - KEYLEN_TOTAL];
            System.arraycopy(keys, KEYLEN_TOTAL, other, 0, other.length);
            return 1 + KeyManagerUtil.checkKeys(other);
        }
    }

    /**
     * Reads bytes 4 to 7. Given a whole file, this is the version of the first record.
     */
    public static byte[] getKeyVersionBytes(byte[] key) {
        byte[] version = new byte[KEYLEN_INT];
        System.arraycopy(key, KEYLEN_SEQUENCE_START, version, 0, KEYLEN_INT);
        return version;
    }

    public static int getKeyVersionInt(byte[] key) {
        byte[] version = getKeyVersionBytes(key);
        return KeyManagerUtil.bytesToInt(version);
    }

}
