/*
 * Defines the cipher operations callers use: password hashing and matching, and encryption and
 * decryption with named keys or with explicit root and work key files. It also covers the V2
 * calls, including remote-key and re-encryption variants, and HMAC creation and checking.
 * Instances are not built by callers: getInstance returns a shared version 2 implementation, and
 * getInstance(int) returns version 1 only for the value 1. Each implementation is created lazily
 * in its own holder class, so the first request for a version constructs it once under the JVM's
 * thread-safe class initialisation. Byte and char overloads mirror each other for every operation.
 */
package com.huawei.bsp.encrypt.cbb;

import com.huawei.bsp.encrypt.cbb.impl.CipherManager1;
import com.huawei.bsp.encrypt.cbb.impl.CipherManager2;

import java.io.File;

/**
 * Cipher manager: password hashing, encryption with local key files, and the "V2" API that uses KMC or the local
 * keys as the environment says.
 */
public abstract class CipherManager {
    /**
     * The shared cipher manager (version 2).
     *
     * @return cipher manager
     */
    public static CipherManager getInstance() {
        return Version2.INSTANCE;
    }

    /**
     * The shared cipher manager of a version.
     *
     * @param version 1 or 2
     * @return cipher manager
     */
    public static CipherManager getInstance(int version) {
        // Any value other than 1, such as 0 or 3, falls back to version 2.
        return version == 1 ? Version1.INSTANCE : Version2.INSTANCE;
    }

    public abstract byte[] encodePasswordByte(char[] plain) throws CipherException;

    public abstract boolean matchPasswordByte(byte[] encrypted, char[] plain) throws CipherException;

    public abstract char[] encodePasswordChar(char[] plain) throws CipherException;

    public abstract boolean matchPasswordChar(char[] encrypted, char[] plain) throws CipherException;

    public abstract byte[] encrypt(byte[] plain, KeyType keyType, String keyName) throws CipherException;

    public abstract char[] encrypt(char[] plain, KeyType keyType, String keyName) throws CipherException;

    public abstract byte[] decrypt(byte[] encrypted, KeyType keyType, String keyName) throws CipherException;

    public abstract char[] decrypt(char[] encrypted, KeyType keyType, String keyName) throws CipherException;

    public abstract byte[] encrypt(byte[] plain, File rootkey) throws CipherException;

    public abstract byte[] encrypt(byte[] plain, File rootkey, File workkey) throws CipherException;

    public abstract char[] encrypt(char[] plain, File rootkey) throws CipherException;

    public abstract char[] encrypt(char[] plain, File rootkey, File workkey) throws CipherException;

    public abstract byte[] decrypt(byte[] encrypted, File rootkey) throws CipherException;

    public abstract byte[] decrypt(byte[] encrypted, File rootkey, File workkey) throws CipherException;

    public abstract char[] decrypt(char[] encrypted, File rootkey) throws CipherException;

    public abstract char[] decrypt(char[] encrypted, File rootkey, File workkey) throws CipherException;

    /**
     * Abstract hook for dropping key material held in memory; what is held, and how it is reloaded
     * afterwards, is left to each implementation.
     */
    public abstract void releaseKeyInMemory();

    public abstract byte[] encryptV2(byte[] plaintext, KeyType keyType, String localKeyName) throws CipherException;

    public abstract char[] encryptV2(char[] plaintext, KeyType keyType, String localKeyName) throws CipherException;

    public abstract byte[] encryptRemoteV2(byte[] plaintext, KeyType keyType, KeyMode keyMode, String keyName,
            String tenantName) throws CipherException;

    public abstract char[] encryptRemoteV2(char[] plaintext, KeyType keyType, KeyMode keyMode, String keyName,
            String tenantName) throws CipherException;

    public abstract byte[] reEncryptV2(byte[] encrypted, KeyType keyType, String localKeyName) throws CipherException;

    public abstract char[] reEncryptV2(char[] encrypted, KeyType keyType, String localKeyName) throws CipherException;

    public abstract byte[] decryptV2(byte[] encrypted, KeyType keyType, String localKeyName) throws CipherException;

    public abstract char[] decryptV2(char[] encrypted, KeyType keyType, String localKeyName) throws CipherException;

    public abstract byte[] hmacByteV2(char[] plaintext, String localKeyName) throws CipherException;

    public abstract char[] hmacCharV2(char[] plaintext, String localKeyName) throws CipherException;

    public abstract boolean hmacVerifyV2(byte[] hmacByte, char[] plaintext, String localKeyName)
            throws CipherException;

    public abstract boolean hmacVerifyV2(char[] hmacChar, char[] plaintext, String localKeyName)
            throws CipherException;

    /**
     * Holder idiom: CipherManager1 is built only when this class is first touched, which happens
     * only through getInstance(1), so code that uses version 2 alone never creates it.
     */
    private static final class Version1 {
        private static final CipherManager INSTANCE = new CipherManager1();
    }

    /**
     * This class loads on the first getInstance call that resolves to version 2, and that load
     * creates the single CipherManager2.
     */
    private static final class Version2 {
        private static final CipherManager INSTANCE = new CipherManager2();
    }
}
