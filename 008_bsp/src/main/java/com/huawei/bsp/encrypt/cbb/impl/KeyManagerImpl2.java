/*
 * Handles key files the same way as KeyManagerImpl, but through KeyManagerUtil2 and with literal
 * sizes and offsets. It also keeps a process-wide cache of derived keys. readRootKey and
 * readWorkKey look in the cache by canonical file path and version first. Only on a miss do they
 * read the file, pick a record and derive the Key, which is then stored under the record's own
 * version. Generation never touches the cache, and release is the only way to empty it.
 */
package com.huawei.bsp.encrypt.cbb.impl;

import com.huawei.bsp.encrypt.cbb.CipherException;
import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.CipherUtil;
import com.huawei.bsp.encrypt.cbb.KeyException;

import java.io.File;
import java.io.IOException;
import java.security.Key;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 密钥管理实现类 .
 *
 */
public class KeyManagerImpl2 {

    /**
     * Maps canonical path plus record version to the derived Key. The concurrent map lets parallel
     * readers look up and store entries without locking, and entries stay until release.
     */
    private static final Map<MapKey, Key> MAP_KEY = new ConcurrentHashMap<>();

    private KeyManagerImpl2() {
    }

    public static void generateRootKey(File original, File newkey) throws KeyException {
        checkNotExistFile(newkey);
        byte[] key;
        if (original == null) {
            key = KeyManagerUtil2.generateNewRootKey(0);
            KeyManagerUtil2.writeKeyFile(key, newkey);
            CipherUtil.clearArray(key);
        } else {
            checkExistFile(original);
            byte[] keys = KeyManagerUtil2.readKeyFile(original);
            int keyscount = KeyManagerUtil2.checkKeys(keys);

            int ver = KeyManagerUtil2.getKeyVersionInt(keys);
            key = KeyManagerUtil2.generateNewRootKey(ver);

            byte[] result;
            // 16 is the record cap, and 16384 is the size of 16 records of 1024 bytes. At the cap
            // the new record takes slot 0, old slots 0 to 13 shift to slots 1 to 14, and old slot
            // 15 is copied back in place.
            if (keyscount < 16) {
                result = new byte[key.length + keys.length];
                System.arraycopy(key, 0, result, 0, key.length);
                System.arraycopy(keys, 0, result, key.length, keys.length);
                KeyManagerUtil2.writeKeyFile(result, newkey);
                CipherUtil.clearArray(result);
            } else {
                result = new byte[16384];
                System.arraycopy(key, 0, result, 0, key.length);
                System.arraycopy(keys, 0, result, key.length, keys.length - key.length * 2);
                System.arraycopy(keys, result.length - key.length, result,
                        result.length - key.length, key.length);

                KeyManagerUtil2.writeKeyFile(result, newkey);
                CipherUtil.clearArray(result);
            }
            CipherUtil.clearArray(keys);
            CipherUtil.clearArray(key);
        }
    }

    /**
     * rootKey must exist because the new material is encrypted with it. Cipher failures come back
     * as KeyException with a prefixed message.
     */
    public static void generateWorkKey(File rootKey, File original, File newkey)
            throws KeyException {
        checkExistFile(rootKey);
        checkNotExistFile(newkey);
        byte[] key;
        byte[] result;
        try {
            if (original == null) {
                key = KeyManagerUtil2.generateNewWorkKey(0, rootKey);
                KeyManagerUtil2.writeKeyFile(key, newkey);

            } else {
                checkExistFile(original);
                byte[] keys = KeyManagerUtil2.readKeyFile(original);

                int keyscount = KeyManagerUtil2.checkKeys(keys);
                int ver = KeyManagerUtil2.getKeyVersionInt(keys);

                key = KeyManagerUtil2.generateNewWorkKey(ver, rootKey);

                if (keyscount < 16) {
                    result = new byte[key.length + keys.length];
                    System.arraycopy(key, 0, result, 0, key.length);
                    System.arraycopy(keys, 0, result, key.length, keys.length);

                    KeyManagerUtil2.writeKeyFile(result, newkey);
                } else {
                    result = new byte[16384];
                    System.arraycopy(key, 0, result, 0, key.length);
                    System.arraycopy(keys, 0, result, key.length, keys.length - key.length * 2);
                    System.arraycopy(keys, result.length - key.length, result,
                            result.length - key.length, key.length);
                    KeyManagerUtil2.writeKeyFile(result, newkey);
                }
            }
        } catch (CipherException e) {
            throw new KeyException("encrypt work fail : " + e.getMessage());
        }
    }

    /**
     * The first lookup uses the version exactly as requested. Entries are stored only under the
     * version read from a record, so a request for 0 hits here only if a stored record carries
     * version 0. Otherwise the file is read, which lets a newer record added to the file be found.
     * The second lookup catches a record derived earlier. For example, asking for 0 when version 5
     * is the newest finds the entry (path, 5).
     */
    public static Key readRootKey(File rootKey, int version) throws KeyException {
        try {
            // getCanonicalPath folds different spellings of the same file into one entry. Its
            // IOException is reported as the KeyException below.
            MapKey mapkey = new MapKey(rootKey.getCanonicalPath(), version);
            Key mapkeyvalue = MAP_KEY.get(mapkey);
            if (null != mapkeyvalue) {
                return mapkeyvalue;
            }

            byte[] key = readKey(rootKey, version);

            int sequenceInt = KeyManagerUtil2.getKeyVersionInt(key);

            mapkey = new MapKey(rootKey.getCanonicalPath(), sequenceInt);

            mapkeyvalue = MAP_KEY.get(mapkey);
            if (null != mapkeyvalue) {
                return mapkeyvalue;
            }
            // Two threads that miss at the same moment may both derive the key; the later put
            // replaces the earlier entry.
            mapkeyvalue = generateKey(key, true, rootKey);
            MAP_KEY.put(mapkey, mapkeyvalue);
            return mapkeyvalue;
        } catch (IOException e) {
            throw new KeyException("invalid version param.");
        }

    }

    public static Key readWorkKey(File rootKey, File workKey, int version) throws KeyException {
        try {
            // The entry is keyed by the work file's path, so work files that share one root key
            // file get separate entries.
            MapKey mapkey = new MapKey(workKey.getCanonicalPath(), version);
            Key mapkeyvalue = MAP_KEY.get(mapkey);
            if (null != mapkeyvalue) {
                return mapkeyvalue;
            }

            byte[] key = readKey(workKey, version);
            int sequenceInt = KeyManagerUtil2
                    .getKeyVersionInt(key);
            mapkey = new MapKey(workKey.getCanonicalPath(), sequenceInt);
            mapkeyvalue = MAP_KEY.get(mapkey);
            if (null != mapkeyvalue) {
                return mapkeyvalue;
            }

            mapkeyvalue = generateKey(key, false, rootKey);

            MAP_KEY.put(mapkey, mapkeyvalue);
            return mapkeyvalue;
        } catch (IOException e) {
            throw new KeyException("invalid version param.");
        }
    }

    public static int getLatestVersion(File keyfile) throws KeyException {
        byte[] key = readKey(keyfile, 0);
        return KeyManagerUtil2.getKeyVersionInt(key);
    }

    /**
     * Drops every cached key. Nothing else evicts entries, so a key file rewritten under the same
     * path keeps returning the old derived keys until this runs.
     */
    public static void release(){
        MAP_KEY.clear();
    }

    /**
     * Reads 1024-byte records into one reused buffer. A nonzero version returns the first matching
     * record. For 0 the record with the highest version is copied back at the end, because later
     * records overwrote the buffer. An unknown nonzero version throws.
     */
    private static byte[] readKey(File keyfile, int version) throws KeyException {
        byte[] keys = KeyManagerUtil2.readKeyFile(keyfile);

        int keysCount = KeyManagerUtil2.checkKeys(keys);

        int max = -1;
        int index = -1;
        byte[] key = new byte[1024];
        for (int i = 0; i < keysCount; i++) {
            System.arraycopy(keys, 1024 * i, key, 0,
                    1024);
            int number = KeyManagerUtil2
                    .getKeyVersionInt(key);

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
            System.arraycopy(keys, 1024 * index, key, 0,
                    1024);
            return key;
        }

        throw new KeyException("invalid version param.");
    }

    private static void checkExistFile(File file) throws KeyException {
        if (!file.exists()) {
            throw new KeyException("file not exists :" + file.getName());
        }
    }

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
     * These offsets are the same as KeyManagerUtil's layout: 8 algorithm id, 12 iterations, 16
     * derived key length, 20 to 51 salt, 52 material length, and 128 the start of the material.
     */
    private static Key generateKey(byte[] key, boolean isRoot, File rootkey)
            throws KeyException {
        try {
            byte[] algNameBytes = new byte[4];
            System.arraycopy(key, 8, algNameBytes, 0,
                    4);

            byte[] algIterationBytes = new byte[4];
            System.arraycopy(key, 12,
                    algIterationBytes, 0, 4);

            byte[] algKeylenBytes = new byte[4];
            System.arraycopy(key, 16,
                    algKeylenBytes, 0, 4);

            byte[] algSalt = new byte[32];
            System.arraycopy(key,
                    20, algSalt, 0, 32);

            byte[] keymaterialLen = new byte[4];
            System.arraycopy(key, 52, keymaterialLen, 0,
                    4);

            int keymaterialLenInt = KeyManagerUtil2.bytesToInt(keymaterialLen);
            byte[] keymaterial = new byte[keymaterialLenInt];
            System.arraycopy(key, 128, keymaterial, 0,
                    keymaterial.length);

            if (isRoot) {
                keymaterial = Root.root(keymaterial);
            } else {
                // Work material is decrypted with the root key file through
                // CipherManager.getInstance(1), while root material goes through Root.root.
                CipherManager cm = CipherManager.getInstance(1);
                keymaterial = cm.decrypt(keymaterial, rootkey);
            }

            int algIterationInt = KeyManagerUtil2.bytesToInt(algIterationBytes);
            int algKeylenInt = KeyManagerUtil2.bytesToInt(algKeylenBytes);

            int algNameInt = KeyManagerUtil2.bytesToInt(algNameBytes);
            // Id 2 selects the SHA-256 helper and id 1 the SHA-1 helper; any other id is rejected.
            if (algNameInt == 2) {
                return PBKDF2WithHmacSHA256.generateKey(keymaterial, algSalt, algIterationInt,
                        algKeylenInt);
            }

            if (algNameInt != 1) {
                throw new KeyException("Not supported key gen algorithm : " + algNameInt);
            }
            return PBKDF2WithHmacSHA1.generateKey(keymaterial, algSalt, algIterationInt,
                    algKeylenInt);
        } catch (CipherException e) {
            throw new KeyException(e.getMessage());
        }
    }

    /**
     * Cache key that is equal only when both the path string and the version match.
     */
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
            // The sum is cached with -1 as the empty marker, so a pair whose sum is -1 is
            // recomputed each call. Both inputs are final, so the cached value cannot go stale.
            if (hash == -1) {
                hash = name.hashCode() + sequence;
            }
            return hash;
        }
    }

}
