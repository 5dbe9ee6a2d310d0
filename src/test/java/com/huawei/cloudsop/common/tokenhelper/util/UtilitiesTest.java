/*
 * Exercises the shared helpers: URL path normalising and template filling, owner-only file
 * creation, refusal of shell metacharacters and path traversal, and argument validation. The
 * directory field is not static, so each test gets its own fresh temporary directory.
 */
package com.huawei.cloudsop.common.tokenhelper.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.util.cmd.AntiCmdInjectionUtil;
import com.huawei.cloudsop.common.tokenhelper.util.cmd.AntiPathManipulateUtil;
import com.huawei.cloudsop.common.tokenhelper.util.file.SafeFileSystem;
import com.huawei.cloudsop.common.tokenhelper.util.validate.ValidateUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;

/**
 * The public utilities.
 */
class UtilitiesTest {
    @TempDir
    Path dir;

    @Test
    void uriPathUtilNormalisesAndRefusesTraversal() throws Exception {
        // The double slash collapses and b/.. cancels out, giving /rest/a/c; the next input climbs
        // above the root and must be refused.
        assertEquals("/rest/a/c", URIPathUtil.normalizeUrl("/rest//a/b/../c"));
        assertThrows(ServiceException.class, () -> URIPathUtil.normalizeUrl("/rest/../../etc/passwd"));
        assertEquals("/rest/x/v1/items/42", URIPathUtil.getUrl("/rest/x/v1/items/{}", new String[] {"42"}));
        // Percent-encoded dot-dot and slash in a filled value are refused too, so encoding cannot
        // carry a traversal into a placeholder.
        assertThrows(ServiceException.class, () -> URIPathUtil.getUrl("/rest/{}/items", new String[] {"%2e%2e"}));
        assertThrows(ServiceException.class, () -> URIPathUtil.getUrl("/rest/{}/items", new String[] {"a%2Fb"}));
        // Two placeholders with only one argument is an error, so no placeholder is left in the
        // URL.
        assertThrows(ServiceException.class, () -> URIPathUtil.getUrl("/rest/{}/{}", new String[] {"a"}));
        assertThrows(ServiceException.class, () -> URIPathUtil.validateURLParam("a b"));
    }

    @Test
    void safeFileSystemWritesOwnerOnly() throws Exception {
        Path file = dir.resolve("new/sub/secret.pem");
        // Both missing parent folders, new and sub, are created by this call.
        try (OutputStream out = SafeFileSystem.createSafeFileSystem().createNewSafeFile(file.toString())) {
            out.write("data".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("data", Files.readString(file));
        // The file is owner read-write only and its created parent is owner rwx; these checks need
        // a POSIX file system.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file)));
        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.getParent())));
    }

    @Test
    void injectionAndManipulationAreRefused() throws Exception {
        // A base64-like string with +, - and = passes. The refused inputs below include a
        // full-width semicolon, so a non-ASCII look-alike is refused as well.
        AntiCmdInjectionUtil.checkCommandInjection("MIIB+abc-def==");
        for (String bad : new String[] {"a;rm -rf", "a|b", "$(id)", "`id`", "a\uff1bb"}) {
            assertThrows(AuthServiceException.class, () -> AntiCmdInjectionUtil.checkCommandInjection(bad), bad);
        }
        AntiPathManipulateUtil.checkFilePath("/opt/certs/ca.pem");
        assertThrows(AuthServiceException.class, () -> AntiPathManipulateUtil.checkFilePath("/opt/../etc/passwd"));
    }

    @Test
    void validateUtil() throws Exception {
        assertThrows(AuthServiceException.class, () -> ValidateUtil.assertNotNull(null, "x"));
        assertThrows(AuthServiceException.class, () -> ValidateUtil.assertNotEmpty("", "x"));
        // The numeric id 1 comes back as the string "1". Only the first element is compared, so
        // nothing is asserted for the non-map entry.
        assertEquals(List.of(Map.of("name", "admin", "id", "1")),
            ValidateUtil.convertObjectToList(List.of(Map.of("name", "admin", "id", 1), "ignored")).subList(0, 1));
    }
}
