/*
 * Derives keys with a named SecretKeyFactory algorithm from material, salt, iteration count and a
 * key length in bits. generateKey turns binary key material into a char password, derives a
 * secret, and rewraps its bytes as an AES key. It clears the spec password, the byte copy and the
 * intermediate secret before returning. passwordHash derives the same way from a char password but
 * returns the raw derived bytes.
 */
package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.encrypt.cbb.CommonUtil;
import com.huawei.bsp.encrypt.cbb.KeyException;
import com.huawei.bsp.log.Logger;
import com.huawei.bsp.log.OssLogFactory;

import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 使用PBKDF2算法生成密钥.
 */
public final class PBKDF2WithHmacSHA {
    private static final Logger LOGGER = OssLogFactory.getLogger(PBKDF2WithHmacSHA.class);

    /** 迭代次数. */
    public static final int KEYGEN_ITERATION = 2048;

    /** 盐值长度. */
    public static final int KEYGEN_SALTLEN = 256 / Byte.SIZE;

    /** 生成密钥长度. */
    public static final int KEYGEN_KEYLEN = 256;

    private PBKDF2WithHmacSHA() {}

    /**
     * 生成密钥.
     *
     * @param alg 密钥算法
     * @param keymaterial 密钥
     * @param salt 盐值
     * @param iteration 迭代计算次数
     * @param keylen 密钥明文长度
     * @return 密钥
     * @throws KeyException 密钥异常
     */
    public static Key generateKey(String alg, byte[] keymaterial, byte[] salt, int iteration, int keylen)
        throws KeyException {
        try {
            char[] material = CipherUtil.encodeEncryptedText(keymaterial);
            // keylen is in bits, so KEYGEN_KEYLEN of 256 gives 32 bytes; KEYGEN_SALTLEN is 256 / 8
            // = 32 bytes.
            PBEKeySpec keySpec = new PBEKeySpec(material, salt, iteration, keylen);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(alg);
            SecretKey seckey = secretKeyFactory.generateSecret(keySpec);
            keySpec.clearPassword();
            byte[] seckeyByte;
            synchronized (seckey) {
                seckeyByte = seckey.getEncoded();
            }
            // SecretKeySpec keeps its own copy of the bytes, so wiping seckeyByte and the
            // intermediate secret afterwards leaves the returned AES key intact.
            Key aeskey = new SecretKeySpec(seckeyByte, "AES");
            CipherUtil.clearArray(seckeyByte);
            CommonUtil.clearSecret(seckey);
            return aeskey;
        } catch (NoSuchAlgorithmException e) {
            // In both failure cases the error is logged and rethrown as a KeyException carrying
            // the same message.
            LOGGER.error("no key generate algorithm.");
            throw new KeyException("no key generate algorithm.");
        } catch (InvalidKeySpecException e) {
            LOGGER.error("no pbkdf2 key spec.");
            throw new KeyException("no pbkdf2 key spec.");
        }
    }

    /**
     * hash计算.
     *
     * @param alg 密钥算法
     * @param iteration 迭代次数
     * @param keylen 产出密钥长度
     * @param material 待计算的密钥
     * @param salt 盐值
     * @return 产出密钥的hash，明文
     * @throws KeyException 密钥产出异常
     */
    public static byte[] passwordHash(String alg, int iteration, int keylen, char[] material, byte[] salt)
        throws KeyException {
        try {
            // Unlike generateKey, the derived bytes are returned unwiped, and the caller owns
            // them.
            PBEKeySpec keySpec = new PBEKeySpec(material, salt, iteration, keylen);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(alg);
            SecretKey seckey = secretKeyFactory.generateSecret(keySpec);
            byte[] seckeyByte;
            synchronized (seckey) {
                seckeyByte = seckey.getEncoded();
            }
            // clearPassword wipes only the spec's copy; the caller's material array is left as it
            // is.
            keySpec.clearPassword();
            CommonUtil.clearSecret(seckey);
            return seckeyByte;
        } catch (NoSuchAlgorithmException e) {
            LOGGER.error("no hash algorithm.");
            throw new KeyException("no hash algorithm.");
        } catch (InvalidKeySpecException e) {
            LOGGER.error("no pbkdf2 key spec.");
            throw new KeyException("no pbkdf2 key spec.");
        }
    }
}
