/*
 * Leaf that always evaluates to true; unlike NoAuth, it reports the IAM and OM bits together.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal;

import com.huawei.cloudsop.common.tokenhelper.expression.ast.ExpressionType;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.Terminal;
import com.huawei.cloudsop.common.tokenhelper.expression.lexer.TokenType;

import java.util.List;
import java.util.Map;

/**
 * True
 */
public class True extends Terminal {
    public True() {
        super(TokenType.TRUE.toString());
    }

    @Override
    public boolean interpret(Map<String, List<String>> variables) {
        return true;
    }

    @Override
    public int expressionType() {
        // 0x01 | 0x02 = 0x03, so the SIA bit 0x04 stays clear.
        return ExpressionType.IAM.getType() | ExpressionType.OM.getType();
    }
}
