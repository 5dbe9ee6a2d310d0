package com.huawei.bsp.biz.audit.api;

import com.huawei.bsp.encrypt.cbb.CipherException;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * @desc 审计日志文件摘要适配
 */
public interface AuditFileDigest {
    /**
     * 写入摘要
     *
     * @param blocks byte[]
     * @param lastBlockCnt int
     * @return byte[] digest
     * @throws IOException
     */
    byte[] digestData(List<byte[]> blocks, int lastBlockCnt) throws IOException;

    /**
     * 校验摘要
     *
     * @param fis input stream
     * @param blocks byte[]
     * @param lastBlockCnt int
     * @param defaultDigestLen int
     * @param digest byte[]
     * @return int digest length
     * @throws CipherException
     * @throws IOException
     */
    int checkDigestLength(FileInputStream fis, List<byte[]> blocks, int lastBlockCnt, int defaultDigestLen,
        byte[] digest) throws CipherException, IOException;
}
