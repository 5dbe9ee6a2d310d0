/*
 * Singleton helper that reads a whole input stream into a UTF-8 string and closes streams, logging
 * rather than throwing when a close fails.
 */
package com.huawei.aamonitor.util.cmd;

import com.huawei.aamonitor.util.ExceptionStackLogger;
import com.huawei.aamonitor.util.log.LogbackUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.Logger;

public final class FileIO {
    private static final Logger LOG = LogbackUtil.getInstance();

    private static final int BUF_SIZE = 2048;

    private static final FileIO INST = new FileIO();

    private FileIO() {
    }

    public static FileIO getInstance() {
        return INST;
    }

    /**
     * Reads 2048-byte chunks until read returns -1, then decodes all bytes at once, so multi-byte
     * characters split across chunks stay intact. The stream is closed in every case, success
     * included. A null stream is rejected, and an IOException becomes a CommServiceException
     * carrying the call stack.
     */
    public String readStringFromStream(final InputStream inputStream) throws CommServiceException {
        if (inputStream == null) {
            throw new CommServiceException("input stream is null.");
        }

        String charset = "UTF-8";
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream(BUF_SIZE)) {
            byte[] byteBuf = new byte[BUF_SIZE];

            for (int byteLen = inputStream.read(byteBuf); byteLen != -1; byteLen = inputStream.read(byteBuf)) {
                bos.write(byteBuf, 0, byteLen);
            }
            return bos.toString(charset);
        } catch (IOException e) {
            throw new CommServiceException("get string from stream failed.", ExceptionStackLogger.getCallStack(e));
        } finally {
            close(inputStream);
        }
    }


    /**
     * Null entries are skipped, and a failed close is only logged, so the remaining closeables are
     * still closed.
     */
    public void close(Closeable... closeables) {
        for (var closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException e) {
                    LOG.error("close stream failed");
                }
            }
        }
    }

}
