/*
 * Checks that SSLCustom decrypts keystore and truststore passwords that were encrypted with the
 * shared work key. The passwords come either from a per-store manifest.json or from a cert_pwd
 * file, and the keyStoreValue and trustStoreValue names map to them, while any other name is
 * refused. It also checks the certificate expiry helper on PKCS12 stores made with the JDK keytool
 * in a temporary directory.
 */
package com.huawei.bsp.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;
import com.huawei.bsp.encrypt.cbb.MaterialNameManager;
import com.huawei.bsp.encrypt.cbb.impl.DefaultEnvUtil;
import com.huawei.bsp.encrypt.cbb.impl.KeyManagerImpl;
import com.huawei.bsp.util.CertificateUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSL store passwords from $SSL_ROOT/<store>/manifest.json, and the certificate expiry check.
 */
class SSLCustomTest {
    @TempDir
    File tmp;

    // once per JVM: the cipher manager keeps the keys it has read, so keys made again would not match them
    @BeforeAll
    static void freshSharedKey() throws Exception {
        // Deleting the key directory forces new root and work keys; common_shared is the work key
        // every test encrypts with.
        File keyDir = new File(DefaultEnvUtil.getRootKeyHome());
        FileUtils.deleteDirectory(keyDir);
        File base = MaterialNameManager.getBaseFile(keyDir);
        KeyManagerImpl.generateRootKey(null, base);
        KeyManagerImpl.generateWorkKey(base, null, MaterialNameManager.getKeyFileByName(keyDir, "common_shared"));
    }

    @Test
    void decodesStorePasswordsOfManifest() throws Exception {
        CipherManager cm = CipherManager.getInstance();
        // Encrypted with the shared key type and the common_shared name, so SSLCustom can decrypt
        // them with the same key.
        String keyPass = new String(cm.encrypt("changeit".toCharArray(), KeyType.SHARE, "common_shared"));
        String trustPass = new String(cm.encrypt("trustpw".toCharArray(), KeyType.SHARE, "common_shared"));
        // The manifest under $SSL_ROOT/internal maps each store file name to its encrypted
        // storePass.
        FileUtils.writeStringToFile(new File(System.getenv("SSL_ROOT"), "internal/manifest.json"),
                "{\"filelist\":{\"server.p12\":{\"storePass\":\"" + keyPass + "\"},\"trust.jks\":{\"storePass\":\""
                        + trustPass + "\"}}}", StandardCharsets.UTF_8);

        SSLCustom custom = SSLCustom.defaultSSLCustom(new SSLOption("internal", "server.p12", "trust.jks"));
        assertEquals("changeit", new String(custom.decode("keyStoreValue".toCharArray())));
        assertEquals("trustpw", new String(custom.decode("trustStoreValue".toCharArray())));
        // A name other than the two value names is rejected, even when it equals a password.
        assertThrows(IllegalArgumentException.class, () -> custom.decode("changeit".toCharArray()));
        // getFullPath resolves a file name inside the store's directory under SSL_ROOT.
        assertEquals(new File(System.getenv("SSL_ROOT"), "internal/server.p12").getPath(),
                custom.getFullPath("server.p12"));
    }

    @Test
    void decodesStorePasswordOfCertPwdEndingWithANewline() throws Exception {
        String keyPass = new String(CipherManager.getInstance().encrypt("changeit".toCharArray(), KeyType.SHARE,
                "common_shared"));
        // The trailing newline must be ignored when the password is read; both value names decode
        // to this one password.
        FileUtils.writeStringToFile(new File(System.getenv("SSL_ROOT"), "container/cert_pwd"), keyPass + "\n",
                StandardCharsets.UTF_8);

        SSLCustom custom = SSLCustom.defaultSSLCustom(new SSLOption("container", "server.p12", "trust.jks"));
        assertEquals("changeit", new String(custom.decode("keyStoreValue".toCharArray())));
        assertEquals("changeit", new String(custom.decode("trustStoreValue".toCharArray())));
    }

    @Test
    void certificateExpiry() throws Exception {
        // Starts ten days back and is valid for one day, so it expired nine days ago; the other
        // store is valid for 30 days from now.
        String expired = keyStore("expired.p12", "-startdate", "-10d", "-validity", "1");
        String valid = keyStore("valid.p12", "-validity", "30");
        assertTrue(CertificateUtil.isCertificateExpired(expired, "PKCS12", "changeit"));
        assertFalse(CertificateUtil.isCertificateExpired(valid, "PKCS12", "changeit"));
        // A wrong store password also reports expired, so a store that cannot be loaded reads as
        // true.
        assertTrue(CertificateUtil.isCertificateExpired(valid, "PKCS12", "wrong"));
    }

    private String keyStore(String name, String... validity) throws Exception {
        String path = new File(tmp, name).getPath();
        ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "a", "-keyalg", "EC", "-dname", "CN=test", "-storetype", "PKCS12", "-keystore", path,
                "-storepass", "changeit", "-keypass", "changeit");
        // The validity options are appended after the fixed arguments.
        keytool.command().addAll(List.of(validity));
        // Exit code 0 means the keystore was written; inheritIO shows keytool's output in the test
        // log.
        assertEquals(0, keytool.inheritIO().start().waitFor());
        return path;
    }
}
