/*
 * Checks that a context from SafeEvaluationContextBuilder lets SpEL call only the methods on its
 * allow list, here String.toUpperCase; every other call must end in EvaluationException.
 */
package com.huawei.baize.security.misc.spel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.huawei.baize.security.misc.spel.filter.SimpleMethodDescriptor;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.EvaluationException;
import org.springframework.expression.spel.standard.SpelExpressionParser;

class SafeEvaluationContextBuilderTest {
    private final SpelExpressionParser parser = new SpelExpressionParser();

    @Test
    void onlyAllowedMethodsRun() {
        // Each descriptor names a declaring class and a method name.
        EvaluationContext ctx = new SafeEvaluationContextBuilder()
            .allowMethods(List.of(new SimpleMethodDescriptor(String.class, "toUpperCase"))).build();
        assertEquals("AB", parser.parseExpression("'ab'.toUpperCase()").getValue(ctx));
        // getClass is refused on a String even though toUpperCase on the same type is allowed.
        assertThrows(EvaluationException.class, () -> parser.parseExpression("'ab'.getClass()").getValue(ctx));
        // Type references with static calls, and constructor expressions, are refused as well.
        assertThrows(EvaluationException.class,
            () -> parser.parseExpression("T(java.lang.Runtime).getRuntime().exec('id')").getValue(ctx));
        assertThrows(EvaluationException.class,
            () -> parser.parseExpression("new java.io.File('/tmp/x').delete()").getValue(ctx));
    }
}
