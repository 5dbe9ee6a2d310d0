/*
 * Stand-in for Huawei's KMC crypto library (com.huawei.kmc.crypt.CryptoAPIEx, not part of Security and not
 * published). It does the real work with AES-256-GCM and HMAC-SHA256 (HMAC-SM3 where the properties ask for it):
 * one 256-bit key per domain 0..domain_count-1, kept in the key-store files the properties name
 * (primary_key_store_file, standby_key_store_file; a Java properties file "domain.<id>.active=<keyId>",
 * "domain.<id>.key.<keyId>=<base64>"). An empty or missing key store gets its domain keys on initialize.
 * Ciphertexts and HMACs are Base64 ASCII; the decoded bytes start with a 12-byte header: 4-byte type
 * ("KMCE" ciphertext, "KMCH"/"KMCS" HMAC-SHA256/SM3), key id at [4..8), domain id at [8..12).
 * Unlike the real KMC it does not encrypt its key store: protect the files by their permissions.
 */
package com.huawei.kmc.crypt;

import com.huawei.kmc.common.AppException;
import com.huawei.kmc.common.HmacAlgorithm;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * KMC crypto API: encrypt, decrypt and HMAC with per-domain keys.
 */
public class CryptoAPIEx {
    private static final byte[] TYPE_CIPHER = "KMCE".getBytes(StandardCharsets.US_ASCII);

    private static final byte[] TYPE_HMAC_SHA256 = "KMCH".getBytes(StandardCharsets.US_ASCII);

    private static final byte[] TYPE_HMAC_SM3 = "KMCS".getBytes(StandardCharsets.US_ASCII);

    private static final int HEADER_LEN = 12;

    private static final int IV_LEN = 12;

    private static final int TAG_BITS = 128;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** domain id -> (key id -> key). */
    private final Map<Integer, Map<Integer, byte[]>> keys = new HashMap<>();

    /** domain id -> active key id. */
    private final Map<Integer, Integer> activeKeys = new HashMap<>();

    private boolean initialized = false;

    private boolean hmacSm3 = false;

    private File primaryFile;

    private File standbyFile;

    private HardCallBack hardCallBack;

    /**
     * Load the key store (the primary file, else the standby file); create the missing domain keys.
     *
     * @param properties primary_key_store_file, standby_key_store_file, domain_count, crypt_hamc_algorithm
     * @throws AppException no key-store file named, or the store cannot be read or written
     */
    public synchronized void initialize(Properties properties) throws AppException {
        String primary = properties.getProperty("primary_key_store_file");
        String standby = properties.getProperty("standby_key_store_file");
        if (primary == null && standby == null) {
            throw new AppException("No key store file configured.");
        }
        primaryFile = primary == null ? null : new File(primary);
        standbyFile = standby == null ? null : new File(standby);
        hmacSm3 = Integer.valueOf(HmacAlgorithm.HMAC_SM3.getSdpAlg()).equals(properties.get("crypt_hamc_algorithm"));
        load();
        int domainCount = Integer.parseInt(properties.getProperty("domain_count", "30"));
        boolean created = false;
        for (int domain = 0; domain < domainCount; domain++) {
            if (!activeKeys.containsKey(domain)) {
                byte[] key = new byte[32];
                RANDOM.nextBytes(key);
                keys.computeIfAbsent(domain, d -> new HashMap<>()).put(1, key);
                activeKeys.put(domain, 1);
                created = true;
            }
        }
        if (created) {
            save();
        }
        initialized = true;
    }

    /**
     * Release the keys.
     *
     * @throws AppException "Not initialized." before initialize
     */
    public synchronized void finalized() throws AppException {
        checkInitialized();
        keys.values().forEach(domainKeys -> domainKeys.values().forEach(key -> Arrays.fill(key, (byte) 0)));
        keys.clear();
        activeKeys.clear();
        initialized = false;
    }

    public synchronized void setHardCallBack(HardCallBack callBack) {
        this.hardCallBack = callBack;
    }

    /**
     * Re-read the key store, taking up keys another process has added.
     *
     * @throws AppException not initialised or unreadable store
     */
    public synchronized void refreshMkMask() throws AppException {
        checkInitialized();
        load();
    }

    /**
     * The key of a domain with a given id.
     *
     * @param domainId domain
     * @param keyId key id
     * @return key bytes (a copy)
     * @throws AppException no such key
     */
    public synchronized byte[] getKeyByID(int domainId, int keyId) throws AppException {
        return getKey(domainId, keyId).clone();
    }

    public synchronized byte[] encrypt(int domainId, byte[] plain) throws AppException {
        int keyId = activeKeyId(domainId);
        byte[] header = header(TYPE_CIPHER, keyId, domainId);
        byte[] iv = new byte[IV_LEN];
        RANDOM.nextBytes(iv);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(getKey(domainId, keyId), "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(header);
            byte[] sealed = cipher.doFinal(plain);
            return encode(ByteBuffer.allocate(HEADER_LEN + IV_LEN + sealed.length).put(header).put(iv).put(sealed));
        } catch (GeneralSecurityException e) {
            throw new AppException("encrypt failed: " + e.getMessage());
        }
    }

    public synchronized byte[] decrypt(int domainId, byte[] encrypted) throws AppException {
        ByteBuffer data = decode(encrypted, TYPE_CIPHER, domainId, IV_LEN + TAG_BITS / 8);
        byte[] header = new byte[HEADER_LEN];
        data.get(header);
        byte[] iv = new byte[IV_LEN];
        data.get(iv);
        byte[] sealed = new byte[data.remaining()];
        data.get(sealed);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(getKey(domainId, keyIdOf(header)), "AES"),
                    new GCMParameterSpec(TAG_BITS, iv));
            cipher.updateAAD(header);
            return cipher.doFinal(sealed);
        } catch (GeneralSecurityException e) {
            throw new AppException("decrypt failed: ciphertext not valid.");
        }
    }

    /**
     * HMAC-SHA256.
     */
    public synchronized byte[] hmac(int domainId, byte[] data) throws AppException {
        return hmac(domainId, data, TYPE_HMAC_SHA256, activeKeyId(domainId));
    }

    /**
     * HMAC with the configured algorithm (HMAC-SM3 when crypt_hamc_algorithm says so, else HMAC-SHA256).
     */
    public synchronized byte[] hmacV2(int domainId, byte[] data) throws AppException {
        return hmac(domainId, data, hmacSm3 ? TYPE_HMAC_SM3 : TYPE_HMAC_SHA256, activeKeyId(domainId));
    }

    public synchronized boolean hmacVerify(int domainId, byte[] data, byte[] hmacData) throws AppException {
        byte[] raw = Base64.getDecoder().decode(checkBase64(hmacData));
        if (raw.length < HEADER_LEN) {
            throw new AppException("hmac data not valid.");
        }
        byte[] type = Arrays.copyOf(raw, 4);
        if (!Arrays.equals(type, TYPE_HMAC_SHA256) && !Arrays.equals(type, TYPE_HMAC_SM3)) {
            throw new AppException("hmac data not valid.");
        }
        byte[] header = Arrays.copyOf(raw, HEADER_LEN);
        checkDomain(header, domainId);
        byte[] expected = hmac(domainId, data, type, keyIdOf(header));
        return MessageDigest.isEqual(expected, hmacData);
    }

    private byte[] hmac(int domainId, byte[] data, byte[] type, int keyId) throws AppException {
        byte[] key = getKey(domainId, keyId);
        byte[] mac;
        if (Arrays.equals(type, TYPE_HMAC_SM3)) {
            HMac sm3 = new HMac(new SM3Digest());
            sm3.init(new KeyParameter(key));
            sm3.update(data, 0, data.length);
            mac = new byte[sm3.getMacSize()];
            sm3.doFinal(mac, 0);
        } else {
            try {
                Mac sha256 = Mac.getInstance("HmacSHA256");
                sha256.init(new SecretKeySpec(key, "HmacSHA256"));
                mac = sha256.doFinal(data);
            } catch (GeneralSecurityException e) {
                throw new AppException("hmac failed: " + e.getMessage());
            }
        }
        return encode(ByteBuffer.allocate(HEADER_LEN + mac.length).put(header(type, keyId, domainId)).put(mac));
    }

    private void checkInitialized() throws AppException {
        if (!initialized) {
            throw new AppException("Not initialized.");
        }
    }

    private int activeKeyId(int domainId) throws AppException {
        checkInitialized();
        Integer keyId = activeKeys.get(domainId);
        if (keyId == null) {
            throw new AppException("Domain not found: " + domainId);
        }
        return keyId;
    }

    private byte[] getKey(int domainId, int keyId) throws AppException {
        checkInitialized();
        byte[] key = keys.getOrDefault(domainId, Map.of()).get(keyId);
        if (key == null) {
            throw new AppException("Key not found: domain " + domainId + ", key " + keyId);
        }
        return key;
    }

    private static byte[] header(byte[] type, int keyId, int domainId) {
        return ByteBuffer.allocate(HEADER_LEN).put(type).putInt(keyId).putInt(domainId).array();
    }

    private static int keyIdOf(byte[] header) {
        return ByteBuffer.wrap(header, 4, 4).getInt();
    }

    private static void checkDomain(byte[] header, int domainId) throws AppException {
        if (ByteBuffer.wrap(header, 8, 4).getInt() != domainId) {
            throw new AppException("Domain of the data does not match: " + domainId);
        }
    }

    private static byte[] encode(ByteBuffer buffer) {
        return Base64.getEncoder().encode(buffer.array());
    }

    private static byte[] checkBase64(byte[] text) throws AppException {
        try {
            Base64.getDecoder().decode(text);
            return text;
        } catch (IllegalArgumentException e) {
            throw new AppException("data is not Base64.");
        }
    }

    private static ByteBuffer decode(byte[] text, byte[] type, int domainId, int minBody) throws AppException {
        byte[] raw = Base64.getDecoder().decode(checkBase64(text));
        if (raw.length < HEADER_LEN + minBody || !Arrays.equals(Arrays.copyOf(raw, 4), type)) {
            throw new AppException("data not valid.");
        }
        checkDomain(Arrays.copyOf(raw, HEADER_LEN), domainId);
        return ByteBuffer.wrap(raw);
    }

    private void load() throws AppException {
        File source = primaryFile != null && primaryFile.isFile() ? primaryFile : standbyFile;
        Properties store = new Properties();
        if (source != null && source.isFile()) {
            try (InputStream in = Files.newInputStream(source.toPath())) {
                store.load(in);
            } catch (IOException | IllegalArgumentException e) {
                throw new AppException("read key store failed: " + source);
            }
        }
        keys.clear();
        activeKeys.clear();
        for (String name : store.stringPropertyNames()) {
            String[] parts = name.split("\\.");
            try {
                int domain = Integer.parseInt(parts[1]);
                if (parts.length == 3 && "active".equals(parts[2])) {
                    activeKeys.put(domain, Integer.parseInt(store.getProperty(name)));
                } else if (parts.length == 4 && "key".equals(parts[2])) {
                    keys.computeIfAbsent(domain, d -> new HashMap<>())
                            .put(Integer.parseInt(parts[3]), Base64.getDecoder().decode(store.getProperty(name)));
                }
            } catch (IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
                throw new AppException("key store entry not valid: " + name);
            }
        }
    }

    private void save() throws AppException {
        Properties store = new Properties();
        activeKeys.forEach((domain, keyId) -> store.setProperty("domain." + domain + ".active", keyId.toString()));
        keys.forEach((domain, domainKeys) -> domainKeys.forEach((keyId, key) -> store.setProperty(
                "domain." + domain + ".key." + keyId, Base64.getEncoder().encodeToString(key))));
        for (File file : new File[] {primaryFile, standbyFile}) {
            if (file == null) {
                continue;
            }
            File parent = file.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new AppException("create key store directory failed: " + parent);
            }
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                store.store(out, "KMC stand-in key store");
            } catch (IOException e) {
                throw new AppException("write key store failed: " + file);
            }
            file.setReadable(false, false);
            file.setReadable(true, true);
        }
    }
}
