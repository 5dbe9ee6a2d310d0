/*
 * Pair of a token's type and the exact text that matched it, set once in the constructor with no
 * setters; the parser reads both to choose a node and fill in terminal operands.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.lexer;

public class AuthToken {

    private TokenType tokenType;

    private String expression;

    public AuthToken(TokenType tokenType, String expression) {
        this.tokenType = tokenType;
        this.expression = expression;
    }

    /**
     * 获取tokenType
     * 
     * @return tokenType
     */
    public TokenType getTokenType() {
        return tokenType;
    }

    /**
     * 获取expression
     * 
     * @return expression
     */
    public String getExpression() {
        return expression;
    }
}
