/*
 * Splits an authorization expression on whitespace and turns each fragment into AuthToken objects
 * in a deque that the parser later pops. Brackets are peeled from the outside of a fragment, a
 * leading "!" becomes a NOT token, and what remains is matched in order against the shared
 * AuthTokenInfos rules. Operators must stand apart from operands: "role:a|role:b" becomes one ROLE
 * token, because the role rule accepts any characters. The deque is instance state cleared at the
 * start of each tokenize call, so the result of an earlier call is lost once tokenize runs again.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.lexer;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;

import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AuthTokenizer {

    // 日志句柄
    private static final Logger logger = LoggerFactory.getLogger(AuthTokenizer.class);

    // 开括号的常量定义
    private static final String OPEN_BRACKET = "("; //$NON-NLS-1$

    // 闭括号的常量定义
    private static final String CLOSE_BRACKET = ")"; //$NON-NLS-1$

    // 逻辑非的常量定义
    private static final String NOT = "!"; //$NON-NLS-1$

    /**
     * Output of the last tokenize call, returned directly by getAuthTokens, so a caller popping it
     * empties this same deque.
     */
    private final Deque<AuthToken> authTokens = new LinkedList<AuthToken>();

    private final List<TokenInfo> tokenInfos = AuthTokenInfos.getInstance().getTokenInfos();

    /**
     * Example: "(role:a & !domain:b)" splits into "(role:a", "&" and "!domain:b)", yielding
     * OPEN_BRACKET, ROLE, AND, NOT, DOMAIN, CLOSE_BRACKET. On a fragment no rule matches it
     * throws, leaving the tokens added so far in the deque.
     */
    public void tokenize(String expression) throws AuthServiceException {
        authTokens.clear();
        // 判断是否合法
        if (StringUtils.isEmpty(expression)) {
            // 不需要抛出异常
            logger.warn("AuthTokenizer >> tokenizer >> expression is empty"); //$NON-NLS-1$
            return;
        }

        // 分割，得到多个简单表达式
        String[] rawFragments = expression.split("\\s"); //$NON-NLS-1$
        for (String rawFrag : rawFragments) {
            if (hasBrackets(rawFrag)) {
                tokenizeBrackets(rawFrag);
            } else {
                tokenizeRawExpression(rawFrag);
            }
        }
    }

    /**
     * 对rawExpression这个多个简单表达式的组合串中，是否带！非操作符进行处理，区别处理
     * 
     * @param rasExpression
     * @throws AuthServiceException
     */
    private void tokenizeRawExpression(String rasExpression) throws AuthServiceException {
        if (StringUtils.isEmpty(rasExpression)) {
            // 不需要抛出异常
            logger.warn("AuthTokenizer >> tokenizeRawExpression >> rasExpression is empty"); //$NON-NLS-1$
            return;
        }
        tokenizeNotExpression(rasExpression);
    }

    /**
     * 根据tokenInfos里定义的正则表达式，将singleToken单个的简单表达式转为对象放至authTokens
     * 
     * @param singleExpression
     * @throws AuthServiceException
     */
    private void tokenizeSimpleExpression(String singleExpression) throws AuthServiceException {
        if (StringUtils.isEmpty(singleExpression)) {
            logger.warn("AuthTokenizer >> tokenizeSingleExpression >> singleExpression is empty"); //$NON-NLS-1$
            return;
        }
        boolean match = false;
        // 根据正则判断为多种简单表达式的哪个
        for (TokenInfo info : tokenInfos) {
            Matcher matcher = info.regex.matcher(singleExpression);
            // find() is used, so only each pattern's own anchors force a whole-fragment match. The
            // first rule that matches decides the type and ends the loop.
            if (matcher.find()) {
                match = true;
                // For the anchored rules the group is the whole fragment; for the "@@@" rule it is
                // only those three characters.
                String tok = matcher.group().trim();
                authTokens.add(new AuthToken(info.tokenType, tok));
                break;
            }
        }
        if (!match) {
            throw new AuthServiceException(
                    "AuthTokenizer >> tokenizeSingleExpression >> " + "Unexpected character in input: " + singleExpression); //$NON-NLS-1$ //$NON-NLS-2$
        }

    }

    /**
     * 处理!非操作符
     * 
     * @param notExpression
     * @throws AuthServiceException
     */
    private void tokenizeNotExpression(String notExpression) throws AuthServiceException {
        if (StringUtils.isEmpty(notExpression)) {
            logger.warn("AuthTokenizer >> tokenizeNotExpression >> notExpression is empty"); //$NON-NLS-1$
            return;
        }
        // Only a leading "!" is split off here; the word "not" is matched later as a whole
        // fragment by the NOT rule. "!!role:a" recurses into NOT, NOT, ROLE, and a lone "!" yields
        // just NOT because the empty remainder is dropped.
        if (notExpression.startsWith(NOT)) {
            // 先放入非操作符，再递归处理后面的内容
            authTokens.add(new AuthToken(TokenType.NOT, NOT));
            String remaining = notExpression.substring(1);
            // Example: "!(role:a" emits NOT, then the remainder "(role:a" goes through bracket
            // peeling, giving OPEN_BRACKET and ROLE.
            if (hasBrackets(remaining)) {
                tokenizeBrackets(remaining);
            } else {
                tokenizeNotExpression(remaining);
            }
        } else {
            tokenizeSimpleExpression(notExpression);
        }
    }

    /**
     * 表达式是否包含括号字符
     * 
     * @param expression
     * @return
     */
    private boolean hasBrackets(String expression) {
        if (StringUtils.isEmpty(expression)) {
            logger.warn("AuthTokenizer >> hasBrackets >> expression is empty"); //$NON-NLS-1$
            return false;
        }
        return (expression.contains(OPEN_BRACKET) || expression.contains(CLOSE_BRACKET));
    }

    /**
     * 利用剥洋葱的方式来处理随机包含括号的简单表达式
     * 
     * @param bracketsExpression
     * @throws AuthServiceException
     */
    private void tokenizeBrackets(String bracketsExpression) throws AuthServiceException {
        if (bracketsExpression.isEmpty()) {
            logger.warn("AuthTokenizer >> tokenizeBrackets >> bracketsExpression is empty"); //$NON-NLS-1$
            return;
        }

        // Brackets at both ends are stripped without emitting any tokens, so "(role:a)" yields
        // only ROLE, and "()" yields nothing.
        if (bracketsExpression.startsWith(OPEN_BRACKET) && bracketsExpression.endsWith(CLOSE_BRACKET)) {
            // 递归处理内容表达式
            tokenizeBrackets(bracketsExpression.substring(1, bracketsExpression.length() - 1));
        } else if (bracketsExpression.startsWith(OPEN_BRACKET)) {
            // 先放左侧的开括号
            authTokens.add(new AuthToken(TokenType.OPEN_BRACKET, OPEN_BRACKET));
            // 再递归处理内容表达式
            tokenizeBrackets(bracketsExpression.substring(1));
        } else if (bracketsExpression.endsWith(CLOSE_BRACKET)) {
            // 先递归处理内容表达式
            tokenizeBrackets(bracketsExpression.substring(0, bracketsExpression.length() - 1));
            // Added after the recursive call so the bracket follows the inner tokens; for example
            // "domain:b)" yields DOMAIN and then CLOSE_BRACKET.
            authTokens.add(new AuthToken(TokenType.CLOSE_BRACKET, CLOSE_BRACKET));
        } else {
            // A bracket in the middle, as in "role:a(b", is not peeled; it reaches the regex
            // rules, where role: and permission: accept it as ordinary text.
            tokenizeRawExpression(bracketsExpression);
        }
    }

    public Deque<AuthToken> getAuthTokens() {
        return authTokens;
    }

}
