/*
 * Prepares a fresh CIPHER_ROOT with a mode flag file and the project's env.properties, lets the
 * example plug-in write its two files into a temporary directory, then runs KeyReplaceTool in
 * child JVMs for BACKUP, MODIFY, ROLLBACK and two calls that must fail. After MODIFY both stored
 * secrets carry key version 2 and still decrypt to s3cret; after ROLLBACK the property value
 * equals the one read before. The directory reaches the example in this JVM through the
 * keyreplace.dir property and the children through a -D option.
 */
package com.huawei.bsp.encrypt.cbb.keynamagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.huawei.bsp.encrypt.cbb.CipherManager;
import com.huawei.bsp.encrypt.cbb.KeyType;

import examples.KeyReplaceExample;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * KeyReplaceTool runs a KeyModify plug-in (examples.KeyReplaceExample), which re-encrypts the values of a
 * properties and an XML file with KeyReplaceUtil after a key change, and restores them on rollback.
 */
class KeyReplaceToolTest {
    @TempDir
    File dir;

    @Test
    void backupModifyRollback() throws Exception {
        File cipherRoot = new File(System.getenv("CIPHER_ROOT"));
        FileUtils.deleteDirectory(cipherRoot);
        FileUtils.touch(new File(cipherRoot, "cloudsop_cipher_mode.flag"));
        FileUtils.copyFile(new File("008_bsp/conf/envs/env.properties"),
                new File(System.getenv("APP_ROOT"), "envs/env.properties"));
        System.setProperty("keyreplace.dir", dir.getPath());
        // The example runs twice here; the baseline for rollback is read after both runs.
        KeyReplaceExample.main(new String[0]);
        KeyReplaceExample.main(new String[0]);
        String props = dir + "/db.properties";
        String xml = dir + "/server.xml";
        String before = KeyReplaceUtil.readPropertyFile(props, '=', "db.password");

        assertEquals(0, tool("BACKUP"));
        assertEquals(0, tool("MODIFY"));
        CipherManager cm = CipherManager.getInstance();
        for (String value : new String[] {KeyReplaceUtil.readPropertyFile(props, '=', "db.password"),
                KeyReplaceUtil.readXMLFile(xml, "param", "name", "keyStorePass", "value")}) {
            // Characters 8 to 15 hold the key version, which MODIFY must have moved to 00000002 in
            // both the properties and the XML value.
            assertEquals("00000002", value.substring(8, 16));
            assertEquals("s3cret", new String(cm.decryptV2(value.toCharArray(), KeyType.LOCAL, "common_local")));
        }
        // Non-secret values such as db.user are not rewritten.
        assertEquals("app", KeyReplaceUtil.readPropertyFile(props, '=', "db.user"));

        assertEquals(0, tool("ROLLBACK"));
        assertEquals(before, KeyReplaceUtil.readPropertyFile(props, '=', "db.password"));
        // RECOVER is not an accepted action and an unknown plug-in class cannot be loaded, so both
        // exit non-zero.
        assertNotEquals(0, tool("RECOVER"));
        assertNotEquals(0, tool("NoSuchKeyModify", "MODIFY"));
    }

    private int tool(String... args) throws Exception {
        ProcessBuilder process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Dkeyreplace.dir=" + dir, KeyReplaceTool.class.getName());
        // With one argument the example plug-in class is added as the first program argument; with
        // two, the caller names the plug-in.
        if (args.length == 1) {
            process.command().add(KeyReplaceExample.class.getName());
        }
        process.command().addAll(List.of(args));
        // inheritIO sends the child's output to the test log; the child's exit code is the result.
        return process.inheritIO().start().waitFor();
    }
}
