/*
 * Wraps a servlet request so that a body of known, bounded length can be read more than once. On
 * the first getInputStream call for such a request, the wrapped stream is drained into a byte
 * array. Each later call hands out a fresh in-memory stream over those same bytes, and getReader
 * is built on getInputStream, so it shares the cache. Bodies whose length is unknown, zero or over
 * the limit pass straight through to the wrapped request and can be read only as the wrapped
 * request allows.
 */
package com.huawei.cloudsop.common.tokenhelper.util.http;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.Charsets;
import org.apache.commons.io.IOUtils;

public class CachingHttpServletRequest extends MutableHttpServletRequest {
    private static final OssLog LOGGER = OssLogFactory.getLog(CachingHttpServletRequest.class);
    private static final int MAX_CACHE_SIZE_BASE = 64;
    private static final int MAX_CACHE_SIZE_LEFT = 10;
    /**
     * Upper bound for caching, 64 * 1024 = 65536 bytes; a declared length of 65537 bytes or more
     * is streamed without buffering.
     */
    private static final int MAX_CACHE_SIZE = 64 * 1024;

    /**
     * 先把http请求的body保存下来，后面再通过getInputStream获取的时候，用保存下来的body内容。
     */
    private transient byte[] buffer;

    public CachingHttpServletRequest(HttpServletRequest request) {
        super(request);
    }

    @Override
    public ServletInputStream getInputStream() throws IOException {
        if (isCacheable()) {
            if (buffer == null) {
                // The buffer is filled only once per wrapper, because the wrapped stream is
                // consumed here and later reads must go through the buffer.
                buffer = IOUtils.toByteArray(super.getInputStream());
            }
            // Each call gets a new stream starting at byte zero, so repeated reads see the whole
            // body.
            return new CachingServletInputStream(buffer);
        }
        return super.getInputStream();
    }


    public BufferedReader getReader() throws IOException {
        Charset charset = Charsets.UTF_8;
        String encoding = getCharacterEncoding();
        if (encoding != null) {
            charset = Charsets.toCharset(encoding);
        }
        // The reader defaults to UTF-8 when the request declares no encoding.
        return new BufferedReader(new InputStreamReader(getInputStream(), charset));
    }

    private boolean isCacheable() {
        int len = getContentLength();
        LOGGER.debug("body len is {}, MAX_CACHE_SIZE is {}", len, MAX_CACHE_SIZE);
        // getContentLength yields -1 when the length is unknown, which fails the first test and so
        // disables caching, as does an empty body.
        return len > 0 && (len <= MAX_CACHE_SIZE);
    }

    private static class CachingServletInputStream extends ServletInputStream {

        final ByteArrayInputStream bais;

        public CachingServletInputStream(byte[] buffer) {
            this.bais = new ByteArrayInputStream(buffer);
        }

        @Override
        public int read(byte[] bytes, int off, int len) throws IOException {
            return bais.read(bytes, off, len);
        }

        @Override
        public int available() throws IOException {
            return bais.available();
        }

        @Override
        public int read() throws IOException {
            return bais.read();
        }

        @Override
        public boolean isFinished() {
            return false;
        }

        @Override
        public boolean isReady() {
            return true;
        }

        @Override
        public void setReadListener(ReadListener readListener) {
        }
    }
}
