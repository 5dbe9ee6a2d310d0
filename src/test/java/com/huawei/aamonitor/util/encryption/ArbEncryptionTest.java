package com.huawei.aamonitor.util.encryption;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * ArbEncryption encrypts and decrypts with the AES-256-GCM key chain under ${base.dir}/conf/cipher.
 */
class ArbEncryptionTest {
    @Test
    void encryptDecryptAndKeyChange() {
        ArbEncryption encryption = ArbEncryption.getInstance();
        // 0 means the keys were written.
        assertEquals(0, encryption.generateCipherKeys());
        String cipher = encryption.encrypt("Secret#1".toCharArray());
        String other = encryption.encrypt("Secret#1".toCharArray());
        // Each call uses a fresh IV, so one text encrypts differently twice.
        assertNotEquals(cipher, other);
        assertArrayEquals("Secret#1".toCharArray(), encryption.decrypt(cipher.toCharArray()));
        // another IV: the GCM tag no longer matches
        assertNull(encryption.decrypt((other.split("\\$")[0] + "$" + cipher.split("\\$")[1]).toCharArray()));
        // shorter than the GCM tag
        assertNull(encryption.decrypt("AAAA$BBBB".toCharArray()));

        assertEquals(0, encryption.generateCipherKeys());
        // Under new keys the old ciphertext no longer decrypts, and decrypt returns null rather
        // than throwing.
        assertNull(encryption.decrypt(cipher.toCharArray()));
    }
}
