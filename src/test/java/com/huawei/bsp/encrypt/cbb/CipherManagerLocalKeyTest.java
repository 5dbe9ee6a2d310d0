/*
 * Generates a root key and a shared work key in the root key home, then checks CipherManager with
 * them, including a rotated key file and a damaged one. Setup deletes the key directory first, so
 * every run builds fresh keys, and the file paths come from MaterialNameManager so they match what
 * the library looks up. A child JVM with an unknown user name checks that the library still loads
 * and maps the local key name.
 */
package com.huawei.bsp.encrypt.cbb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.encrypt.cbb.impl.DefaultEnvUtil;
import com.huawei.bsp.encrypt.cbb.impl.KeyManagerImpl;
import com.huawei.bsp.encrypt.cbb.impl.KeyManagerImpl2;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Root and shared key files under $CIPHER_ROOT, AES-CBC with them, and decryptV2 of local ciphertext.
 */
class CipherManagerLocalKeyTest {
    private static final File KEY_DIR = new File(DefaultEnvUtil.getRootKeyHome());

    private static final File BASE = MaterialNameManager.getBaseFile(KEY_DIR);

    private static final File SHARED = MaterialNameManager.getKeyFileByName(KEY_DIR, "common_shared");

    private final CipherManager cm = CipherManager.getInstance();

    @BeforeAll
    static void createKeys() throws Exception {
        FileUtils.deleteDirectory(KEY_DIR);
        // null as the earlier key means nothing to carry over: the base file gets a new root key,
        // and SHARED a first work key version protected by it.
        KeyManagerImpl.generateRootKey(null, BASE);
        KeyManagerImpl.generateWorkKey(BASE, null, SHARED);
    }

    @Test
    void sharedKeyRoundTripAndDecryptV2() throws Exception {
        char[] encrypted = cm.encrypt("db-pässword".toCharArray(), KeyType.SHARE, "common_shared");
        // Ciphertext made with the first key version starts with 00000001.
        assertTrue(new String(encrypted).startsWith("00000001"));
        assertEquals("db-pässword", new String(cm.decrypt(encrypted, KeyType.SHARE, "common_shared")));
        // decryptV2 under common_local accepts common_shared ciphertext, because common_local maps
        // to common_shared here, as the UnknownUser child also prints.
        assertEquals("db-pässword", new String(cm.decryptV2(encrypted, KeyType.LOCAL, "common_local")));
        // encrypt and decrypt also take the base key file itself as the key.
        assertEquals("root", new String(cm.decrypt(cm.encrypt("root".toCharArray(), BASE), BASE)));
    }

    @Test
    void olderKeyVersionStillDecrypts() throws Exception {
        char[] old = cm.encrypt("v1".toCharArray(), KeyType.SHARE, "common_shared");
        File rotated = new File(KEY_DIR, "rotated.ksf");
        // Passing SHARED as the earlier key makes rotated.ksf hold its version plus a new one, so
        // the latest is 2: new ciphertext carries 00000002 in characters 8 to 15, and version 1
        // ciphertext of common_shared still decrypts under rotated.
        KeyManagerImpl.generateWorkKey(BASE, SHARED, rotated);
        assertEquals(2, KeyManagerImpl.getLatestVersion(rotated));
        char[] fresh = cm.encrypt("v2".toCharArray(), KeyType.SHARE, "rotated");
        assertEquals("00000002", new String(fresh, 8, 8));
        assertEquals("v1", new String(cm.decrypt(old, KeyType.SHARE, "rotated")));

        // A root key cannot be generated over an existing base file.
        assertThrows(KeyException.class, () -> KeyManagerImpl.generateRootKey(null, BASE));
    }

    @Test
    void aDamagedOlderKeyBlockIsRefused() throws Exception {
        File rotated = new File(KEY_DIR, "rotated2.ksf");
        KeyManagerImpl.generateWorkKey(BASE, SHARED, rotated);
        byte[] keys = Files.readAllBytes(rotated.toPath());
        // Flipping the lowest bit of byte 100 damages the two-version file; both key manager
        // implementations must throw instead of returning a version.
        keys[100] ^= 1;
        File damaged = new File(KEY_DIR, "damaged.ksf");
        Files.write(damaged.toPath(), keys);
        assertThrows(KeyException.class, () -> KeyManagerImpl2.getLatestVersion(damaged));
        assertThrows(KeyException.class, () -> KeyManagerImpl.getLatestVersion(damaged));
    }

    static class UnknownUser {
        public static void main(String[] args) throws Exception {
            System.out.print(CipherUtil.getLocalKeyName("common_local"));
        }
    }

    @Test
    void loadsWhenTheUserNameHasNoAccount() throws Exception {
        // user.name names no account; a zero exit code and the printed name show that loading and
        // key-name lookup do not fail on it.
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.name=no-such-user", "-cp", System.getProperty("java.class.path"), UnknownUser.class.getName());
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process p = pb.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor(), out);
        assertEquals("common_shared", out);
    }
}
