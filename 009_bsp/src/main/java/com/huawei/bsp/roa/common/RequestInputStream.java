package com.huawei.bsp.roa.common;

import com.huawei.bsp.deploy.util.SystemUtil;
import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.bsp.remoteservice.exception.ServiceException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Wraps a request body stream. The size limit is read once per class load and applies to
 * getBodyStrForRequest only.
 */
public class RequestInputStream {
    private static final OssLog LOGGER = OssLogFactory.getLogger(RequestInputStream.class);

    /**
     * 0 means no limit. Only a REQUEST_MAXBODYSIZE value above 0 turns the check on. A non-numeric
     * value falls back to 2 * 1024 * 1024 = 2097152. A negative value also disables the check.
     */
    private static int maxBodySize = 0;

    static {
        String maxBodyStr = SystemUtil.getProperty("REQUEST_MAXBODYSIZE");
        if (null != maxBodyStr) {
            try {
                maxBodySize = Integer.parseInt(maxBodyStr);
            } catch (NumberFormatException e) {
                LOGGER.error("maxbodysize property {} is not a number,set it to default size 2M", maxBodyStr);
                maxBodySize = 2 * 1024 * 1024;
            }
        }
    }

    protected InputStream inputStream = null;

    public RequestInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    /**
     * Get max body byte length<br>
     * 
     * @return max body byte length
     */
    protected int getMaxBodySize() {
        return maxBodySize;
    }

    /**
     * Get request body String<br>
     * read the body from the stream, and check the body size<br>
     * if maxbodySize <= 0, then the body size not check<br>
     * otherwise check the read body size, the read body size is over than maxbody size,
     * throw the ServiceException directly
     * 
     * @return string body
     * @throws ServiceException service exception
     */
    public String getBodyStrForRequest() throws ServiceException {
        StringBuilder strBuilder = new StringBuilder();
        BufferedReader buf = null;
        try {
            if (null != inputStream) {
                buf = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                char[] charBuf = new char[128];
                int bytesRead = -1;
                int sum = 0;
                // The count is of decoded UTF-8 chars, not raw bytes, despite the variable name.
                while ((bytesRead = buf.read(charBuf)) > 0) {
                    // check the total read body size
                    if (maxBodySize > 0) {
                        sum = sum + bytesRead;
                        // The check runs before the append, so the chunk that crosses the limit is
                        // never added. ServiceException is not an IOException, so it leaves the
                        // method; finally still closes the reader.
                        this.checkBodySize(sum);
                    }
                    strBuilder.append(charBuf, 0, bytesRead);
                }
            } else {
                // A null stream yields an empty string, not null.
                strBuilder.append("");
            }
        } catch (IOException e) {
            // The error is logged and swallowed, and whatever was read before it is returned.
            LOGGER.error("read inputStream buffer catch exception!");
        } finally {
            if (buf != null) {
                try {
                    // Closing the reader also closes the wrapped stream, so a second read of this
                    // object returns an empty string.
                    buf.close();
                } catch (IOException e) {
                    LOGGER.error("close buffer catch exception!");
                }
            }
        }
        return strBuilder.toString();
    }

    /**
     * check the read body size<br>
     * if the size is over than max bodysize, then throw the ServiceException,
     * and break the parsing body.
     * 
     * @param readBodySize the total read body size
     * @throws ServiceException when the body is too large
     */
    private void checkBodySize(final int readBodySize) throws ServiceException {
        // check the total read body size
        if (readBodySize > maxBodySize) {
            LOGGER.error("parse the body, readBodySize: {} is larger than maxBodySize: {},the request will fail.",
                readBodySize, maxBodySize);
            throw new ServiceException("the body size is too large");
        }
    }

    /**
     * Get request body String.
     * 
     * @return body string
     */
    public String getBodyStr() {
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = null;
        try {
            if (null != inputStream) {
                bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                char[] charBuffer = new char[128];
                int bytesRead = -1;
                while ((bytesRead = bufferedReader.read(charBuffer)) > 0) {
                    stringBuilder.append(charBuffer, 0, bytesRead);
                }
            } else {
                stringBuilder.append("");
            }
        } catch (IOException ex) {
            LOGGER.error("read inputStream buffer catch exception:", ex);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ex) {
                    LOGGER.error("close buffer catch exception:", ex);
                }
            }
        }
        return stringBuilder.toString();
    }
}
