/*
 * Checks and builds URL paths. validateURLParam accepts only non-empty tokens of word characters
 * and hyphens. normalizeUrl applies NFKC, resolves the path with Jetty's canonicalPath, then
 * collapses repeated slashes. getUrl fills "{}" placeholders in a path template after rejecting
 * arguments that could change the path structure, and both builders end with afterCheck, which
 * requires that java.net.URI can parse the result. getIAMCert performs a GET and returns the body
 * only on status 200.
 */
package com.huawei.cloudsop.common.tokenhelper.util;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.bsp.roa.util.restclient.RestfulParametes;
import com.huawei.bsp.roa.util.restclient.RestfulResponse;
import com.huawei.cloudsop.common.tokenhelper.util.log.LogUtil;
import com.huawei.cloudsop.common.tokenhelper.util.rpc.RestHelper;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.URIUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * URI处理
 */
public final class URIPathUtil {
    private static final Logger LOGGER = LoggerFactory.getLogger(URIPathUtil.class);

    /**
     * \w covers ASCII letters, digits and underscore, so "abc-1_2" passes and "a.b" or "a b"
     * fails.
     */
    private static final Pattern PARAM_PATTERN = Pattern.compile("^(\\w|-)+$");
    /**
     * Matches runs of two or more slashes.
     */
    private static final Pattern URL_PATTERN = Pattern.compile("[/]{2,}");

    public static String validateURLParam(String urlParam) throws ServiceException {
        if (StringUtils.isEmpty(urlParam)) {
            LOGGER.warn("URIPathUtil >> valideURLParam >> urlParam is empty");
            throw new ServiceException("url parameter is empty");
        }

        Matcher matcher = PARAM_PATTERN.matcher(urlParam);
        // Because of the ^ and $ anchors, find succeeds only when the whole string matches.
        if (!matcher.find()) {
            LOGGER.warn("URIPathUtil >> validateURLParam error : {}", LogUtil.normalize(urlParam));
            throw new ServiceException("url parameter is not valid");
        }

        return urlParam;
    }

    public static String normalizeUrl(String url) throws ServiceException {
        if (StringUtils.isEmpty(url)) {
            LOGGER.warn("URIPathUtil >> normalizeUrl >> url is empty");
            throw new ServiceException("url is empty");
        }

        // NFKC runs before canonicalPath, so compatibility forms such as fullwidth dots become
        // plain "." and are resolved as dot segments; canonicalPath returns null when ".." would
        // climb above the root, which the empty check then rejects.
        String canonicalUrl = URIUtil.canonicalPath(Normalizer.normalize(url, Normalizer.Form.NFKC));
        if (StringUtils.isEmpty(canonicalUrl)) {
            LOGGER.warn("URIPathUtil >> normalizeUrl >> url is empty");
            throw new ServiceException("canonicalUrl is empty");
        }
        canonicalUrl = Normalizer.normalize(canonicalUrl, Normalizer.Form.NFKC);
        afterCheck(canonicalUrl);

        // For example "/a//b///c" becomes "/a/b/c".
        return URL_PATTERN.matcher(canonicalUrl).replaceAll("/");
    }

    /**
     * 获取调用的路径
     * 
     * @param uriPattern 以{}作为参数占位符的uri
     * @param args 对应的参数
     * @return 带实际参数的url
     * @throws ServiceException 参数为空或不合法
     */
    public static String getUrl(String uriPattern, String[] args) throws ServiceException {
        if (uriPattern == null || args == null) {
            throw new ServiceException("null parameter");
        }

        String pattern = Normalizer.normalize(uriPattern, Normalizer.Form.NFKC);

        if (pattern.contains("?")) {
            throw new ServiceException("path can't contain query parameters");
        }

        // Empty segments from leading or doubled slashes are skipped below, so "/rest//{}" and
        // "rest/{}" build the same path.
        String[] pathSegs = pattern.split("/");

        StringBuilder strBuilder = new StringBuilder();

        int index = 0;
        for (String pathSeg : pathSegs) {
            if (StringUtils.isEmpty(pathSeg)) {
                continue;
            }
            if (!"{}".equals(pathSeg)) {
                strBuilder.append('/').append(pathSeg);
                continue;
            }

            // Missing arguments fail here, while extra arguments are ignored: "/rest/{}/users/{}"
            // with {"v1","42","x"} gives "/rest/v1/users/42".
            if (index >= args.length) {
                throw new ServiceException("number of {} > " + args.length);
            }

            if (StringUtils.isEmpty(args[index])) {
                throw new ServiceException("args[i] is null, i = " + index);
            }
            
            try {
                // The decoded form is checked as well, so "%2e%2e" (which decodes to "..") and
                // "a%2Fb" (which decodes to "a/b") are rejected, even though the undecoded text is
                // what gets appended.
                antiCheck(URLDecoder.decode(args[index], "UTF-8"), index);
            } catch (UnsupportedEncodingException e) {
                LOGGER.warn("UnsupportedEncodingException param{}", LogUtil.normalize(args[index]));
                throw new ServiceException("UnsupportedEncodingException", e);
            }
            
            String arg = Normalizer.normalize(args[index], Normalizer.Form.NFKC);
            
            // This repeats the check on the NFKC form that is actually appended, which catches
            // compatibility characters that normalize to "." or "/".
            antiCheck(arg, index);

            strBuilder.append('/').append(arg);

            index++;
        }

        afterCheck(strBuilder.toString()); 

        return URIUtil.canonicalPath(strBuilder.toString());
    }
    
    /**
     * Rejects an argument that is exactly "." or "..", or one that contains '/' or '?'; dots
     * inside a longer value such as "a.b" pass.
     */
    private static void antiCheck(String arg,int index) throws ServiceException {
        if (".".equals(arg)) {
            throw new ServiceException("args[i] is ., i = " + index);
        } else if ("..".equals(arg)) {
            throw new ServiceException("args[i] is .., i = " + index);
        } else if (arg.contains("/")) {
            throw new ServiceException("args[i] contain /, i = " + index);
        } else if (arg.contains("?")) {
            throw new ServiceException("args[i] contain /, i = " + index);
        }

    }
    
    private static void afterCheck(String url) throws ServiceException {
        try {
            // Only parsing matters and the normalized URI is discarded; a syntax error such as a
            // space in "/a b" raises IllegalArgumentException.
            URI.create(url).normalize();
        } catch (IllegalArgumentException e) {
            LOGGER.error("URIPathUtil >> afterCheck >> url normalize exception. url is: {} : {}", LogUtil.normalize(url), e.getClass().getName());
            throw new ServiceException("URIPathUtil >> afterCheck >> url normalize exception",
                    "URIPathUtil >> afterCheck >> url normalize exception");
        }
    }

    public static String getIAMCert(String url) throws ServiceException {
        RestfulParametes params = new RestfulParametes();
        // A ServiceException from the GET propagates to the caller; a null response or a status
        // other than 200 is logged and gives null.
        RestfulResponse response = RestHelper.restFul().get(url, params);
        if (response != null) {
            if (response.getStatus() == 200) {
                LOGGER.info("Get cert file from IAM success.");
                return response.getResponseContent();
            }
            LOGGER.error("query {} error: {}", url, response.getStatus());
        }

        LOGGER.error("query {} error", url);
        return null;
    }
}
