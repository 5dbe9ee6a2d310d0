/*
 * Unary negation node: setChild stores the single child in the inherited left slot, and setRight
 * is blocked so that a second child cannot be attached.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.ast.nonterminal;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.BooleanExpression;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.ExpressionType;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.NonTerminal;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Not
 */
public class Not extends NonTerminal {
    public void setChild(BooleanExpression child) {
        setLeft(child);
    }

    /**
     * 禁止调用setRight方法
     *
     * @param right
     *            参数
     */
    @Override
    public void setRight(BooleanExpression right) {
        // Keeps right unset; interpret and toString read only left.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean interpret(Map<String, List<String>> variables) throws AuthServiceException, ServiceException {
        // Inverts the child's result; exceptions from the child propagate unchanged.
        return !left.interpret(variables);
    }

    @Override
    public String toString() {
        return String.format(Locale.ROOT, "!%s", left);
    }

    @Override
    public int expressionType() {
        // Always 0x07, whatever the child is, so any And or Or above a negation also yields 0x07,
        // because OR with 0x07 sets every bit.
        return ExpressionType.ALL.getType();
    }
}
