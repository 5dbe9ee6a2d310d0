/*
 * Captures the original System.out and can replace System.out and System.err with proxy streams.
 * The proxies forward print(String) and println(String) to the real stream and also log the text
 * to the "out" logger, at info for out and error for err.
 */
package com.huawei.bsp.log4j.extend;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 控制台输出重定向
 */
public class OSGiConsoleStreamRedirect {

    /**
     * Calling redirectSysOutAndErr2File initializes this class first, so OUT holds the stream that
     * was in place before that redirect.
     */
    private static final PrintStream OUT = System.out;

    private static final Logger LOGGER = LoggerFactory.getLogger("out");

    public static PrintStream getSysOutStream() {
        return OUT;
    }

    private static PrintStream createLoggingProxy(final PrintStream realPrintStream, final boolean error) {
        try {
            // The second argument enables autoflush only for the error proxy, and the proxy
            // encodes in UTF-8.
            return new PrintStream(realPrintStream, error, "UTF-8") {
                @Override
                public void print(final String string) {
                    realPrintStream.print(string);
                    if (error) {
                        LOGGER.error(string);
                    } else {
                        LOGGER.info(string);
                    }
                }

                @Override
                public void println(final String string) {
                    realPrintStream.println(string);
                    if (error) {
                        LOGGER.error(string);
                    } else {
                        LOGGER.info(string);
                    }
                }
            };
        } catch (UnsupportedEncodingException e) {

            LOGGER.error("creating logproxy have error!");

            // On failure the unwrapped stream is returned, so output on it is not logged.
            return realPrintStream;
        }
    }

    public static void redirectSysOutAndErr2File() {

        System.setOut(createLoggingProxy(System.out, false));
        System.setErr(createLoggingProxy(System.err, true));
    }
}
