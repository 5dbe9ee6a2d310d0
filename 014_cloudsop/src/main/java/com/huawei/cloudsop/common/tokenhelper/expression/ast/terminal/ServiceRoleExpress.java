/*
 * Leaf that matches when the caller's attribute map lists this node's value under the
 * "servicerole" key. A null or empty map, or a missing or empty list, gives false. The node
 * reports the SIA category bit, the same as ServiceExpress.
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
 * ServiceRoleExpress
 */
public class ServiceRoleExpress extends Terminal {
    /**
     * Compared with the list's contains, which uses equals, so the match is exact and
     * case-sensitive.
     */
    private final String servicerole;

    /**
     * 构造函数
     *
     * @param servicerole
     *            参数
     */
    public ServiceRoleExpress(String servicerole) {
        super(TokenType.SERVICEROLE.toString());
        this.servicerole = servicerole;
    }

    /**
     * 重写toString方法
     *
     * @return 返回字符串
     */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "servicerole:%s", servicerole);
    }

    @Override
    public boolean interpret(Map<String, List<String>> variables) {
        if (MapUtils.isEmpty(variables) || CollectionUtils.isEmpty(variables.get("servicerole"))) {
            return false;
        }
        // Example: with variables {servicerole=[r1, r2]}, servicerole r2 gives true and r3 gives
        // false.
        return variables.get("servicerole").contains(servicerole);
    }

    @Override
    public int expressionType() {
        return ExpressionType.SIA.getType();
    }
}
