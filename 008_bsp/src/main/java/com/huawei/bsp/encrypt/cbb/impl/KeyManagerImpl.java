/*
 * Creates and reads key files that are chains of 1024-byte records laid out by KeyManagerUtil.
 * Generating a root or work key writes a new file: a fresh record comes first, followed by the
 * records copied from an existing file, up to KEY_COUNT records in all. Work-key material is
 * encrypted with the root key file before it is stored. Reading selects one record by version, or
 * the highest version when 0 is asked for. generateKey then recovers that record's material and
 * hands it, with the record's salt, iteration count and length, to a PBKDF2 helper. Every call
 * reads the files again, and nothing is cached.
 */
package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.encrypt.cbb.KeyException;

import java.io.File;
import java.security.Key;

/**
 * 密钥管理实现类 .
 *
 */
public class KeyManagerImpl {

    private KeyManagerImpl() {

    }

    /**
     * newkey must not exist yet, and its parent folders are created if missing. With original null
     * the file holds one record with version 1. Otherwise the new version is one more than that of
     * original's first record, because getKeyVersionInt reads bytes 4 to 7 of the whole array and
     * generateNewKey adds 1.
     */
    public static void generateRootKey(File original, File newkey) throws KeyException {
        checkNotExistFile(newkey);
        byte[] key;
        if (original == null) {
            key = KeyManagerUtil.generateNewRootKey(0);
            KeyManagerUtil.writeKeyFile(key, newkey);
            CipherUtil.clearArray(key);
        } else {
            checkExistFile(original);
            byte[] keys = KeyManagerUtil.readKeyFile(original);
            // Checks the digest of every record and returns the record count, which decides below
            // whether the file is already full.
            int keyscount = KeyManagerUtil.checkKeys(keys);

            int ver = KeyManagerUtil.getKeyVersionInt(keys);
            key = KeyManagerUtil.generateNewRootKey(ver);

            byte[] result;
            // Below the cap the new record is just prepended. For example, 3 old records give a
            // 4096-byte file with the new key at offset 0.
            if (keyscount < KeyManagerUtil.KEY_COUNT) {
                result = new byte[key.length + keys.length];
                System.arraycopy(key, 0, result, 0, key.length);
                System.arraycopy(keys, 0, result, key.length, keys.length);
                KeyManagerUtil.writeKeyFile(result, newkey);
                CipherUtil.clearArray(result);
            } else {
                // At the cap the size stays at 16 records. The new key fills slot 0, and old slots
                // 0 to 13 move to slots 1 to 14 (16384 - 2048 = 14336 bytes). The next copy puts
                // old slot 15 back at slot 15, so old slot 14 is not written.
                result = new byte[KeyManagerUtil.KEY_COUNT * KeyManagerUtil.KEYLEN_TOTAL];
                System.arraycopy(key, 0, result, 0, key.length);
                System.arraycopy(keys, 0, result, key.length, keys.length - key.length * 2);
                System.arraycopy(keys, result.length - key.length, result,
                        result.length - key.length, key.length);

                KeyManagerUtil.writeKeyFile(result, newkey);
                CipherUtil.clearArray(result);
            }
            // The plaintext file bytes and the new key are overwritten with zeros once the file is
            // written.
            CipherUtil.clearArray(keys);
            CipherUtil.clearArray(key);
        }
    }

    /**
     * Follows the same steps as generateRootKey. The root key file must exist because
     * generateNewWorkKey encrypts the new material with it, and a CipherException from that comes
     * back as a KeyException with a prefixed message.
     */
    public static void generateWorkKey(File rootKey, File original, File newkey)
            throws KeyException {
        checkExistFile(rootKey);
        checkNotExistFile(newkey);
        byte[] key;
        byte[] result;
        try {
            if (original == null) {
                key = KeyManagerUtil.generateNewWorkKey(0, rootKey);
                KeyManagerUtil.writeKeyFile(key, newkey);

            } else {
                checkExistFile(original);
                byte[] keys = KeyManagerUtil.readKeyFile(original);

                int keyscount = KeyManagerUtil.checkKeys(keys);
                int ver = KeyManagerUtil.getKeyVersionInt(keys);

                key = KeyManagerUtil.generateNewWorkKey(ver, rootKey);

                if (keyscount < KeyManagerUtil.KEY_COUNT) {
                    result = new byte[key.length + keys.length];
                    System.arraycopy(key, 0, result, 0, key.length);
                    System.arraycopy(keys, 0, result, key.length, keys.length);

                    KeyManagerUtil.writeKeyFile(result, newkey);
                } else {
                    result = new byte[KeyManagerUtil.KEY_COUNT * KeyManagerUtil.KEYLEN_TOTAL];
                    System.arraycopy(key, 0, result, 0, key.length);
                    System.arraycopy(keys, 0, result, key.length, keys.length - key.length * 2);
                    System.arraycopy(keys, result.length - key.length, result,
                            result.length - key.length, key.length);
                    KeyManagerUtil.writeKeyFile(result, newkey);
                }
            }
        } catch (CipherException e) {
            throw new KeyException("encrypt work fail : " + e.getMessage());
        }
    }

    /**
     * The record is read from rootKey, and its material is recovered without any other key file.
     */
    public static Key readRootKey(File rootKey, int version) throws KeyException {
        byte[] key = readKey(rootKey, version);

        return generateKey(key, true, rootKey);
    }

    /**
     * The record is read from workKey, and rootKey is used only to decrypt that record's material.
     */
    public static Key readWorkKey(File rootKey, File workKey, int version) throws KeyException {
        byte[] key = readKey(workKey, version);

        return generateKey(key, false, rootKey);

    }

    public static int getLatestVersion(File keyfile) throws KeyException {
        byte[] key = readKey(keyfile, 0);
        return KeyManagerUtil.getKeyVersionInt(key);
    }

    /**
     * Copies the records one at a time into a single reused buffer. A nonzero version returns the
     * first record with that number. Version 0 remembers the index of the largest number seen, for
     * example index 1 for versions 3, 5, 4. That record is then copied back in, because later
     * records overwrote the buffer. A nonzero version that no record has ends in the exception.
     */
    private static byte[] readKey(File keyfile, int version) throws KeyException {
        byte[] keys = KeyManagerUtil.readKeyFile(keyfile);

        int keysCount = KeyManagerUtil.checkKeys(keys);

        int max = -1;
        int index = -1;
        byte[] key = new byte[KeyManagerUtil.KEYLEN_TOTAL];
        for (int i = 0; i < keysCount; i++) {
            System.arraycopy(keys, KeyManagerUtil.KEYLEN_TOTAL * i, key, 0,
                    KeyManagerUtil.KEYLEN_TOTAL);
            int number = KeyManagerUtil.getKeyVersionInt(key);

            if (version == 0) {
                if (number > max) {
                    max = number;
                    index = i;
                }
            } else {
                if (number == version) {
                    return key;
                }
            }
        }

        if (max != -1) {
            System.arraycopy(keys, KeyManagerUtil.KEYLEN_TOTAL * index, key, 0,
                    KeyManagerUtil.KEYLEN_TOTAL);
            return key;
        }

        throw new KeyException("invalid version param.");
    }

    private static void checkExistFile(File file) throws KeyException {
        if (!file.exists()) {
            throw new KeyException("file not exists :" + file.getName());
        }
    }

    /**
     * Refuses to overwrite an existing file. A null parent means a bare relative file name, so no
     * folder needs to be created.
     */
    private static void checkNotExistFile(File newkey) throws KeyException {
        if (newkey.exists()) {
            throw new KeyException("file already exists :" + newkey.getName());
        }
        File newkeyParent = newkey.getParentFile();
        if (null != newkeyParent && !newkeyParent.exists()) {
            if (!newkeyParent.mkdirs()) {
                throw new KeyException("Can not create directory for file." + newkey.getName());
            }
        }
    }

    /**
     * Cuts the record at the offsets KeyManagerUtil writes: algorithm id at 8, iterations at 12,
     * derived key length at 16, a 32-byte salt at 20, material length at 52, and material from
     * 128.
     */
    private static Key generateKey(byte[] key, boolean isRoot, File rootkey) throws KeyException {
        try {
            byte[] algNameBytes = new byte[KeyManagerUtil.KEYLEN_INT];
            System.arraycopy(key, KeyManagerUtil.KEYLEN_ALGLEN_START, algNameBytes, 0,
                    KeyManagerUtil.KEYLEN_INT);

            byte[] algIterationBytes = new byte[KeyManagerUtil.KEYLEN_INT];
            System.arraycopy(key, KeyManagerUtil.KEYLEN_ALGLEN_START + KeyManagerUtil.KEYLEN_INT,
                    algIterationBytes, 0, KeyManagerUtil.KEYLEN_INT);

            byte[] algKeylenBytes = new byte[KeyManagerUtil.KEYLEN_INT];
            System.arraycopy(key, KeyManagerUtil.KEYLEN_ALGLEN_START + KeyManagerUtil.KEYLEN_INT + KeyManagerUtil.KEYLEN_INT,
                    algKeylenBytes, 0, KeyManagerUtil.KEYLEN_INT);

            byte[] algSalt = new byte[KeyManagerUtil.KEYLEN_DIGEST];
            System.arraycopy(key,
                    KeyManagerUtil.KEYLEN_ALGLEN_START + KeyManagerUtil.KEYLEN_INT + KeyManagerUtil.KEYLEN_INT
                            + KeyManagerUtil.KEYLEN_INT, algSalt, 0, KeyManagerUtil.KEYLEN_DIGEST);

            byte[] keymaterialLen = new byte[KeyManagerUtil.KEYLEN_INT];
            System.arraycopy(key, KeyManagerUtil.KEYLEN_KEYLEN_START, keymaterialLen, 0,
                    KeyManagerUtil.KEYLEN_INT);

            int keymaterialLenInt = KeyManagerUtil.bytesToInt(keymaterialLen);
            // The material length comes from the record itself. A root record from
            // generateNewRootKey gives 512, and a work record gives the length of its encrypted
            // material.
            byte[] keymaterial = new byte[keymaterialLenInt];
            System.arraycopy(key, KeyManagerUtil.KEYLEN_KEYMATIRIAL_START, keymaterial, 0,
                    keymaterial.length);

            // Root material goes through Root.root. Work material is decrypted with the root key
            // file, and a CipherException from either step becomes a KeyException.
            if (isRoot) {
                keymaterial = Root.root(keymaterial);
            } else {
                CipherManager cm = CipherManager.getInstance();
                keymaterial = cm.decrypt(keymaterial, rootkey);
            }

            int algIterationInt = KeyManagerUtil.bytesToInt(algIterationBytes);
            int algKeylenInt = KeyManagerUtil.bytesToInt(algKeylenBytes);

            int algNameInt = KeyManagerUtil.bytesToInt(algNameBytes);
            // Id 2, which generateNewKey writes, selects the SHA-256 helper. Id 1 selects the
            // SHA-1 helper, and any other id is rejected.
            if (algNameInt == KeyManagerUtil.VISION_TWO) {
                return PBKDF2WithHmacSHA256.generateKey(keymaterial, algSalt, algIterationInt,
                        algKeylenInt);
            }

            if (algNameInt != KeyManagerUtil.VISION_ONE) {
                throw new KeyException("Not supported key gen algorithm : " + algNameInt);
            }
            return PBKDF2WithHmacSHA1.generateKey(keymaterial, algSalt, algIterationInt, algKeylenInt);
        } catch (CipherException e) {
            throw new KeyException(e.getMessage());
        }
    }

    static class MapKey {
        private final String name;

        private final int sequence;

        private int hash = -1;

        public MapKey(String word, int number) {
            this.name = word;
            this.sequence = number;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof MapKey) {
                MapKey key = (MapKey) other;
                return name.equals(key.name) && sequence == key.sequence;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // The sum is computed on first use and cached, with -1 as the empty marker. A pair
            // whose sum is -1 is therefore recomputed on every call. Both inputs are final, so the
            // cached value cannot go stale.
            if (hash == -1) {
                hash = name.hashCode() + sequence;
            }
            return hash;
        }
    }

}
