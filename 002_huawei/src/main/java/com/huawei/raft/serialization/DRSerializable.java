package com.huawei.raft.serialization;

import java.io.Serializable;

public interface DRSerializable extends Serializable {
    /**
     * An interface constant. Java serialization only reads a serialVersionUID declared on the
     * class itself.
     */
    long serialVersionUID = -6886736525518732013L;

    /**
     * 编码
     * @return 编码后的数据
     * @throws Exception 异常
     */
    default byte[] encode() throws Exception {
        // Implementations must override this; null makes DRCustomSerializer.encode throw.
        return null;
    }

    /**
     * 解码
     * @param data 数据
     * @throws Exception 异常
     */
    default void decode(byte[] data) throws Exception {
    }
}
