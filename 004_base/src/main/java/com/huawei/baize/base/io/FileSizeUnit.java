package com.huawei.baize.base.io;

/**
 * 文件大小的单位描述。
 *
 */
public enum FileSizeUnit {
    /**
     * 字节。
     */
    BYTE(0),

    /**
     * KB。
     */
    KB(1),

    /**
     * MB。
     */
    MB(2),

    /**
     * GB。
     */
    GB(3),

    /**
     * TB。
     */
    TB(4),

    /**
     * EB。
     */
    EB(5);
    /**
     * Exponent fixed per constant; BYTE is 0 and getPow returns it unchanged.
     */
    private int pow;

    FileSizeUnit(int pow) {
        this.pow = pow;
    }

    /**
     * 获取当前单位转换为字节时所需要的幂次。
     *
     * @return 转换为字节 时所需要的幂次
     */
    public int getPow() {
        return pow;
    }
}
