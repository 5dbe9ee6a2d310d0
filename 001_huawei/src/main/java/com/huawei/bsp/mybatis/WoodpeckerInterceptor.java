/*
 * MyBatis plugin that wraps executor updates and both query variants in a tracing span of kind
 * "db". When there is no current tracker, or database or general tracking is off, the call passes
 * straight through. Otherwise intercept begins a span named after the executor method, with the
 * connection's user name as object id, and runs the call. It then ends the span in finally with a
 * success or error status and a filtered error text, so the span is closed even when the call
 * throws.
 */
package com.huawei.bsp.mybatis;

import com.huawei.bsp.log.OssLog;
import com.huawei.bsp.log.OssLogFactory;
import com.huawei.talc.save.IDFactory;
import com.huawei.talc.woodpecker.model.ExtInfo;
import com.huawei.talc.woodpecker.model.OpsStatus;
import com.huawei.talc.woodpecker.model.TrackerBeginInput;
import com.huawei.talc.woodpecker.model.TrackerEndInput;
import com.huawei.talc.woodpecker.talc.WoodpeckerTracker;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerFactory;
import com.huawei.talc.woodpecker.talc.WoodpeckerTrackerManager;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Properties;

import org.apache.ibatis.cache.CacheKey;
import org.apache.ibatis.executor.Executor;
import org.apache.ibatis.mapping.BoundSql;
import org.apache.ibatis.mapping.MappedStatement;
import org.apache.ibatis.plugin.Interceptor;
import org.apache.ibatis.plugin.Intercepts;
import org.apache.ibatis.plugin.Invocation;
import org.apache.ibatis.plugin.Plugin;
import org.apache.ibatis.plugin.Signature;
import org.apache.ibatis.session.ResultHandler;
import org.apache.ibatis.session.RowBounds;

/**
 * WoodpeckerInterceptor
 */
@Intercepts({
        @Signature(type = Executor.class, method = "update", args = {
                MappedStatement.class, Object.class
        }),
        @Signature(type = Executor.class, method = "query", args = {
                MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class
        }),
        @Signature(type = Executor.class, method = "query", args = {
                MappedStatement.class, Object.class, RowBounds.class, ResultHandler.class, CacheKey.class, BoundSql.class
        }) })
public class WoodpeckerInterceptor implements Interceptor {
    /**
     * 日志
     */
    private static final OssLog LOGGER = OssLogFactory.getLogger(WoodpeckerInterceptor.class);

    /**
     * 过滤的异常信息
     */
    private static final HashMap<String, String> ERR_MSG = new HashMap<String, String>();

    /**
     * manager
     */
    private WoodpeckerTrackerManager manager = WoodpeckerTrackerFactory.getTrackerManager();

    @Override
    public Object intercept(Invocation invocation) throws Throwable {
        Object proceed = null;
        String errorMsg = "";
        OpsStatus opsStatus = OpsStatus.ERROR;
        // Checked before any other work, so untraced calls open no span and never touch connection
        // metadata.
        if (null == WoodpeckerTrackerFactory.getCurrentTracker() || !WoodpeckerTrackerFactory.enableDBTracker()
                || !WoodpeckerTrackerFactory.enableTracker()) {
            return invocation.proceed();
        }

        WoodpeckerTracker tracker = this.manager.getClientTracker();
        // Empty string when the target is not an Executor or the metadata lookup fails.
        String dbName = this.getDbNameFormConnection(invocation);

        tracker.begin(TrackerBeginInput.builder().method(invocation.getMethod().getName()).kind("db").url("")
                .objectId(dbName).build());

        try {
            proceed = invocation.proceed();
            // Set only after proceed returns, so any throw leaves the status at ERROR.
            opsStatus = OpsStatus.SUCCESS;
        } catch (InvocationTargetException e) {
            // The wrapped cause is rethrown unchanged, so callers see the original database error.
            // Only its errorCode and SQLState fragments are recorded.
            errorMsg = dealErrMsg(e.getTargetException().getMessage());
            throw e.getTargetException();
        } catch (Exception e) {
            errorMsg = e.getMessage();
            // Any other exception is reported as SQLException with the original as cause. An Error
            // is not caught here and propagates with an empty error text.
            throw new SQLException("Unexpected proxy invocation exception: " + e.getMessage(), e);
        } finally {
            // Failures while ending the span are logged and swallowed, so they never replace the
            // call's result or exception.
            try {
                ExtInfo extInfo = ExtInfo.builder().opsStatus(String.valueOf(opsStatus.getCode())).errDesc(errorMsg)
                        .build();
                tracker.end(TrackerEndInput.builder().id(String.valueOf(IDFactory.generateSpanID()))
                        .extInfo(extInfo)
                        .build());
            } catch (Throwable e) {
                LOGGER.error("tracker end exception: {}", e.getMessage());
            }
        }
        return proceed;
    }

    @Override
    public Object plugin(Object targetObject) {
        return Plugin.wrap(targetObject, this);
    }

    @Override
    public void setProperties(Properties properties) {
    }

    private String dealErrMsg(String errMsg) {
        if (errMsg == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // Brackets are dropped and the message split on commas, so "[errorCode=1, SQLState=08001,
        // timeout]" becomes "errorCode=1, SQLState=08001".
        String[] errMsgStr = errMsg.replace("[", "").replace("]", "").split(",");
        for (String temp : errMsgStr) {
            // 保留errorCode片段
            if (temp.contains("errorCode")) {
                result.append(temp).append(",");
            }
            // 保留SQLState片段
            if (temp.contains("SQLState")) {
                result.append(temp);
            }
        }
        // 以UTF-8编码返回错误码
        return new String(result.toString().getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    private String getDbNameFormConnection(Invocation invocation) {
        Object target = invocation.getTarget();
        if (!(target instanceof Executor)) {
            return "";
        }
        Executor executor = (Executor) target;
        try {
            // Reads the user name from the transaction's connection metadata. Any Throwable,
            // including a failure to obtain the connection, yields an empty string.
            return executor.getTransaction().getConnection().getMetaData()
                    .getUserName();
        } catch (Throwable ignored) {
        }
        return "";
    }
}
