/*
 * Leaf that checks an operations permission. It takes the first userId value from the variable
 * map, parses it as an int, and passes it to OMRolePermissionHelper.authByPolicy with the
 * permission name stripped of its "permission:" prefix. A missing, blank or non-numeric user ID is
 * logged and yields false. The node reports the OM category bit.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.ast.terminal;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.auth.impl.om.OMRolePermissionHelper;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.ExpressionType;
import com.huawei.cloudsop.common.tokenhelper.expression.ast.Terminal;
import com.huawei.cloudsop.common.tokenhelper.expression.lexer.TokenType;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionExpress extends Terminal {
    private static final Logger LOGGER = LoggerFactory.getLogger(PermissionExpress.class);

    /**
     * format() drops the first 11 characters, the length of "permission:", so the value must begin
     * with that prefix.
     */
    private final String permission;

    /**
     * 构造函数
     *
     * @param permission
     *            参数
     */
    public PermissionExpress(String permission) {
        super(TokenType.PERMISSION.toString());
        this.permission = permission;
    }

    /**
     * 重写toString方法
     *
     * @return 返回字符串
     */
    @Override
    public String toString() {
        return String.format(Locale.ROOT, "permission:%s", permission);
    }

    @Override
    public boolean interpret(Map<String, List<String>> variables) throws AuthServiceException, ServiceException {
        try {
            // checkUserId returns true when the ID is unusable, which rejects the input before
            // parsing.
            if (checkUserId(variables)) {
                LOGGER.error("user Id is empty");
                return false;
            }
            // Only the first list element is used; for example, ["42", "7"] parses to 42.
            int userId = Integer.parseInt(variables.get("userId").get(0));
            return OMRolePermissionHelper.authByPolicy(userId, format());
        } catch (NumberFormatException e) {
            // Example: userId ["abc"] lands here and returns false instead of propagating the
            // exception.
            LOGGER.error("user Id is invalid, user id {}", variables.get("userId").get(0));
            return false;
        }
    }

    private boolean checkUserId(Map<String, List<String>> variables) {
        // True for a null or empty map, a missing or empty userId list, or a first value that is
        // null, empty or whitespace only.
        return MapUtils.isEmpty(variables) || CollectionUtils.isEmpty(variables.get("userId"))
                || StringUtils.isBlank(variables.get("userId").get(0));
    }

    @Override
    public int expressionType() {
        return ExpressionType.OM.getType();
    }

    private String format() {
        return permission.substring("permission:".length());
    }
}
