/*
 * Leaf that matches when the caller's attribute map lists this node's role under the "role" key. A
 * null or empty map, or a missing or empty role list, gives false rather than an exception. The
 * node reports the IAM category bit.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal;

import com.huawei.cloudsop.common.tokenhelper.expression.ast.ExpressionType;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.Terminal;
import com.huawei.cloudsop.common.tokenhelper.expression.lexer.TokenType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * RoleExpress
 */
public class RoleExpress extends Terminal {
    /**
     * Compared with the list's contains, which uses equals, so role names must match exactly,
     * including case.
     */
    private final String role;

    /**
     * 构造函数
     *
     * @param role
     *            参数
     */
    public RoleExpress(String role) {
        super(TokenType.ROLE.toString());
        this.role = role;
    }

    /**
     * 重写toString方法
     *
     * @return 返回字符串
     */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "role:%s", role);
    }

    @Override
    public boolean interpret(Map<String, List<String>> variables) {
        if (MapUtils.isEmpty(variables) || CollectionUtils.isEmpty(variables.get("role"))) {
            return false;
        }
        // Example: with variables {role=[admin, viewer]}, role viewer gives true and role guest
        // gives false.
        return variables.get("role").contains(role);
    }

    @Override
    public int expressionType() {
        return ExpressionType.IAM.getType();
    }
}
