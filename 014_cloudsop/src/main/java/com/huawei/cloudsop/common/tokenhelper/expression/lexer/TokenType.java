/*
 * Kinds of token in an authorization expression. The tokenizer's rules produce the operator,
 * bracket and operand kinds. The parser uses NON as its end-of-input sentinel. Neither class
 * produces INVALID or FALSE.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.lexer;

public enum TokenType {

    /**
     * 不合法
     */
    INVALID,
    /**
     * 空节点，表示没有更多的token
     */
    NON,
    /**
     * “|”
     */
    OR,
    /**
     * “&”
     */
    AND,
    /**
     * !
     */
    NOT,
    /**
     * true和@
     */
    TRUE,
    /**
     * FALSE
     */
    FALSE,
    /**
     * role:
     */
    ROLE,
    /**
     * domain:
     */
    DOMAIN,
    /**
     * permission:
     */
    PERMISSION, SERVICEROLE, SERVICE,
    /**
     * (
     */
    OPEN_BRACKET,
    /**
     * )
     */
    CLOSE_BRACKET, NO_AUTH,

}
