/*
 * Parses a deque of authorization tokens into a boolean expression tree by recursive descent,
 * where OR binds loosest, then AND, then NOT, brackets and single tokens. The methods expression,
 * term and factor share two fields: authToken holds the current lookahead token, and root holds
 * the most recently built subtree. build consumes the deque it was given, and an exhausted deque
 * yields a NON sentinel, so end of input is checked like any other token type.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.parser;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.nonterminal.And;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.nonterminal.Not;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.nonterminal.Or;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.DomainExpress;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.NoAuth;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.PermissionExpress;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.RoleExpress;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.ServiceExpress;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.ServiceRoleExpress;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.True;
import com.huawei.cloudsop.common.tokenhelper.expression.lexer.AuthToken;
import com.huawei.cloudsop.common.tokenhelper.expression.lexer.TokenType;

import java.util.Deque;

public final class RecursiveDescentParserToken {

    /**
     * Sentinel returned once the deque is empty; build succeeds only when this is the final
     * lookahead.
     */
    private static final AuthToken NON = new AuthToken(TokenType.NON, "non"); //$NON-NLS-1$

    private Deque<AuthToken> authTokens;

    private AuthToken authToken;

    private BooleanExpression root;

    /**
     * 递归下降法构造语法树
     * 
     */
    public RecursiveDescentParserToken(Deque<AuthToken> tokens) {
        this.authTokens = tokens;
    }

    /**
     * Succeeds only if all input was consumed; for two ROLE tokens in a row, the second is neither
     * AND nor OR, so both loops stop and the exception names it.
     */
    public BooleanExpression build() throws AuthServiceException {
        expression();
        if (authToken.getTokenType() != TokenType.NON) {
            throw new AuthServiceException("Expression not supported : " + authToken.getExpression()); //$NON-NLS-1$
        }
        return root;
    }

    /**
     * Left-associative: A OR B OR C becomes Or(Or(A,B),C), because root is saved as the left child
     * before term overwrites it with the right operand.
     */
    private void expression() throws AuthServiceException {
        term();
        while (authToken.getTokenType() == TokenType.OR) {
            Or or = new Or();
            or.setLeft(root);
            term();
            or.setRight(root);
            root = or;
        }
    }

    /**
     * Operands of OR are built here, so A OR B AND C yields Or(A, And(B,C)).
     */
    private void term() throws AuthServiceException {
        factor();
        while (authToken.getTokenType() == TokenType.AND) {
            And and = new And();
            and.setLeft(root);
            factor();
            and.setRight(root);
            root = and;
        }
    }

    /**
     * Pops its own first token, which also discards the AND or OR operator the caller saw as
     * lookahead; each branch leaves authToken on the first unconsumed token.
     */
    private void factor() throws AuthServiceException {
        authToken = getNextToken();
        if (authToken.getTokenType() == TokenType.ROLE) {
            root = new RoleExpress(authToken.getExpression());
            authToken = getNextToken();
        } else if (authToken.getTokenType() == TokenType.DOMAIN) {
            root = new DomainExpress(authToken.getExpression());
            authToken = getNextToken();
        } else if (authToken.getTokenType() == TokenType.PERMISSION) {
            root = new PermissionExpress(authToken.getExpression());
            authToken = getNextToken();
        } else if (authToken.getTokenType() == TokenType.SERVICEROLE) {
            root = new ServiceRoleExpress(authToken.getExpression());
            authToken = getNextToken();
        } else if (authToken.getTokenType() == TokenType.SERVICE) {
            root = new ServiceExpress(authToken.getExpression());
            authToken = getNextToken();
        } else if (authToken.getTokenType() == TokenType.NO_AUTH) {
            root = new NoAuth();
            authToken = getNextToken();
        } else if (authToken.getTokenType() == TokenType.TRUE) {
            root = new True();
            authToken = getNextToken();
        } else if (authToken.getTokenType() == TokenType.NOT) {
            Not not = new Not();
            // NOT takes a single factor, so NOT A AND B parses as And(Not(A),B).
            factor();
            not.setChild(root);
            root = not;
        } else if (authToken.getTokenType() == TokenType.OPEN_BRACKET) {
            // The full grammar restarts inside brackets, and the closing bracket must be the
            // lookahead afterwards.
            expression();
            if (authToken.getTokenType() != TokenType.CLOSE_BRACKET) {
                throw new AuthServiceException("Expression not supported : " + authToken.getExpression()); //$NON-NLS-1$
            }
            authToken = getNextToken();
        } else {
            // Any other token type is rejected here, including NON from an empty deque or a
            // trailing operator.
            throw new AuthServiceException("Expression not supported : " + authToken.getExpression()); //$NON-NLS-1$
        }
    }

    private AuthToken getNextToken() {
        if (!authTokens.isEmpty()) {
            return authTokens.pop();
        }
        return NON;
    }

}
