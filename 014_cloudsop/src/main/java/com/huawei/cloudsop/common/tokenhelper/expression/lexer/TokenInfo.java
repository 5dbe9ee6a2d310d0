/*
 * Pairs a compiled regex with the token type given to fragments it matches; the tokenizer reads
 * both public final fields directly.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.lexer;

import java.util.regex.Pattern;

public class TokenInfo {

    public final Pattern regex;

    public final TokenType tokenType;

    public TokenInfo(Pattern regex, TokenType tokenType) {
        super();
        this.regex = regex;
        this.tokenType = tokenType;
    }

}
