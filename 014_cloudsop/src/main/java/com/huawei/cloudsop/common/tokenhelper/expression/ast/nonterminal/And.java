/*
 * Binary AND node of the expression tree: it is true only when both children evaluate to true, and
 * its category is the union of both children's bits.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.ast.nonterminal;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.NonTerminal;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * And
 */
public class And extends NonTerminal {
    public And() {
        super();
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "(%s && %s)", left, right);
    }

    @Override
    public boolean interpret(Map<String, List<String>> variables) throws AuthServiceException, ServiceException {
        // Short-circuits, so when left is false, right is never evaluated and cannot throw.
        return left.interpret(variables) && right.interpret(variables);
    }

    @Override
    public int expressionType() {
        // Example: an IAM role child (0x01) and an OM permission child (0x02) give 0x03.
        return left.expressionType() | right.expressionType();
    }
}
