/*
 * Matches request URIs against a pattern in which "*" stands for one or more letters, digits or
 * the characters _{}&=?-, and never a slash. init must run before match.
 */
package com.huawei.talc.impl;

import com.huawei.talc.save.filesave.TalcLoggerFactory;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.Logger;

/**
 * URL匹配规则，类似ant的表达式，但不是正则，"*"表示任意字符，其他字符不能乱用。
 */
public class URIPattern {
    private static final Logger logger = TalcLoggerFactory.getLogger(URIPattern.class);

    private static final String ANY = "*";
    private static final String PATTERN_ANY = "[a-zA-Z0-9_{}&=?-]{1,}";
    private static final char ANY_CHR = '*';

    private String uri;
    private String prefix;
    private Pattern matcher;

    public URIPattern(String uri) {
        this.uri = uri;
    }

    public void init() {
        // Before init runs, uri may still be null, and match would then fail on uri.equals.
        if (null == uri) {
            uri = "";
        }

        if (!uri.contains(ANY)) {
            return;
        }

        // The literal text before the first "*" is checked as a prefix before the regex is run.
        prefix = uri.substring(0, uri.indexOf(ANY_CHR));
        try {
            matcher = Pattern.compile(uri.replace(ANY, PATTERN_ANY));
        } catch (PatternSyntaxException e) {
            logger.error("invalid uri: {}, error is {}", uri, e.getMessage());
        }
    }

    public boolean match(String matchUri) {
        if (null == matchUri || matchUri.isEmpty()) {
            return false;
        }

        // An exact match always succeeds, including for patterns without "*".
        if (uri.equals(matchUri)) {
            return true;
        }

        if (matcher != null) {
            if (!matchUri.startsWith(prefix)) {
                return false;
            }
            return matcher.matcher(matchUri).matches();
        }

        return false;
    }
}
