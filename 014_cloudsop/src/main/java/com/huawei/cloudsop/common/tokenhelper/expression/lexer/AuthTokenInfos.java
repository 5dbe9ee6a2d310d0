/*
 * Holds the single ordered list of regex-to-type rules that the tokenizer tries against each
 * whitespace-free fragment. The list is filled once in the static block. The singleton returns
 * that same list rather than a copy, so every tokenizer shares it.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.lexer;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public final class AuthTokenInfos {

    /**
     * 解析认证的表达式所有的Token信息的集合
     */
    private static List<TokenInfo> tokenInfos = new LinkedList<TokenInfo>();

    static {
        // 按顺序逐个匹配，第一个匹配成功的正则决定Token类型
        tokenInfos.add(new TokenInfo(Pattern.compile("^(\\&|and)$"), TokenType.AND)); //$NON-NLS-1$
        tokenInfos.add(new TokenInfo(Pattern.compile("^(\\||or)$"), TokenType.OR)); //$NON-NLS-1$
        tokenInfos.add(new TokenInfo(Pattern.compile("^(\\!|not)$"), TokenType.NOT)); //$NON-NLS-1$
        tokenInfos.add(new TokenInfo(Pattern.compile("^(true|@)$"), TokenType.TRUE)); //$NON-NLS-1$
        // Unlike the anchored rules, this pattern has no ^ and $, so find() matches "@@@" anywhere
        // in a fragment. Because it is tried before the role and permission rules, such a fragment
        // becomes NO_AUTH with only "@@@" as its text.
        tokenInfos.add(new TokenInfo(Pattern.compile("@@@"), TokenType.NO_AUTH)); //$NON-NLS-1$
        tokenInfos.add(new TokenInfo(Pattern.compile("^role:(.)+$"), TokenType.ROLE)); //$NON-NLS-1$
        // \w+ allows only letters, digits and underscore after the prefix, so "domain:a-b" matches
        // no rule and is rejected. The role: and permission: rules accept any characters.
        tokenInfos.add(new TokenInfo(Pattern.compile("^domain:\\w+$"), TokenType.DOMAIN)); //$NON-NLS-1$
        tokenInfos.add(new TokenInfo(Pattern.compile("^permission:(.)+$"), TokenType.PERMISSION)); //$NON-NLS-1$
        tokenInfos.add(new TokenInfo(Pattern.compile("^servicerole:\\w+$"), TokenType.SERVICEROLE)); //$NON-NLS-1$
        tokenInfos.add(new TokenInfo(Pattern.compile("^service:\\w+$"), TokenType.SERVICE)); //$NON-NLS-1$
    }

    /**
     * 单例实例
     */
    private static final AuthTokenInfos INSTANCE = new AuthTokenInfos();

    /**
     * 私有构造器，禁止外部实例化
     */
    private AuthTokenInfos() {
    }

    /**
     * Get instance.
     * 
     * @return The instance of AuthTokenInfos
     */
    public static AuthTokenInfos getInstance() {
        return INSTANCE;
    }

    /**
     * 获取tokenInfos
     * 
     * @return tokenInfos
     */
    public List<TokenInfo> getTokenInfos() {
        return tokenInfos;
    }
}
