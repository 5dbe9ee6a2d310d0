/*
 * Makes random lowercase hex strings from bytes drawn from SecureRandom.getInstanceStrong,
 * fetching a new generator on each call. genCode(size) fills size random bytes and turns each byte
 * into two hex characters, so the result is twice size long; the default of 24 bytes gives 48
 * characters.
 */
package com.huawei.bsp.biz.base;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * 加密随机串
 */
public class SecureRandGenBase {

    private static final OssLog LOGGER = OssLogFactory.getLogger(SecureRandGenBase.class);

    private static final int DEFAULT_SIZE = 24;

    /**
     * generate a random 24-length string
     * 
     * @return the random string
     */
    public static String genCode() {
        return genCode(DEFAULT_SIZE);
    }

    /**
     * generate a random string with specific length
     * 
     * @param size the length
     * @return the string
     */
    public static String genCode(int size) {
        // create a random sequence
        SecureRandom random = getSecureRandom();
        // A size of 0 gives an empty string, and a negative size throws NegativeArraySizeException
        // here.
        byte[] bytes = new byte[size];
        random.nextBytes(bytes);

        return toString(bytes);
    }

    private static final char[] HIGH_DIGITS =
        new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Byte 0xA7 (-89 as a signed byte) gives (0xFFFFFFA7 & 0xf0) >> 4 = 10, which maps to 'a', and
     * 0xA7 & 0x0f = 7, which maps to '7', so the pair is "a7". Masking before the shift keeps the
     * sign-extended bits out of the index.
     */
    private static String toString(byte[] bytes) {
        int n = bytes.length;
        char[] buf = new char[n << 1];
        for (int i = 0; i < n; i++) {
            buf[i << 1] = HIGH_DIGITS[(bytes[i] & 0xf0) >> 4];
            buf[(i << 1) + 1] = HIGH_DIGITS[bytes[i] & 0x0f];
        }
        return new String(buf);
    }

    /**
     * The checked NoSuchAlgorithmException, thrown when no strong algorithm is configured, is
     * turned into an unchecked IllegalStateException so genCode declares no checked exception.
     */
    private static SecureRandom getSecureRandom() {
        SecureRandom rand;
        try {
            rand = SecureRandom.getInstanceStrong();
        } catch (NoSuchAlgorithmException nsae) {
            LOGGER.error("no such algorithm", nsae.getClass().getName());
            throw new IllegalStateException("no such algorithm");
        }
        return rand;
    }
}
