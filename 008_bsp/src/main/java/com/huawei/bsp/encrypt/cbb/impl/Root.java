/*
 * XORs a fixed 512-byte component with the caller's bytes into a new array; rbyte needs at least
 * 512 bytes.
 */
package com.huawei.bsp.encrypt.cbb.impl;

public class Root {
    /** 根密钥组件（512字节），与另一组件异或得到根密钥. */
    private static final byte[] ROOT = new byte[512];

    public static final byte[] root(byte[] rbyte) {
        byte[] result = new byte[ROOT.length];
        for (int i = 0; i < ROOT.length; i++) {
            result[i] = (byte) (ROOT[i] ^ rbyte[i]);
        }
        return result;
    }
}
