package com.huawei.cloudsop.common.tokenhelper.expression.ast;

import com.huawei.bsp.remoteservice.exception.ServiceException;
import com.huawei.cloudsop.common.tokenhelper.exception.AuthServiceException;
import com.huawei.cloudsop.common.tokenhelper.token.inf.IProjectCallback;

import java.util.List;
import java.util.Map;

/**
 * 角色表达式主功能接口
 */
public interface BooleanExpression {

    /**
     * 判断当前表达式结果
     *
     * @param variables
     *            用户属性
     * @return 结果，true 或 false
     * @throws AuthServiceException
     *             鉴权异常
     * @throws ServiceException
     *             鉴权异常
     */
    boolean interpret(Map<String, List<String>> variables) throws AuthServiceException, ServiceException;

    /**
     * 获取表达式使用基本类型
     * @return 当前的语法树的表达式类型集合
     */
    int expressionType();

    /**
     * 获取项目回调接口
     * @return 项目回调接口
     */
    IProjectCallback getCallback();

    /**
     * 设置项目回调接口
     * @param callback 项目回调接口
     */
    void setCallback(IProjectCallback callback);

}
