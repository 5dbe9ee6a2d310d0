/*
 * Switches CipherManager into KMC mode by writing CIPHER_MODE=KMC to the application's
 * env.properties and recreating an empty master key store, then checks V2 encryption, decryption
 * and HMAC with named local keys. The @BeforeAll step runs once before any test, so the mode and
 * the empty store are on disk before the first call; the tests then expect the store to have grown
 * and tampered data to be refused.
 */
package com.huawei.bsp.encrypt.cbb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The V2 API in KMC mode (CIPHER_MODE=KMC), through the KMC stand-in and its key store.
 */
class CipherManagerKmcTest {
    /**
     * master/master.ksf under CIPHER_ROOT; setup deletes the parent of its parent, which is
     * CIPHER_ROOT itself, so every run starts with no keys.
     */
    private static final File MASTER = new File(System.getenv("CIPHER_ROOT"), "master/master.ksf");

    private final CipherManager cm = CipherManager.getInstance();

    @BeforeAll
    static void kmcMode() throws Exception {
        FileUtils.deleteDirectory(MASTER.getParentFile().getParentFile());
        // touch recreates the master directory and an empty file, which must become non-empty once
        // keys are used.
        FileUtils.touch(MASTER);
        FileUtils.writeStringToFile(new File(System.getenv("APP_ROOT"), "envs/env.properties"), "CIPHER_MODE=KMC\n",
                StandardCharsets.UTF_8);
    }

    @Test
    void encryptDecryptV2AndTamperedCiphertext() throws Exception {
        char[] encrypted = cm.encryptV2("s3cret".toCharArray(), KeyType.LOCAL, "common_local");
        // KMC ciphertext must not begin with seven zeros, as the local-key format in
        // CipherManagerLocalKeyTest does with 00000001.
        assertFalse(new String(encrypted).startsWith("0000000"));
        assertEquals("s3cret", new String(cm.decryptV2(encrypted, KeyType.LOCAL, "common_local")));
        // Encrypting with the empty store must have written key material into the master file.
        assertTrue(Files.size(MASTER.toPath()) > 0);

        byte[] bytes = cm.encryptV2("x".getBytes(StandardCharsets.UTF_8), KeyType.LOCAL, "redis_local");
        assertEquals("x", new String(cm.decryptV2(bytes, KeyType.LOCAL, "redis_local"), StandardCharsets.UTF_8));

        // Switching the character at index 40 between A and B must make decryption fail, and the
        // remote name common_remote is refused for LOCAL encryption.
        encrypted[40] = encrypted[40] == 'A' ? 'B' : 'A';
        assertThrows(CipherException.class, () -> cm.decryptV2(encrypted, KeyType.LOCAL, "common_local"));
        assertThrows(CipherException.class, () -> cm.encryptV2("x".toCharArray(), KeyType.LOCAL, "common_remote"));
    }

    @Test
    void hmacV2AndTamperedHmac() throws Exception {
        byte[] hmac = cm.hmacByteV2("record".toCharArray(), "datasign_local");
        assertTrue(cm.hmacVerifyV2(hmac, "record".toCharArray(), "datasign_local"));
        assertFalse(cm.hmacVerifyV2(hmac, "recorD".toCharArray(), "datasign_local"));
        assertTrue(cm.hmacVerifyV2(cm.hmacCharV2("c".toCharArray(), "auditsign_local"), "c".toCharArray(),
                "auditsign_local"));

        // Switching byte 30 between A and B must make an otherwise valid HMAC fail to verify.
        hmac[30] = (byte) (hmac[30] == 'A' ? 'B' : 'A');
        assertFalse(cm.hmacVerifyV2(hmac, "record".toCharArray(), "datasign_local"));
    }
}
