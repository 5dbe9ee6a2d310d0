/*
 * Leaf that matches when the caller's attribute map lists this node's domain ID under the "domain"
 * key. It reports the IAM category bit, so And and Or parents include 0x01 in their combined type.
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
 * DomainExpress
 */
public class DomainExpress extends Terminal {
    /**
     * Compared with the list's contains, which uses equals, so the match is exact and
     * case-sensitive.
     */
    private String domain;

    /**
     * 构造函数
     * <p>
     * 初始化domain
     *
     * @param domain
     *            domain ID
     */
    public DomainExpress(String domain) {
        super(TokenType.DOMAIN.toString());
        this.domain = domain;
    }

    /**
     * 重写toString方法
     *
     * @return 返回DomainExpress
     */
    @Override
    public String toString() {
        // Prints a "domain:" prefix plus the ID instead of the inherited type name.
        return String.format(Locale.ROOT, "domain:%s", domain);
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
        // A null or empty map, or a missing or empty domain list, yields false instead of
        // throwing.
        if (MapUtils.isEmpty(variables) || CollectionUtils.isEmpty(variables.get("domain"))) {
            return false;
        }
        // Example: with variables {domain=[d1, d2]}, domain d2 gives true and d3 gives false.
        return variables.get("domain").contains(domain);
    }

    @Override
    public int expressionType() {
        return ExpressionType.IAM.getType();
    }

}
