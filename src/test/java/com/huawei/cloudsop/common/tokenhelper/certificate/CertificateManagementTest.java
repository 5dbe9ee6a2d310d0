/*
 * Starts the platform server with IAM and UAM certificate endpoints that serve one TestCa's PEMs.
 * It then checks two things: the certificate manager fills an absent folder from them, and the
 * cleaner prunes a folder down to its managed files. Both tests use their own subfolders of one
 * shared temp folder.
 */
package com.huawei.cloudsop.common.tokenhelper.certificate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloudsop.common.tokenhelper.TestCa;
import com.huawei.cloudsop.common.tokenhelper.TestPlatform;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.om.OMCertFileDownloader;
import com.huawei.cloudsop.common.tokenhelper.certificate.workers.CertFileCleaner;
import com.huawei.cloudsop.common.tokenhelper.model.CertFileHolder;
import com.huawei.platformstub.PlatformStubServer;
import com.huawei.platformstub.TokenCertEndpoint;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Missing certificates are downloaded from the issuers and written owner-only; the cleaner removes stray PEMs.
 */
class CertificateManagementTest {
    @TempDir
    static Path dir;

    static TestCa ca;

    static PlatformStubServer platform;

    @BeforeAll
    static void setUp() throws Exception {
        ca = new TestCa();
        // Both endpoints serve the same pair, so a download from either must match the PEM text
        // exactly.
        platform = TestPlatform.start(TokenCertEndpoint.iam().setCertificates(ca.caPem(), ca.signPem()),
            TokenCertEndpoint.uam().setCertificates(ca.caPem(), ca.signPem()));
    }

    @AfterAll
    static void tearDown() {
        platform.close();
    }

    /**
     * The holder takes the signing certificate path first, then the CA path.
     */
    private static CertFileHolder holder(Path folder) {
        return new CertFileHolder(folder.resolve("signCert.pem").toString(), folder.resolve("caCert.pem").toString());
    }

    private static void assertDownloaded(Path folder) throws Exception {
        assertEquals(ca.caPem(), Files.readString(folder.resolve("caCert.pem")));
        assertEquals(ca.signPem(), Files.readString(folder.resolve("signCert.pem")));
        // Reading POSIX permissions needs a POSIX file system; the file must be owner read-write
        // and the folder owner-only.
        assertEquals("rw-------", PosixFilePermissions.toString(
            Files.getPosixFilePermissions(folder.resolve("signCert.pem"))));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(folder)));
    }

    @Test
    void missingCertificatesAreDownloaded() throws Exception {
        Path iam = dir.resolve("iam_cer");
        ICertificateManager iamManager = new CertificateManegerImpl(holder(iam));
        // The folder does not exist yet, so no certificate is found before the reload.
        assertFalse(iamManager.isCertFileExists());
        iamManager.reloadCertFile();
        assertTrue(iamManager.isCertFileExists());
        assertDownloaded(iam);

        Path om = dir.resolve("om_cer");
        // The OM downloader writes to a separate folder and must leave the same contents and
        // modes.
        new CertificateManegerImpl(holder(om), new OMCertFileDownloader()).reloadCertFile();
        assertDownloaded(om);
    }

    @Test
    void cleanerRemovesStrayPems() throws Exception {
        Path folder = ca.writeCerts(dir.resolve("clean"));
        Files.writeString(folder.resolve("old.pem"), "x");
        // A foreign .pem and a .temp leftover next to signCert.pem both count as stray, while a
        // .txt file is left alone.
        Files.writeString(folder.resolve("signCert.pem.temp"), "x");
        Files.writeString(folder.resolve("notes.txt"), "x");
        new CertFileCleaner().cleanUnmanageableCertFiles(holder(folder));
        // Removal may finish after the call returns, so this waits up to 5 seconds (50 polls of
        // 100 ms) for old.pem to go.
        for (int i = 0; i < 50 && Files.exists(folder.resolve("old.pem")); i++) {
            Thread.sleep(100);
        }
        assertFalse(Files.exists(folder.resolve("old.pem")));
        assertFalse(Files.exists(folder.resolve("signCert.pem.temp")));
        assertTrue(Files.exists(folder.resolve("notes.txt")));
        assertTrue(Files.exists(folder.resolve("caCert.pem")) && Files.exists(folder.resolve("signCert.pem")));
    }
}
