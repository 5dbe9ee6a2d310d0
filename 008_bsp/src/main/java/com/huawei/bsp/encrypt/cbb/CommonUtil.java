package com.huawei.bsp.encrypt.cbb;

import java.io.Closeable;
import java.io.IOException;
import java.security.Key;

import javax.security.auth.DestroyFailedException;
import javax.security.auth.Destroyable;

/**
 * Common helpers of the cipher framework.
 */
public final class CommonUtil {
    private CommonUtil() {
    }

    /**
     * Destroy a key that is no longer needed, where the key supports it.
     *
     * @param secret key
     */
    public static void clearSecret(Key secret) {
        if (secret instanceof Destroyable && !((Destroyable) secret).isDestroyed()) {
            try {
                ((Destroyable) secret).destroy();
            } catch (DestroyFailedException e) {
                // the key type keeps its material; nothing more can be done
            }
        }
    }

    /**
     * Close quietly.
     *
     * @param closeable stream, may be null
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
