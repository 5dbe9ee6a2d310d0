/*
 * Builds Set-Cookie header values and writes the session cookie into a response.
 * fillSessionHeaders derives the secure flag from the request scheme and passes a fixed path and
 * the HttpOnly flag to getCookieStr. getCookieStr appends the name, the value and each optional
 * attribute in a fixed order, through helpers that skip empty input.
 */
package com.huawei.bsp.biz.common.util;

import com.huawei.bsp.biz.util.HttpUtil;
import com.huawei.bsp.roa.common.HttpContext;

import java.text.Normalizer;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility class for handing cookie.
 */
public final class CookieUtil {

    private static final String SECURE_PROTOCAL_SUFFIX = "s";

    private CookieUtil() {
    }

    private static final long ZERO_DATE = 0L;

    private static final String SESSION_PATH = "/";

    /**
     * Delimiters handed to Tokenizer.quoteIfNeeded: double quote, backslash, control whitespace,
     * percent, plus, space, semicolon and equals.
     */
    private static final String COOKIE_DELIM = "\"\\\n\r\t\f\b%+ ;=";

    /**
     * Set session cookie in http header.
     * 
     * @param context
     *            HttpContext
     * @param sessionId
     *            session id
     */
    public static void fillSessionHeaders(HttpContext context, String sessionId) {
        String schema = HttpUtil.getScheme(context.getHttpServletRequest());
        // The scheme is normalized with NFKC before the suffix test, so a scheme of "https" gives
        // a Secure cookie and "http" does not.
        schema = Normalizer.normalize(schema, Normalizer.Form.NFKC);
        String cookieStr = getCookieStr(HttpUtil.BSP_SESSION_KEY, sessionId, SESSION_PATH, true,
                schema.endsWith(SECURE_PROTOCAL_SUFFIX), null, null);
        context.setResponseHeader("Set-Cookie", cookieStr);
        // The Expires response header is set to time 0, the epoch.
        context.setResponseDateHeader("Expires", ZERO_DATE);
    }

    /**
     * Build cookie string.
     * 
     * @param name
     *            cookie name
     * @param value
     *            cookie value
     * @param path
     *            cookie path
     * @param httpOnly
     *            set httpOnly flag
     * @param secure
     *            set secure flag
     * @param comment
     *            comment
     * @param domain
     *            domain
     * @return cookie string
     */
    public static String getCookieStr(String name, String value, String path, boolean httpOnly, boolean secure,
            String comment, String domain) {
        // A null or empty name throws IllegalArgumentException; an empty value is allowed and
        // yields "name=" followed by the attributes.
        checkArgument(StringUtils.isNotEmpty(name), "Bad cookie name");
        StringBuilder buf = new StringBuilder(128);
        buf.append(Tokenizer.quoteIfNeeded(name, COOKIE_DELIM));
        buf.append('=');
        // Attributes follow in the order Comment, Path, Domain, Secure, HttpOnly, each after a
        // semicolon with no space. For name S, value abc, path /, both flags true and no comment
        // or domain, and with quoteIfNeeded leaving those tokens unchanged, the result is
        // S=abc;Path=/;Secure;HttpOnly.
        appendValue(buf, value);
        appendComment(buf, comment);
        appendPath(buf, path);
        appendDomain(buf, domain);
        appendSecure(buf, secure);
        appendHttpOnly(buf, httpOnly);

        return buf.toString();
    }

    private static void checkArgument(boolean expression, String errorMessage) {
        if (!expression)
            throw new IllegalArgumentException(String.valueOf(errorMessage));
    }

    private static void appendValue(StringBuilder buf, String value) {
        if (StringUtils.isNotEmpty(value)) {
            buf.append(Tokenizer.quoteIfNeeded(value, COOKIE_DELIM));
        }
    }

    private static void appendComment(StringBuilder buf, String comment) {
        if (StringUtils.isNotEmpty(comment)) {
            buf.append(";Comment=");
            buf.append(Tokenizer.quoteIfNeeded(comment, COOKIE_DELIM));
        }
    }

    private static void appendPath(StringBuilder buf, String path) {
        if (StringUtils.isNotEmpty(path)) {
            buf.append(";Path=");
            // A path whose trimmed form already starts with a quote is appended untouched,
            // including any surrounding whitespace, so it is not quoted a second time.
            if (path.trim().startsWith("\"")) {
                buf.append(path);
            } else {
                buf.append(Tokenizer.quoteIfNeeded(path, COOKIE_DELIM));
            }
        }
    }

    private static void appendDomain(StringBuilder buf, String domain) {
        if (StringUtils.isNotEmpty(domain)) {
            buf.append(";Domain=");
            // The domain is lower-cased with Locale.US before quoting, so Host.Local is written as
            // host.local.
            buf.append(Tokenizer.quoteIfNeeded(domain.toLowerCase(Locale.US), COOKIE_DELIM));
        }
    }

    private static void appendSecure(StringBuilder buf, boolean secure) {
        if (secure)
            buf.append(";Secure");
    }

    private static void appendHttpOnly(StringBuilder buf, boolean httpOnly) {
        if (httpOnly)
            buf.append(";HttpOnly");
    }

}
