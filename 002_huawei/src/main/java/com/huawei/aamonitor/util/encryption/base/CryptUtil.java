package com.huawei.aamonitor.util.encryption.base;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-GCM加解密与敏感数据清零工具
 *
 */
public final class CryptUtil {
    private static final String AES_GCM = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptUtil() {
    }

    /**
     * 清零
     *
     * @param chars 字符数组，可为null
     */
    public static void fillZero(char[] chars) {
        if (chars != null) {
            Arrays.fill(chars, '\0');
        }
    }

    /**
     * 清零
     *
     * @param bytes 字节数组，可为null
     */
    public static void fillZero(byte[] bytes) {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    /**
     * 字符数组按UTF-8转字节数组
     *
     * @param chars 字符数组
     * @return 字节数组
     */
    public static byte[] toByteArray(char[] chars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] bytes = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        fillZero(buffer.array());
        return bytes;
    }

    /**
     * 字节数组按UTF-8转字符数组
     *
     * @param bytes 字节数组
     * @return 字符数组
     */
    public static char[] toCharArray(byte[] bytes) {
        CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(bytes));
        char[] chars = Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
        fillZero(buffer.array());
        return chars;
    }

    /**
     * AES-256-GCM加密，随机12字节IV
     *
     * @param key 32字节密钥
     * @param plain 明文
     * @return iv与密文
     * @throws CryptException 加密失败
     */
    public static CipherResult aes256gcmEncrypt(byte[] key, byte[] plain) throws CryptException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            return new CipherResult(iv, cipher.doFinal(plain));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptException("aes256gcm encrypt failed.", e);
        }
    }

    /**
     * AES-256-GCM解密
     *
     * @param key 32字节密钥
     * @param cipherBytes 密文
     * @param iv 加密时的IV
     * @return 明文
     * @throws CryptException 解密失败（密钥错误或密文被篡改）
     */
    public static byte[] aes256gcmDecrypt(byte[] key, byte[] cipherBytes, byte[] iv) throws CryptException {
        try {
            Cipher cipher = Cipher.getInstance(AES_GCM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, iv));
            return cipher.doFinal(cipherBytes);
        } catch (GeneralSecurityException | IllegalArgumentException | ProviderException e) {
            // a ciphertext shorter than the tag fails in the provider, like a tampered one
            throw new CryptException("aes256gcm decrypt failed.", e);
        }
    }
}
