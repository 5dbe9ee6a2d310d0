/*
 * Checks CipherManager password hashing: a hash matches only its own password, each encoding draws
 * a new salt so equal passwords differ, an empty password is refused, and a hand-built version 1
 * record still verifies.
 */
package com.huawei.bsp.encrypt.cbb;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.encrypt.cbb.impl.PBKDF2WithHmacSHA1;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

/**
 * Salted PBKDF2 password hashing.
 */
class CipherManagerPasswordTest {
    private final CipherManager cm = CipherManager.getInstance();

    @Test
    void hashMatchesOnlyItsPassword() throws Exception {
        char[] hash = cm.encodePasswordChar("pa55word".toCharArray());
        assertTrue(cm.matchPasswordChar(hash, "pa55word".toCharArray()));
        assertFalse(cm.matchPasswordChar(hash, "pa55worD".toCharArray()));
        // salted: the same password hashes differently each time
        assertFalse(new String(hash).equals(new String(cm.encodePasswordChar("pa55word".toCharArray()))));
        assertThrows(CipherException.class, () -> cm.encodePasswordChar(new char[0]));
    }

    @Test
    void version1HashesStillMatch() throws Exception {
        byte[] salt = new byte[16];
        byte[] hash = PBKDF2WithHmacSHA1.passwordHash("old".toCharArray(), salt);
        // A version 1 record is a 4-byte big-endian version 1, the 16-byte salt and the PBKDF2
        // hash, so for a 20-byte hash it is 40 bytes; an all-zero salt is enough to test the
        // layout.
        byte[] stored = ByteBuffer.allocate(4 + 16 + hash.length).putInt(1).put(salt).put(hash).array();
        assertTrue(cm.matchPasswordByte(stored, "old".toCharArray()));
        // An instance obtained for version 1 matches the same record.
        assertTrue(CipherManager.getInstance(1).matchPasswordByte(stored, "old".toCharArray()));
        // Byte 3 is the low byte of the version, so the record now claims version 9 and must not
        // match.
        stored[3] = 9;
        assertFalse(cm.matchPasswordByte(stored, "old".toCharArray()));
    }
}
