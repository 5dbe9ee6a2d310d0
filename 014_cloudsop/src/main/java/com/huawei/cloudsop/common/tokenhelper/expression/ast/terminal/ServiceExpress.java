/*
 * Leaf that matches when the caller's attribute map lists this node's service name under the
 * "service" key. The node reports the SIA category bit (0x04), so parents that contain it get that
 * bit in their combined type.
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
 * ServiceExpress
 */
public class ServiceExpress extends Terminal {
    /**
     * Compared with the list's contains, which uses equals, so the match is exact and
     * case-sensitive.
     */
    private final String service;

    /**
     * 构造函数
     * <p>
     * 初始化service
     *
     * @param service
     *            参数
     */
    public ServiceExpress(String service) {
        super(TokenType.SERVICE.toString());
        this.service = service;
    }

    /**
     * 重写toString方法
     *
     * @return 返回ServiceExpress
     */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "service:%s", service);
    }

    /**
     * 重写interpret方法
     *
     * @param variables
     *            入参
     * @return boolean结果
     */
    @Override
    public boolean interpret(Map<String, List<String>> variables) {
        // A null or empty map, or a missing or empty service list, yields false instead of
        // throwing.
        if (MapUtils.isEmpty(variables) || CollectionUtils.isEmpty(variables.get("service"))) {
            return false;
        }
        // Example: with variables {service=[s1]}, service s1 gives true and service s2 gives
        // false.
        return variables.get("service").contains(service);
    }

    @Override
    public int expressionType() {
        return ExpressionType.SIA.getType();
    }
}
