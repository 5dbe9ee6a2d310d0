/*
 * Overrides the CipherManager1 password-hash and encryption operations with versioned byte
 * layouts. A password blob is a 4-byte hash version, a 16-byte salt and the PBKDF2 hash; new blobs
 * use version 2 (HMAC-SHA256), and version 1 (HMAC-SHA1) is still accepted on match. A ciphertext
 * blob is the 4-byte VERSION tag, a 4-byte key sequence and the AESCipherCBC output. The KeyType
 * picks the key files under the DefaultEnvUtil directories. Encryption always uses the latest key
 * version, while decryption uses the version recorded in the blob. The char[] methods wrap the
 * byte methods through CipherUtil.
 */
package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.encrypt.cbb.KeyException;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.encrypt.cbb.MaterialNameManager;

import java.io.File;
import java.security.Key;
import java.util.Arrays;

/**
 * CipherManager operation for version 2
 */
public class CipherManager2 extends CipherManager1 {

    /**
     * Format tag written as the first four bytes of every ciphertext; both decrypt paths reject
     * any other tag through checkVersionMatch.
     */
    private static final byte[] VERSION = new byte[] {0, 0, 0, 1 };

    /**
     * Tag of password hashes made with PBKDF2WithHmacSHA1; it is only read, never written.
     */
    private static final byte[] HASH_VERSION1 = new byte[] {0, 0, 0, 1 };

    /**
     * Tag of password hashes made with PBKDF2WithHmacSHA256; encodePasswordByte always writes this
     * one.
     */
    private static final byte[] HASH_VERSION2 = new byte[] {0, 0, 0, 2 };

    private static final int SALTLEN = 16;

    /**
     * Null or empty text is rejected before any salt is generated, so an empty password never
     * yields a blob.
     */
    @Override
    public byte[] encodePasswordByte(char[] text) throws CipherException {
        if (text == null || text.length == 0) {
            throw new CipherException("empty input.");
        }
        try {
            // generate salt
            byte[] salt = KeyManagerUtil.generatSecureRandom(SALTLEN);
            byte[] hash = PBKDF2WithHmacSHA256.passwordHash(text, salt);

            // The layout is version(4) + salt(16) + hash; for example, a 32-byte hash gives a
            // 52-byte result.
            byte[] result = new byte[HASH_VERSION2.length + salt.length + hash.length];
            System.arraycopy(HASH_VERSION2, 0, result, 0, HASH_VERSION2.length);
            System.arraycopy(salt, 0, result, HASH_VERSION2.length, salt.length);
            System.arraycopy(hash, 0, result, HASH_VERSION2.length + salt.length, hash.length);
            return result;
        } catch (KeyException e) {
            // Only a fixed message is kept; the KeyException cause is not attached.
            throw new CipherException("KeyException encodewordByte error.");
        }
    }

    @Override
    public boolean matchPasswordByte(byte[] encrypted, char[] text) throws CipherException {
        if (text == null || text.length == 0) {
            throw new CipherException("empty plain input.");
        }
        // More than 20 bytes are required so that the hash part after the version and salt has at
        // least one byte.
        if (encrypted == null || encrypted.length <= (SALTLEN + HASH_VERSION2.length)) {
            throw new CipherException("encrypted not valid.");
        }
        try {
            byte[] salt = new byte[SALTLEN];
            byte[] version = new byte[HASH_VERSION2.length];
            byte[] hash = new byte[encrypted.length - SALTLEN - HASH_VERSION2.length];
            System.arraycopy(encrypted, 0, version, 0, HASH_VERSION2.length);
            System.arraycopy(encrypted, HASH_VERSION2.length, salt, 0, SALTLEN);
            System.arraycopy(encrypted, HASH_VERSION2.length + SALTLEN, hash, 0, hash.length);
            byte[] target = null;
            // The stored version picks the hash function, so version 1 hashes still verify; any
            // other version returns false instead of throwing.
            if (Arrays.equals(version, HASH_VERSION2)) {
                target = PBKDF2WithHmacSHA256.passwordHash(text, salt);
            } else if (Arrays.equals(version, HASH_VERSION1)) {
                target = PBKDF2WithHmacSHA1.passwordHash(text, salt);
            } else {
                // unknow version
                return false;
            }
            // A match needs the same length and the same bytes as the hash recomputed from the
            // text and the stored salt.
            return Arrays.equals(hash, target);
        } catch (KeyException e) {
            throw new CipherException("KeyException match error.");
        }
    }

    @Override
    public char[] encodePasswordChar(char[] text) throws CipherException {
        byte[] encryptedBytes = encodePasswordByte(text);
        // Returns the CipherUtil text form of the version-2 byte blob, which matchPasswordChar
        // decodes again.
        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    @Override
    public boolean matchPasswordChar(char[] encrypted, char[] text) throws CipherException {
        if (text == null || text.length == 0) {
            throw new CipherException("empty plain input.");
        }
        // Only the encoded char length is checked here; the decoded byte length is checked again
        // in matchPasswordByte.
        if (encrypted == null || encrypted.length <= SALTLEN) {
            throw new CipherException("empty encrypted input.");
        }
        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        // For example, a decoded blob of 20 bytes or fewer fails there with "encrypted not valid."
        return matchPasswordByte(encryptedBytes, text);
    }

    @Override
    public byte[] encrypt(byte[] plain, KeyType type, String keyName) throws CipherException {
        // Any type other than ROOT or SHARE, null included, takes the work-key path.
        if (type == KeyType.ROOT) {
            return encryptByRootKey(plain, keyName);
        } else if (type == KeyType.SHARE) {
            return encryptByShareKey(plain, keyName);
        } else {
            return encryptByAppKey(plain, keyName);
        }
    }

    /**
     * For ROOT, the named file in the root key home is used directly as the root key, with no
     * work-key layer.
     */
    private byte[] encryptByRootKey(byte[] plain, String keyName) throws CipherException {
        File dir = new File(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getKeyFileByName(dir, keyName);
        return encrypt(plain, rootFile);
    }

    /**
     * For SHARE, the base root file and the named share key file both come from the root key home.
     */
    private byte[] encryptByShareKey(byte[] plain, String keyName) throws CipherException {
        File dir = new File(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getBaseFile(dir);
        File shareFile = MaterialNameManager.getKeyFileByName(dir, keyName);
        return encrypt(plain, rootFile, shareFile);
    }

    private byte[] encryptByAppKey(byte[] plain, String keyName) throws CipherException {
        // encrypt with the work key from the work key home, protected by the base root key
        File dir = new File(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getBaseFile(dir);
        // The work key home is resolved separately from the root key home, so the two can be
        // different directories.
        File appdir = new File(DefaultEnvUtil.getWorkKeyHome());
        File appFile = MaterialNameManager.getKeyFileByName(appdir, keyName);
        return encrypt(plain, rootFile, appFile);
    }

    @Override
    public char[] encrypt(char[] plain, KeyType type, String keyName) throws CipherException {
        if (plain == null || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }
        // The plaintext is converted to bytes, encrypted by the KeyType dispatch above, and the
        // bytes are zeroed before the blob is encoded as text.
        byte[] plainBytes = CipherUtil.encodeNoPadding(plain);
        byte[] encryptedBytes = encrypt(plainBytes, type, keyName);
        CipherUtil.clearArray(plainBytes);
        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    @Override
    public byte[] decrypt(byte[] encrypted, KeyType type, String keyName) throws CipherException {
        if (type == KeyType.ROOT) {
            return decryptByRootKey(encrypted, keyName);
        } else if (type == KeyType.SHARE) {
            return decryptByShareKey(encrypted, keyName);
        } else {
            return decryptByAppKey(encrypted, keyName);
        }
    }

    /**
     * The same file must be given on decrypt, and it must still hold the key version written in
     * the blob.
     */
    private byte[] decryptByRootKey(byte[] encrypted, String keyName) throws CipherException {
        File dir = new File(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getKeyFileByName(dir, keyName);
        return decrypt(encrypted, rootFile);
    }

    /**
     * Mirrors encryptByShareKey with the same base root file and named share file.
     */
    private byte[] decryptByShareKey(byte[] plain, String keyName) throws CipherException {
        File dir = new File(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getBaseFile(dir);
        File shareFile = MaterialNameManager.getKeyFileByName(dir, keyName);
        return decrypt(plain, rootFile, shareFile);
    }

    private byte[] decryptByAppKey(byte[] encrypted, String keyName) throws CipherException {
        // decrypt with the work key from the work key home, protected by the base root key
        File dir = new File(DefaultEnvUtil.getRootKeyHome());
        File rootFile = MaterialNameManager.getBaseFile(dir);
        File appdir = new File(DefaultEnvUtil.getWorkKeyHome());
        File appFile = MaterialNameManager.getKeyFileByName(appdir, keyName);
        return decrypt(encrypted, rootFile, appFile);
    }

    @Override
    public char[] decrypt(char[] encrypted, KeyType type, String keyName) throws CipherException {
        // Only the char input is checked here; decrypt(byte[], File...) checks the decoded bytes
        // again.
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }
        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        byte[] plainBytes = decrypt(encryptedBytes, type, keyName);
        // Plaintext bytes are turned back into chars and then zeroed, so only the returned char
        // array keeps the secret.
        char[] plain = CipherUtil.decodePlainText(plainBytes);
        CipherUtil.clearArray(plainBytes);
        return plain;
    }

    @Override
    public byte[] encrypt(byte[] plain, File rootkey) throws CipherException {
        if (plain == null || plain.length == 0) {
            throw new CipherException("empty input.");
        }
        if (rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }
        try {
            // The latest version is read from the root key file, and its number goes into the blob
            // so later decrypts find the same key after new versions are added.
            int sequenceInt = KeyManagerImpl2.getLatestVersion(rootkey);
            Key key = KeyManagerImpl2.readRootKey(rootkey, sequenceInt);
            byte[] enrypted = AESCipherCBC.encrypt(plain, key);

            // The layout is VERSION(4) + sequence(4) + AES output; for example, a 10-byte plain
            // gives 16 IV bytes plus 16 cipher bytes, so the result is 40 bytes.
            byte[] result = new byte[8 + enrypted.length];
            byte[] sequenceBytes = KeyManagerUtil2.intToBytes(sequenceInt);
            System.arraycopy(VERSION, 0, result, 0, 4);
            System.arraycopy(sequenceBytes, 0, result, 4, 4);
            System.arraycopy(enrypted, 0, result, 8, enrypted.length);
            return result;
        } catch (KeyException e) {
            // The message differs from the root+work path ("error2"), which tells the two callers
            // apart.
            throw new CipherException("KeyException encrypt error1.");
        }

    }

    @Override
    public byte[] encrypt(byte[] plain, File rootkey, File workkey) throws CipherException {
        if (plain == null || plain.length == 0) {
            throw new CipherException("empty input.");
        }
        if (rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }
        if (workkey == null || !workkey.isFile()) {
            throw new CipherException("workkey not valid.");
        }
        try {
            // The sequence comes from the work key file, not the root key file; readWorkKey then
            // reads that work key version using the root key file.
            int sequenceInt = KeyManagerImpl2.getLatestVersion(workkey);
            Key key = KeyManagerImpl2.readWorkKey(rootkey, workkey, sequenceInt);
            byte[] enrypted = AESCipherCBC.encrypt(plain, key);

            // The same 8-byte header as the root-only path, so a blob does not record whether one
            // or two key files were used.
            byte[] result = new byte[8 + enrypted.length];
            byte[] sequenceBytes = KeyManagerUtil2.intToBytes(sequenceInt);
            System.arraycopy(VERSION, 0, result, 0, 4);
            System.arraycopy(sequenceBytes, 0, result, 4, 4);
            System.arraycopy(enrypted, 0, result, 8, enrypted.length);
            return result;
        } catch (KeyException e) {
            throw new CipherException("KeyException encrypt error2.");
        }

    }

    @Override
    public char[] encrypt(char[] plain, File rootkey) throws CipherException {
        if (plain == null || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }
        byte[] plainBytes = CipherUtil.encodeNoPadding(plain);
        // Delegates to the root-only byte encrypt, which checks the file and writes the versioned
        // header.
        byte[] encryptedBytes = encrypt(plainBytes, rootkey);
        // clear plain bytes in memory
        CipherUtil.clearArray(plainBytes);
        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    @Override
    public char[] encrypt(char[] plain, File rootkey, File workkey) throws CipherException {
        if (plain == null || plain.length == 0) {
            throw new CipherException("empty plain. ");
        }
        byte[] plainBytes = CipherUtil.encodeNoPadding(plain);
        // Delegates to the root+work byte encrypt; plainBytes is zeroed only after the encrypted
        // blob comes back.
        byte[] encryptedBytes = encrypt(plainBytes, rootkey, workkey);
        // clear plain bytes in memory
        CipherUtil.clearArray(plainBytes);
        return CipherUtil.encodeEncryptedText(encryptedBytes);
    }

    @Override
    public byte[] decrypt(byte[] encrypted, File rootkey) throws CipherException {
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty input.");
        }
        if (rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }
        try {
            // get algorithm version
            byte[] algversion = new byte[4];
            // get key version
            byte[] keyversion = new byte[4];
            // get encrypted text
            byte[] encryptedtext = new byte[encrypted.length - 8];
            System.arraycopy(encrypted, 0, algversion, 0, 4);
            System.arraycopy(encrypted, 4, keyversion, 0, 4);
            System.arraycopy(encrypted, 8, encryptedtext, 0, encryptedtext.length);
            // The format tag must equal VERSION before any key is read, so a blob of another
            // format fails with "version not match."
            checkVersionMatch(VERSION, algversion);
            // The key version comes from bytes 4 to 7, so decryption uses whichever version
            // encrypted the data, not the latest one.
            int keyversioni = KeyManagerUtil2.bytesToInt(keyversion);
            Key mapkeyvalue = KeyManagerImpl2.readRootKey(rootkey, keyversioni);

            // The remaining bytes are the IV followed by the ciphertext, which is the layout
            // AESCipherCBC.decrypt expects.
            return AESCipherCBC.decrypt(encryptedtext, mapkeyvalue);
        } catch (KeyException e) {
            throw new CipherException("KeyException decrypt error.");
        }
    }

    @Override
    public byte[] decrypt(byte[] encrypted, File rootkey, File workkey) throws CipherException {
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty input.");
        }
        if (rootkey == null || !rootkey.isFile()) {
            throw new CipherException("rootkey not valid.");
        }
        if (workkey == null || !workkey.isFile()) {
            throw new CipherException("workkey not valid.");
        }
        try {
            // get algorithm version
            byte[] algversion = new byte[4];
            // get key version
            byte[] keyversion = new byte[4];
            // get encrypted text
            byte[] encryptedtext = new byte[encrypted.length - 8];
            System.arraycopy(encrypted, 0, algversion, 0, 4);
            System.arraycopy(encrypted, 4, keyversion, 0, 4);
            System.arraycopy(encrypted, 8, encryptedtext, 0, encryptedtext.length);
            // The tag check happens before readWorkKey, so a wrong-format blob never triggers a
            // key file read.
            checkVersionMatch(VERSION, algversion);
            int keyversioni = KeyManagerUtil2.bytesToInt(keyversion);
            // The work key version recorded in the blob is read from the work key file with the
            // root key file, as in the matching encrypt.
            Key mapkey = KeyManagerImpl2.readWorkKey(rootkey, workkey, keyversioni);

            return AESCipherCBC.decrypt(encryptedtext, mapkey);
        } catch (KeyException e) {
            throw new CipherException("KeyException decrypt error.");
        }
    }

    @Override
    public char[] decrypt(char[] encrypted, File rootkey) throws CipherException {
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }
        // Turns the text form back into the byte blob that decrypt(byte[], File) expects.
        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        byte[] plainBytes = decrypt(encryptedBytes, rootkey);
        char[] plain = CipherUtil.decodePlainText(plainBytes);
        // clear plain bytes in memory
        CipherUtil.clearArray(plainBytes);
        return plain;
    }

    @Override
    public char[] decrypt(char[] encrypted, File rootkey, File workey) throws CipherException {
        if (encrypted == null || encrypted.length == 0) {
            throw new CipherException("empty plain. ");
        }
        byte[] encryptedBytes = CipherUtil.decodeEncryptedText(encrypted);
        // The text is decoded to a blob, decrypted with the root and work files, and the
        // intermediate plaintext bytes are zeroed after conversion.
        byte[] plainBytes = decrypt(encryptedBytes, rootkey, workey);
        char[] plain = CipherUtil.decodePlainText(plainBytes);
        // clear plain bytes in memory
        CipherUtil.clearArray(plainBytes);
        return plain;
    }

    /**
     * Compares byte by byte and throws on the first difference instead of returning a result, so
     * callers need no check; a length mismatch also throws.
     */
    private void checkVersionMatch(byte[] v1, byte[] v2) throws CipherException {
        if (v1.length != v2.length) {
            throw new CipherException("version not match.");
        }
        for (int i = 0; i < v1.length; i++) {
            if (v1[i] != v2[i]) {
                throw new CipherException("version not match.");
            }
        }
    }

    @Override
    public void releaseKeyInMemory() {
        // Releases through KeyManagerImpl2, the same class that supplies every key this class
        // reads.
        KeyManagerImpl2.release();
    }
}
