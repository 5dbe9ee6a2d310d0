/*
 * Hands out a new LinuxOpenSSLTokenDecrypter on each call, passing a null executor that the
 * constructor ignores; the class itself cannot be instantiated.
 */
package com.huawei.cloudsop.common.tokenhelper.token;

import com.huawei.cloudsop.common.tokenhelper.token.inf.IOpenSSLTokenDecrypter;

/**
 * 获取解析token的openssl工具类
 *
 */
public final class OpenSSLTokenDecryptFactory {
    private OpenSSLTokenDecryptFactory() {
        // nothing to do.
    }

    /**
     * 获取解析Token的工具类
     *
     * @return 解析Token的工具类
     */
    public static IOpenSSLTokenDecrypter getOpenSSLTokenDecrypter() {
        return new LinuxOpenSSLTokenDecrypter(null);
    }
}
