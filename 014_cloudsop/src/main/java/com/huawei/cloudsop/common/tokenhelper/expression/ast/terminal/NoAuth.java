/*
 * Leaf that always evaluates to true whatever the variables; it keeps Terminal's NONE category (0)
 * and prints its token type name.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal;

import com.huawei.cloudsop.common.tokenhelper.expression.ast.Terminal;
import com.huawei.cloudsop.common.tokenhelper.expression.lexer.TokenType;

import java.util.List;
import java.util.Map;

public class NoAuth extends Terminal {
    public NoAuth() {
        super(TokenType.NO_AUTH.toString());
    }

    @Override
    public boolean interpret(Map<String, List<String>> variables) {
        return true;
    }
}
