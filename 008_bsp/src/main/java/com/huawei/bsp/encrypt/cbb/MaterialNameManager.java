package com.huawei.bsp.encrypt.cbb;

import java.io.File;

/**
 * Names of the key material files in a key directory: the root key is "base.ksf", a shared or work key
 * "&lt;keyName&gt;.ksf".
 */
public final class MaterialNameManager {
    private static final String BASE_NAME = "base";

    private static final String SUFFIX = ".ksf";

    private MaterialNameManager() {
    }

    /**
     * The root key file of a key directory.
     *
     * @param dir key directory
     * @return the root key file
     */
    public static File getBaseFile(File dir) {
        return new File(dir, BASE_NAME + SUFFIX);
    }

    /**
     * The key file of a named key.
     *
     * @param dir key directory
     * @param keyName key name
     * @return the key file
     */
    public static File getKeyFileByName(File dir, String keyName) {
        return new File(dir, keyName + SUFFIX);
    }
}
