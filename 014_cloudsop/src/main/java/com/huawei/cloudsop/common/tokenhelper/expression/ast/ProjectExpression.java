/*
 * Implements the callback accessors of BooleanExpression once for all tree nodes, keeping a
 * separate callback per thread.
 */
package com.huawei.cloudsop.common.tokenhelper.expression.ast;

import com.huawei.cloudsop.common.tokenhelper.token.inf.IProjectCallback;

/**
 * 持有项目回调接口的语法树基类
 */
public abstract class ProjectExpression implements BooleanExpression {
    /**
     * Each thread sees only the value it set itself; a thread that never called setCallback gets
     * null.
     */
    private final ThreadLocal<IProjectCallback> callback = new ThreadLocal<>();

    @Override
    public IProjectCallback getCallback() {
        return this.callback.get();
    }

    @Override
    public void setCallback(IProjectCallback callback) {
        this.callback.set(callback);
    }
}
