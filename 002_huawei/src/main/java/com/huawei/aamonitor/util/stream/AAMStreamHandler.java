/*
 * Reads a single line of at most 1024 characters from a reader and decodes it with the given
 * charset.
 */
package com.huawei.aamonitor.util.stream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 自定义的流工具类
 */
public final class AAMStreamHandler {

    private static final int MAX_READ_SIZE = 1024;

    private AAMStreamHandler() {
    }

    /**
     * 将流转换为String对象并返回
     *
     * @param in 流对象
     * @param charset 传输编码
     * @return 返回String对象
     * @throws UnsupportedEncodingException 编码异常
     * @throws IOException IO异常
     */
    public static String processInputStream(BufferedReader in, String charset)
        throws UnsupportedEncodingException, IOException {
        byte[] buffer = new byte[MAX_READ_SIZE + 1];
        int readBytes = 0;
        int temp = 0;
        StringBuilder builder = new StringBuilder();
        while (true) {
            temp = in.read();
            // Stops at end of stream, CR, LF, or after 1024 stored characters. The terminator is
            // consumed but not stored, so "ab\r\n" returns "ab" and leaves "\n" unread.
            if ((temp == -1) || (readBytes >= MAX_READ_SIZE) || (temp == '\r') || (temp == '\n')) {
                break;
            }
            // The cast keeps only the low eight bits of each char before charset decoding.
            buffer[readBytes] = (byte) temp;
            ++readBytes;
        }
        // 添加结束符
        buffer[readBytes] = 0;
        builder.append(new String(buffer, 0, readBytes, charset));
        return builder.toString();
    }

}
