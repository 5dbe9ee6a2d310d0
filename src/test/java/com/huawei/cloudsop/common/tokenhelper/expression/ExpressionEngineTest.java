/*
 * Runs authorization expressions through the tokenizer and the recursive descent parser, then
 * evaluates the resulting tree against a user's attribute lists. The user helper builds the map
 * that interpret reads, keyed by attribute kind. Tests cover operator precedence, negation,
 * brackets, refused syntax and how expression types combine.
 */
package com.huawei.cloudsop.common.tokenhelper.expression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal.NoAuth;
import com.huawei.cloudsop.common.tokenhelper.expression.lexer.AuthTokenizer;
import com.huawei.cloudsop.common.tokenhelper.expression.parser.RecursiveDescentParserToken;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

class ExpressionEngineTest {
    /**
     * tokenize has to run before getAuthTokens, and the parser builds the tree from that token
     * list.
     */
    private static BooleanExpression parse(String expression) throws Exception {
        AuthTokenizer tokenizer = new AuthTokenizer();
        tokenizer.tokenize(expression);
        return new RecursiveDescentParserToken(tokenizer.getAuthTokens()).build();
    }

    /**
     * Values carry the same role: and domain: prefixes as the terms in the expressions.
     */
    private static Map<String, List<String>> user(String role, String domain) {
        return Map.of("role", List.of("role:" + role), "domain", List.of("domain:" + domain));
    }

    @Test
    void orAndNotAndBracketsAreEvaluated() throws Exception {
        BooleanExpression expression = parse("role:admin | (domain:dom1 & !role:guest)");
        // Admin matches the left side alone, and viewer in dom1 matches the bracketed side. Guest
        // in dom1 fails both because the negation rejects it, and viewer elsewhere matches
        // neither.
        assertTrue(expression.interpret(user("admin", "other")));
        assertTrue(expression.interpret(user("viewer", "dom1")));
        assertFalse(expression.interpret(user("guest", "dom1")));
        assertFalse(expression.interpret(user("viewer", "other")));

        // & binds tighter than |, brackets override it
        assertTrue(parse("role:a | role:b & domain:x").interpret(user("a", "y")));
        // With brackets, role a alone no longer suffices, because domain y fails the conjunction.
        assertFalse(parse("(role:a | role:b) & domain:x").interpret(user("a", "y")));
        // Input with no recognizable term parses to the NoAuth terminal instead of failing.
        assertTrue(parse("@@@") instanceof NoAuth);

        assertFalse(parse("!(role:admin | role:viewer)").interpret(user("admin", "dom1")));
        assertTrue(parse("!(role:admin | role:viewer)").interpret(user("guest", "dom1")));
    }

    @Test
    void malformedExpressionIsRefused() {
        // Refused in turn: a user term, a leading operator, a closing bracket with no operand, two
        // terms with no operator between them, and an unclosed bracket.
        assertThrows(AuthServiceException.class, () -> parse("role:admin & user:bob"));
        assertThrows(AuthServiceException.class, () -> parse("& role:admin"));
        assertThrows(AuthServiceException.class, () -> parse("role:admin | )"));
        assertThrows(AuthServiceException.class, () -> parse("role:admin role:guest"));
        assertThrows(AuthServiceException.class, () -> parse("(role:admin | role:guest"));
    }

    @Test
    void expressionTypeCombinesOperands() throws Exception {
        // The type of a conjunction is expected to be the bitwise OR of its operands' types.
        assertEquals(parse("service:a").expressionType() | parse("role:b").expressionType(),
            parse("service:a & role:b").expressionType());
    }
}
